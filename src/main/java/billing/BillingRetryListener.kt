/*
 * Forwards each Google Play Billing setup result to the callback and, on failure, schedules
 * BillingManager.connect on the main looper with exponential back-off. attemptCount sets both the
 * delay and the retry cap, and it resets to 1 on success. A service disconnect is fed back in as a
 * SERVICE_DISCONNECTED result, so it takes the same retry path.
 */
package billing

import android.os.Handler
import android.os.Looper
import app.config.NamiLogger
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.mirivan.Nami
import kotlin.math.pow

internal class BillingRetryListener(val callback: (status: Boolean) -> Unit): BillingClientStateListener {
    private var attemptCount = 1.0
    private val handler = Handler(Looper.getMainLooper())

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val success: Boolean
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            attemptCount = 1.0
            success = true
            NamiLogger.info("Nami connected to Google Play Billing")
        } else {
            success = false
            NamiLogger.debug("Nami could not connect to Google Play Billing")
            NamiLogger.debug("Error Code = ${billingResult.responseCode}")
            // The delay is 2^attemptCount seconds: 2 s for attempt 1 and 128 s for attempt 7. At
            // 8, no reconnect is scheduled until a success resets the count.
            if (attemptCount <= 7) {
                NamiLogger.debug("Making attempt #${attemptCount.toInt()} to connect to Google Play Billing")
                // retry with exponential back-off
                handler.postDelayed(
                    {
                        // This is incremented only when the delayed reconnect runs, so the next
                        // failure waits twice as long.
                        attemptCount++

                        BillingManager.connect(Nami.refs.appContext)
                    },
                    (2.0.pow(attemptCount) * 1000).toLong()
                )
            }
        }

        callback(success)
    }

    override fun onBillingServiceDisconnected() {
        NamiLogger.info("Nami is disconnected from Google Play Billing. Launching retry...")

        callback(false)

        onBillingSetupFinished(
            BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                .build()
        )
    }
}
