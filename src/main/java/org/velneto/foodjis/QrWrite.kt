package org.velneto.foodjis

import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/**
 * Offline QR encoding — the inverse of [QrRead], with the same ZXing library.
 */
object QrWrite {

  /** Modules of quiet zone around the symbol. */
  const val QUIET = 4

  /**
   * The QR as a boolean module matrix — `true` is dark.
   *
   * @param correction 'L' for level L; anything else gives level M.
   * @param compact ask ZXing for its compact encoding.
   */
  @Throws(WriterException::class)
  fun matrix(text: String, correction: Char, compact: Boolean = false): Array<BooleanArray> {
    // Any character other than 'L', lowercase included, gives M.
    val ec = if (correction == 'L') ErrorCorrectionLevel.L else ErrorCorrectionLevel.M
    // Text is encoded as ISO-8859-1.
    val hints: Map<EncodeHintType, Any> = buildMap {
      put(EncodeHintType.CHARACTER_SET, "ISO-8859-1")
      if (compact) put(EncodeHintType.QR_COMPACT, "true")
    }
    // The matrix carries no quiet zone. gray adds it.
    val m = Encoder.encode(text, ec, hints).matrix
    // Rows of the byte matrix as booleans, indexed [y][x].
    return Array(m.height) { y -> BooleanArray(m.width) { x -> m[x, y].toInt() == 1 } }
  }

  /**
   * The matrix drawn as a square gray image: side, side, and the luminance bytes,
   * 255 white and 0 black, each module [scale] pixels wide, with the quiet zone
   * drawn in.
   */
  fun gray(matrix: Array<BooleanArray>, scale: Int): Triple<Int, Int, ByteArray> {
    // Assumes a square matrix. A 21-module symbol at scale 4 gives (21 + 8) * 4 = 116 pixels per
    // side.
    val side = (matrix.size + 2 * QUIET) * scale
    // Starts all white, so only dark modules are written and the quiet zone needs no pass.
    val img = ByteArray(side * side) { 0xFF.toByte() }
    matrix.forEachIndexed { y, row ->
      row.forEachIndexed { x, dark ->
        if (dark) {
          for (dy in 0 until scale) for (dx in 0 until scale)
            // Module (x, y) begins QUIET modules in, at pixel ((y + QUIET) * scale, (x + QUIET) *
            // scale), row-major.
            img[((y + QUIET) * scale + dy) * side + (x + QUIET) * scale + dx] = 0
        }
      }
    }
    return Triple(side, side, img)
  }
}
