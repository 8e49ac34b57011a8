package org.velneto.foodjis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

/**
 * Turns a picked photo into the stored portrait: a JPEG, squared and scaled down
 * to [SIDE] pixels.
 */
object Portrait {
    const val SIDE = 180

    private const val QUALITY = 85

    /** The picked image as the stored JPEG, or null when it can't be opened or decoded. */
    @Throws(FileNotFoundException::class)
    fun jpegFrom(context: Context, source: Uri): ByteArray? {
        // This returns null when the resolver gives no stream or the data can't be decoded. A
        // missing file throws instead.
        val bitmap = context.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
            ?: return null
        return try {
            encode(square(bitmap))
        } finally {
            bitmap.recycle()
        }
    }

    /** The center square, scaled to [SIDE]. */
    fun square(bitmap: Bitmap): Bitmap {
        val side = minOf(bitmap.width, bitmap.height)
        // Example: 400×300 gives side 300, x 50, y 0.
        val x = (bitmap.width - side) / 2
        val y = (bitmap.height - side) / 2
        val square = Bitmap.createBitmap(bitmap, x, y, side, side)
        val scaled = Bitmap.createScaledBitmap(square, SIDE, SIDE, true)
        // Only the intermediate crop is recycled, since the scaled result may be the same object.
        if (scaled != square) square.recycle()
        return scaled
    }

    private fun encode(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        // This recycles its input, so callers must not use the bitmap afterwards.
        bitmap.recycle()
        return out.toByteArray()
    }
}
