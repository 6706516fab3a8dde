/*
 * Builds its screen in code as a vertical layout with a status label above a button, and the
 * button raises the SDK paywall for this activity. The resume and pause callbacks enter and leave
 * core content under one shared key.
 */
package com.mirivan.example

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirivan.ml.MiriVanManager
import com.mirivan.paywall.NamiPaywallManager

/**
 * The example app's one screen: it marks its content as core content and raises the paywall on a
 * tap.
 */
class ExampleActivity : AppCompatActivity() {
    lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply { text = "MiriVan example" }
        val showPaywall = Button(this).apply {
            text = "Show paywall"
            setOnClickListener { NamiPaywallManager.raisePaywall(this@ExampleActivity) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(showPaywall)
        })
    }

    override fun onResume() {
        super.onResume()
        // onPause passes the same key to exitCoreContent, so enter and exit calls stay paired
        // across each resume and pause cycle.
        MiriVanManager.enterCoreContent("example-home")
    }

    override fun onPause() {
        MiriVanManager.exitCoreContent("example-home")
        super.onPause()
    }
}
