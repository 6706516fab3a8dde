/*
 * Makes sure a paywall's background bitmap is in StateCache.bitmaps before use. ensureImage
 * resolves the device-specific URL and downloads it only when no bitmap is cached under that URL.
 * downloadImage runs the request with OkHttp, then decodeAndCacheImage decodes the body and stores
 * the bitmap keyed by URL. A true result means the image is cached, or there was nothing to fetch;
 * false means fetching or decoding failed.
 */
package app.paywall

import android.content.Context
import ru.gildor.coroutines.okhttp.await
import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.api.model.Paywall
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The boolean resource selects the tablet or phone URL, and either URL may be null.
 */
internal fun Paywall.getBackgroundImageUrl(): String? {
    // tablets get their own background image
    return if (Nami.refs.appContext.resources.getBoolean(R.bool.nami_is_tablet)) {
        app.config.NamiLogger.info("Returning tablet specific background image for user paywall")
        backgroundImage.tablet
    } else {
        backgroundImage.phone
    }
}

internal suspend fun Paywall.ensureImage(
    context: Context,
    skipIfNull: Boolean = false,
    timeoutInSeconds: Long? = null
): Boolean {
    val imageUrl = getBackgroundImageUrl()

    // Without skipIfNull, a null URL falls through and returns true, as does a URL whose bitmap is
    // already cached.
    if (imageUrl == null && skipIfNull) {
        app.config.NamiLogger.debug("Image cannot be fetched as imageUrl is null")
        return false
    }

    imageUrl?.let {
        if (app.metrics.store.StateCache.bitmaps[imageUrl] == null) {
            app.config.NamiLogger.debug("Fetching image for Url: $imageUrl")
            return downloadImage(context, id, imageUrl, timeoutInSeconds)
        }
    }
    return true
}

internal suspend fun downloadImage(
    context: Context,
    paywallId: String,
    imageUrl: String,
    timeoutInSeconds: Long?
): Boolean {
    // Without a timeout a default client is used; otherwise the same seconds cap both the whole
    // call and the connect phase.
    val client = if(timeoutInSeconds == null) {
        OkHttpClient()
    } else {
        OkHttpClient.Builder()
            .callTimeout(timeoutInSeconds, TimeUnit.SECONDS)
            .connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
            .build()
    }

    val req = Request.Builder()
        .url(imageUrl)
        .build()

    // An IOException from the call yields false; other exceptions propagate to the caller.
    return try {
        client.newCall(req).await().use {
            decodeAndCacheImage(it, context, paywallId, imageUrl)
        }
    } catch (e: IOException) {
        false
    }
}

internal fun decodeAndCacheImage(
    response: Response,
    context: Context,
    paywallId: String,
    imageUrl: String
): Boolean {
    val body = response.body
    // With no body there is nothing to decode, so nothing is cached.
    if (body == null) {
        app.config.NamiLogger.debug("Image fetching Error!")
        return false
    }

    body.use {
        app.config.NamiLogger.debug("Image fetched for paywall --> $paywallId")
        val source = it.source()

        // Only a successful decode stores the bitmap, and that stored entry is what lets later
        // ensureImage calls skip the download.
        return source.use {
            app.BitmapDecoder.decodeSampledBitmap(source, context)?.let { bitmap ->
                app.config.NamiLogger.debug("Image cached and decoded for paywall --> $paywallId")
                app.metrics.store.StateCache.bitmaps[imageUrl] = bitmap
                true
            } ?: run {
                app.config.NamiLogger.debug("Image fetching Error!")
                false
            }
        }
    }
}
