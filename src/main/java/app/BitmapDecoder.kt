package app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okio.BufferedSource

internal object BitmapDecoder {
    /**
     * Decodes an image, scaled down by powers of two while it stays larger than the screen; null
     * when the data is no image.
     */
    fun decodeSampledBitmap(source: BufferedSource, context: Context): Bitmap? {
        // The whole source is read into memory because it is decoded twice: once for bounds, once
        // for pixels.
        val bytes = source.readByteArray()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val metrics = context.resources.displayMetrics
        var sampleSize = 1
        // Both halves must still cover the screen to double the sample, e.g. 4000x4000 on
        // 1080x1920 gives 2 and decodes 2000x2000.
        while (bounds.outWidth / (sampleSize * 2) >= metrics.widthPixels &&
            bounds.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
            sampleSize *= 2
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }
}
