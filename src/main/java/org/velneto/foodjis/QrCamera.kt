package org.velneto.foodjis

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.view.View
import kotlin.math.abs

/**
 * Live QR scanner over the system camera, via the [Camera] API.
 *
 * Frames are decoded locally by [QrRead] on a dedicated thread; a frame that
 * arrives while another is still being decoded is dropped.
 *
 * The preview is centre-cropped ("cover"). Tap the preview to re-trigger focus.
 *
 * @param context caller context.
 * @param onCode invoked on the main thread with each code found in a decoded frame.
 */
@SuppressLint("ViewConstructor")
class QrCamera(context: Context, private val onCode: (QrRead.Code) -> Unit) :
  TextureView(context), TextureView.SurfaceTextureListener {

  private val decoding = HandlerThread("qr-decode").apply { start() }
  private val decoder = Handler(decoding.looper)
  private val main = Handler(Looper.getMainLooper())

  private var camera: Camera? = null

  /** Whether the lamp is switched on. Remembered across [stop], and re-applied
   *  when the camera opens. */
  var lit = false
    private set
  private var wanted = false

  /**
   * Written by the preview callback and cleared on the decoder thread, so it is volatile so that
   * the clear is seen. Only one frame is ever queued.
   */
  @Volatile private var busy = false

  private var frameWidth = 0
  private var frameHeight = 0
  private var portrait = true

  init {
    surfaceTextureListener = this
    setOnClickListener { focus() }
  }

  // --- lifecycle -------------------------------------------------------------------------------------

  val available: Boolean
    get() = Camera.getNumberOfCameras() > 0

  /** Open the camera, now or as soon as the surface is ready. */
  fun start() {
    // Recorded even when nothing can open yet, so onSurfaceTextureAvailable opens the camera once
    // a texture exists.
    wanted = true
    if (isAvailable && camera == null) surfaceTexture?.let { open(it) }
  }

  /** Release the camera. Returns whether one was open. */
  fun stop(): Boolean {
    wanted = false
    // `wanted` is cleared even when no camera is open.
    val cam = camera ?: return false
    try {
      // Preview errors are swallowed so that release always runs and `camera` is always cleared.
      cam.setPreviewCallback(null)
      cam.stopPreview()
    } catch (_: Throwable) {
    }
    cam.release()
    camera = null
    return true
  }

  fun release() {
    stop()
    // Decodes already posted still finish. Their results are dropped on the main thread because
    // `camera` is null by then.
    decoding.quitSafely()
  }

  // --- lamp ------------------------------------------------------------------------------------------

  /** Whether the open camera supports torch mode. */
  val hasLamp: Boolean
    get() = camera?.parameters?.supportedFlashModes.orEmpty().contains(Camera.Parameters.FLASH_MODE_TORCH)

  /** Switch the lamp. A no-op without a torch mode; camera errors are ignored. */
  fun light(on: Boolean) {
    // Stored before the null check, so a choice made while closed is applied by open's light(lit).
    lit = on
    val cam = camera ?: return
    try {
      val params = cam.parameters
      if (Camera.Parameters.FLASH_MODE_TORCH !in params.supportedFlashModes.orEmpty()) return
      params.flashMode = if (on) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
      cam.setParameters(params)
    } catch (_: Throwable) {
      // Nothing to do, and nothing that should take the picker down with it.
    }
  }

  // --- focus -----------------------------------------------------------------------------------------

  /** Ask the camera to refocus. Also what tapping the preview does. */
  private fun focus() {
    val cam = camera ?: return
    runCatching {
      // Drops any pending request before starting a new one.
      cam.cancelAutoFocus()
      cam.autoFocus { _, c ->
        // Leave the request torn down, so the continuous mode takes over again.
        runCatching { c.cancelAutoFocus() }
      }
    }
  }

  // --- decoding --------------------------------------------------------------------------------------

  private fun open(texture: SurfaceTexture) {
    val id = backCamera() ?: return
    // When no camera exists or opening fails, `camera` stays null and `wanted` stays true.
    val cam = runCatching { Camera.open(id) }.getOrNull() ?: return
    val info = Camera.CameraInfo()
    Camera.getCameraInfo(id, info)

    val params = cam.parameters
    // The preview size closest to 1080p without exceeding it; the camera's
    // current size if none qualifies.
    val size = params.supportedPreviewSizes
      .filter { it.width * it.height <= 1920 * 1080 }
      .minByOrNull { abs(it.width * it.height - 1920 * 1080) }
      ?: params.previewSize
    params.setPreviewSize(size.width, size.height)

    // Prefer continuous focus, then plain auto focus.
    val focusModes = params.supportedFocusModes.orEmpty()
    when {
      Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in focusModes ->
        params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
      Camera.Parameters.FOCUS_MODE_AUTO in focusModes ->
        params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
    }
    // Tolerate a device that objects and keep its current settings.
    runCatching { cam.setParameters(params) }
    // The size the camera actually uses, which [offer] needs to read its frames.
    frameWidth = cam.parameters.previewSize.width
    frameHeight = cam.parameters.previewSize.height

    // Rotate the preview by the sensor orientation relative to the display's rotation.
    val rotation = display?.rotation ?: Surface.ROTATION_0
    val displayDegrees = when (rotation) {
      Surface.ROTATION_90 -> 90
      Surface.ROTATION_180 -> 180
      Surface.ROTATION_270 -> 270
      else -> 0
    }
    // Adding 360 keeps the result non-negative. Sensor 90 and rotation 0 give 90. Sensor 0 and
    // rotation 270 give (0 − 270 + 360) % 360 = 90.
    val angle = (info.orientation - displayDegrees + 360) % 360
    // A 90 or 270 angle shows the frame on its side, so cover swaps its width and height.
    portrait = angle.mod(180) != 0
    cam.setDisplayOrientation(angle)

    // Posted to run after this call. cover returns early while the view has no size, and
    // onSizeChanged runs it again later.
    post { cover() }
    cam.setPreviewTexture(texture)
    cam.setPreviewCallback { bytes, _ -> offer(bytes) }
    cam.startPreview()
    // In plain auto mode, focus once at start.
    if (cam.parameters.focusMode == Camera.Parameters.FOCUS_MODE_AUTO) {
      runCatching { cam.autoFocus { _, _ -> } }
    }
    // Assigned only once preview runs, so light, focus and hasLamp stay no-ops until then.
    // light(lit) must follow this line.
    camera = cam
    light(lit)
    requestLayout()
  }

  /** Hand each frame to the decoder, dropping it if one is already in flight —
   *  live view cares about the latest frame, not an exhaustive backlog. */
  private fun offer(frame: ByteArray?) {
    if (frame == null || busy) return
    busy = true
    // The size is captured now, so the decoder never reads fields a later open rewrites.
    val (w, h) = frameWidth to frameHeight
    decoder.post {
      // All codes in the frame, not just the first.
      val codes = runCatching { QrRead.decodeCodes(frame, w, h) }.getOrDefault(emptyList())
      // Cleared before delivery, so the next frame can decode while the main thread handles these
      // codes.
      busy = false
      if (codes.isNotEmpty()) main.post {
        // Codes decoded after [stop] are dropped.
        if (camera != null) codes.forEach(onCode)
      }
    }
  }

  // --- geometry --------------------------------------------------------------------------------------

  private fun backCamera(): Int? {
    val info = Camera.CameraInfo()
    for (id in 0 until Camera.getNumberOfCameras()) {
      Camera.getCameraInfo(id, info)
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return id
    }
    // No back camera: fall back to the first one, if any.
    return if (Camera.getNumberOfCameras() > 0) 0 else null
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Square, capped at half the screen height.
    val side = minOf(View.MeasureSpec.getSize(widthMeasureSpec), resources.displayMetrics.heightPixels / 2)
    setMeasuredDimension(side, side)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    cover()
  }

  /** Scale the preview up until it covers the view, so it fills the square
   *  viewfinder instead of letterboxing. */
  private fun cover() {
    val vw = width.toFloat()
    val vh = height.toFloat()
    if (vw <= 0f || vh <= 0f || frameWidth == 0 || frameHeight == 0) return
    // The preview is the frame rotated, so its own shape is swapped.
    val pw = if (portrait) frameHeight.toFloat() else frameWidth.toFloat()
    val ph = if (portrait) frameWidth.toFloat() else frameHeight.toFloat()
    // The texture is stretched to the view by default. This factor makes the preview cover the
    // view, and the matrix undoes the stretch. For a 1000x1000 view with a portrait 1920x1080
    // frame, pw = 1080 and ph = 1920, so scale = max(0.926, 0.521) = 0.926. That gives an x factor
    // of 1.0 and a y factor of 1.778 about the centre.
    val scale = maxOf(vw / pw, vh / ph)
    setTransform(Matrix().apply { setScale(pw * scale / vw, ph * scale / vh, vw / 2f, vh / 2f) })
  }

  // --- SurfaceTextureListener ------------------------------------------------------------------------

  override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
    if (wanted && camera == null) open(surface)
  }

  override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

  override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

  override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
    // Release the camera but keep [wanted], so the next texture reopens it.
    val was = wanted
    // stop clears `wanted`, so it is restored afterwards.
    stop()
    wanted = was
    // True lets the view release the texture itself.
    return true
  }
}
