package org.velneto.foodjis

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

/**
 * Offline QR decoding with ZXing, from a grayscale (luminance) frame.
 */
object QrRead {

  /**
   * `bytes` is null unless ZXing left byte-mode segments.
   */
  class Code(val text: String, val bytes: ByteArray?)

  /** Every distinct QR code in the frame, via [QRCodeMultiReader]'s `decodeMultiple`. */
  fun decodeCodes(gray: ByteArray, width: Int, height: Int): List<Code> {
    /**
     * Only the first width*height bytes are read as luminance, which is the Y plane that leads an
     * NV21 preview frame.
     */
    val source = PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false)
    // Hybrid (local threshold) binarizer first, global histogram as fallback.
    return read(source, hybrid = true).ifEmpty { read(source, hybrid = false) }
  }

  fun decodeAll(gray: ByteArray, width: Int, height: Int): List<String> =
    decodeCodes(gray, width, height).map { it.text }

  fun decode(gray: ByteArray, width: Int, height: Int): String? =
    decodeAll(gray, width, height).firstOrNull()

  // QR codes only, with ZXing's more thorough search.
  private val hints = mapOf(
    DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
    DecodeHintType.TRY_HARDER to true,
  )

  private fun read(source: LuminanceSource, hybrid: Boolean): List<Code> {
    val binarizer = if (hybrid) HybridBinarizer(source) else GlobalHistogramBinarizer(source)
    val bitmap = BinaryBitmap(binarizer)
    val reader = QRCodeMultiReader()
    return try {
      // Codes with identical text are collapsed, and the first one is kept.
      reader.decodeMultiple(bitmap, hints).distinctBy { it.text }.map { r ->
        // The text, plus the raw payload bytes when ZXing kept them.
        Code(r.text, bytes(r))
      }
    } catch (_: ReaderException) {
      // Only ReaderException means "nothing found". Other exceptions propagate to the caller.
      emptyList()
    } finally {
      // Runs on every path. The reader is new per call anyway.
      reader.reset()
    }
  }

  /** The payload's own bytes, when ZXing decoded the code in byte mode and left
   *  them in [ResultMetadataType.BYTE_SEGMENTS]. A code split across segments is
   *  one payload, so they are joined. */
  private fun bytes(result: Result): ByteArray? {
    val segments = result.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as? List<*>
    val joined = segments?.filterIsInstance<ByteArray>()?.takeIf { it.isNotEmpty() } ?: return null
    // Segments are concatenated in the order ZXing gives them.
    return joined.reduce { acc, part -> acc + part }
  }
}
