/*
 * Turns one NV21 camera frame into a map of liveness signals. The frame is compressed to JPEG and
 * decoded into an RGB_565 bitmap, then rotated or mirrored, trimmed to even dimensions and passed
 * to the platform face detector, which is asked for one face. From that face's midpoint and eye
 * distance, the code samples square patches at eye level and a rectangle below them, and compares
 * their brightness against baselines held in the singleton's fields across calls. The first five
 * frames with a usable face set those baselines, so later results depend on the order of earlier
 * calls. A failed decode or any exception yields only a zero face count.
 */
package app.liveness

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.FaceDetector
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Native face analysis using Android FaceDetector with heuristic eye/mouth metrics.
 * Returns whether the user appears to blink, open mouth, or turn head (for gestures).
 */
object FaceLivenessProcessor {

    /**
     * Reference eye-patch variance. It stays 0.0 until first measured, is blended during
     * calibration, and afterwards only moves upward.
     */
    private var eyeScore = 0.0
    private var mouthBaseline = 0.0
    /**
     * Counts frames whose face has an eye distance of at least 15 px. Values 1 to 5 mark
     * calibration, and nothing here resets it.
     */
    private var faceCount = 0
    /**
     * Starts at frame centre, but the first counted frame weights it by zero, so the baseline
     * becomes that frame's ratio.
     */
    private var yawBaseline = 0.5f
    /**
     * Together with blinkStartTime, keeps an eye closure pending across calls until a later frame
     * sees open eyes.
     */
    private var blinking = false
    private var blinkStartTime = 0L

    /**
     * On success the map has eight keys. The failure paths return only faceCount, so callers must
     * handle the other keys being absent.
     */
    suspend fun processFrame(
        nv21: ByteArray,
        frameWidth: Int,
        frameHeight: Int,
        rotation: Int,
        mirror: Boolean
    ): Map<String, Any> = withContext(Dispatchers.Default) {
        try {
            // Convert the NV21 camera frame to JPEG so it can be decoded into a Bitmap.
            val yuvImage = YuvImage(nv21, ImageFormat.NV21, frameWidth, frameHeight, null)
            val stream = ByteArrayOutputStream()
            yuvImage.compressToJpeg(Rect(0, 0, frameWidth, frameHeight), 70, stream)
            val jpegBytes = stream.toByteArray()

            val options = BitmapFactory.Options().apply {
                // Frames wider than 640 decode at half size, e.g. 1280x720 becomes 640x360,
                // shrinking what the detector and the pixel loops scan.
                inSampleSize = if (frameWidth > 640) 2 else 1
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            var bitmap: Bitmap? = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size, options)
                ?: return@withContext mapOf("faceCount" to 0)

            // Rotation is applied before mirroring. The source is recycled only when createBitmap
            // returned a new bitmap.
            if (rotation != 0 || mirror) {
                bitmap?.let { b ->
                    val m = Matrix()
                    if (rotation != 0) {
                        m.postRotate(rotation.toFloat())
                    }
                    if (mirror) {
                        m.postScale(-1f, 1f)
                    }
                    val rotated = Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
                    if (rotated != b) {
                        b.recycle()
                        bitmap = rotated
                    }
                }
            }

            // FaceDetector requires even width and height
            bitmap?.let { b ->
                val w = if (b.width % 2 != 0) b.width - 1 else b.width
                val h = if (b.height % 2 != 0) b.height - 1 else b.height
                // Copying into an even-sized RGB_565 bitmap drops at most the last column and row,
                // e.g. 481x641 becomes 480x640.
                if (b.config != Bitmap.Config.RGB_565 || b.width != w || b.height != h) {
                    val adjusted = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
                    Canvas(adjusted).drawBitmap(b, 0f, 0f, null)
                    b.recycle()
                    bitmap = adjusted
                }
            }

            val b = bitmap!!
            val width = b.width
            val height = b.height
            val faces = arrayOfNulls<FaceDetector.Face>(1)
            val detector = FaceDetector(width, height, 1)
            val found = detector.findFaces(b, faces)

            var blink = false
            var openMouth = false
            var turnHead = false
            var leftEye = 1.0
            var rightEye = 1.0
            var mouthRatio = 0.0
            var yaw = 0.0

            if (found > 0) {
                val face = faces[0]
                if (face != null) {
                    val mid = PointF()
                    face.getMidPoint(mid)
                    val eyesDist = face.eyesDistance()

                    // Smaller faces are skipped entirely: they don't advance calibration, every
                    // flag stays false and eye openness stays 1.0.
                    if (eyesDist >= 15f) {
                        faceCount += 1
                        val yawRatio = mid.x / width.toFloat()

                        // Calibrate neutral horizontal position (first ~5 stable frames).
                        if (faceCount <= 5) {
                            // Incremental mean, e.g. on frame 3 with baseline 0.48 and ratio 0.51:
                            // (0.48*2+0.51)/3 = 0.49.
                            yawBaseline = (yawBaseline * (faceCount - 1) + yawRatio) / faceCount
                        }

                        val yawDelta = yawRatio - yawBaseline
                        // The offset maps to 90 degrees per frame width, so a delta of 0.1 gives
                        // 9.0.
                        yaw = (yawDelta * 90.0).coerceIn(-90.0, 90.0)

                        val turnThr = 0.07f
                        // A turn is flagged either relative to the calibrated baseline or by
                        // distance from centre. A face at ratio 0.63 passes the second test even
                        // when the baseline has settled there.
                        turnHead = abs(yawDelta) > turnThr || abs(yawRatio - 0.5f) > 0.12f

                        // Eye openness from the brightness variance around each eye.
                        val cx = mid.x
                        val cy = mid.y
                        // Eyes are placed at midpoint height, half the eye distance to each side.
                        // The patch half-size is 20% of eye distance with a minimum of 3, so
                        // eyesDist 40 gives 8, a 17x17 window.
                        val leRx = (cx - eyesDist / 2f).toInt()
                        val reRx = (cx + eyesDist / 2f).toInt()
                        val eyeY = cy.toInt()
                        val eyePatch = (eyesDist * 0.20f).toInt().coerceAtLeast(3)

                        // If any patch would leave the bitmap, eye values keep their defaults and
                        // the blink state is left unchanged for this frame.
                        if (leRx - eyePatch >= 0 && leRx + eyePatch < width &&
                            reRx - eyePatch >= 0 && reRx + eyePatch < width &&
                            eyeY - eyePatch >= 0 && eyeY + eyePatch < height
                        ) {
                            val leftVar = eyeVariance(b, leRx, eyeY, eyePatch)
                            val rightVar = eyeVariance(b, reRx, eyeY, eyePatch)
                            val eyeMetric = (leftVar + rightVar) / 2.0

                            if (faceCount <= 5) {
                                // During calibration the reference blends 70/30. Afterwards it
                                // rises by 10% of the gap and never falls, so darker frames don't
                                // lower it.
                                eyeScore = if (eyeScore == 0.0) eyeMetric else eyeScore * 0.7 + eyeMetric * 0.3
                            } else if (eyeMetric > eyeScore) {
                                eyeScore = eyeScore * 0.9 + eyeMetric * 0.1
                            }

                            // For example, eyeScore 100 with metric 60 counts as closed, because
                            // 60 is below 70.
                            val eyesClosed = eyeScore > 20.0 && eyeMetric < eyeScore * 0.7
                            if (eyesClosed) {
                                if (!blinking) {
                                    blinking = true
                                    blinkStartTime = System.currentTimeMillis()
                                }
                                leftEye = 0.1
                                rightEye = 0.1
                            } else {
                                // A blink counts when the eyes reopen within 900 ms of closing.
                                blink = blinking && (System.currentTimeMillis() - blinkStartTime) < 900
                                // Clearing the state on every open frame makes blink true only on
                                // the single frame where the eyes reopen.
                                blinking = false
                                leftEye = 1.0
                                rightEye = 1.0
                            }
                        }

                        // Mouth openness as the share of dark pixels in the lower face.
                        val mx = cx.toInt()
                        // The mouth window sits 0.95 eye distances below the midpoint. With
                        // eyesDist 40, the half-sizes are 14 by 10, a 29x21 window.
                        val my = (mid.y + eyesDist * 0.95f).toInt()
                        val mouthW = (eyesDist * 0.35f).toInt().coerceAtLeast(5)
                        val mouthH = (eyesDist * 0.25f).toInt().coerceAtLeast(4)

                        if (mx - mouthW >= 0 && mx + mouthW < width &&
                            my - mouthH >= 0 && my + mouthH < height
                        ) {
                            mouthRatio = darkRatio(b, mx, my, mouthW, mouthH)
                            if (faceCount <= 5) {
                                // The mouth baseline is blended only during calibration and is
                                // fixed afterwards.
                                mouthBaseline = if (mouthBaseline == 0.0) mouthRatio else mouthBaseline * 0.7 + 0.3 * mouthRatio
                            }
                            // For example, a baseline of 0.10 and a ratio of 0.14 counts as open,
                            // since 0.14 exceeds 0.13.
                            openMouth = mouthRatio > 0.18 ||
                                (mouthBaseline > 0.03 && mouthRatio > mouthBaseline * 1.3)
                        }
                    }
                }
            }

            // Bitmaps replaced earlier were already recycled, so only the final one remains here.
            bitmap?.recycle()

            mapOf(
                "faceCount" to if (found > 0) found else 0,
                "blink" to blink,
                "openMouth" to openMouth,
                "turnHead" to turnHead,
                "leftEyeOpen" to leftEye,
                "rightEyeOpen" to rightEye,
                "mouthRatio" to mouthRatio,
                "yaw" to yaw
            )
        } catch (e: Exception) {
            mapOf("faceCount" to 0)
        }
    }

    /**
     * Counts pixels in an inclusive (2*halfWidth+1) by (2*halfHeight+1) window whose luminance,
     * using 0.299/0.587/0.114 weights on 0-255 channels, is below 95. The caller checks the bounds
     * beforehand.
     */
    private fun darkRatio(bitmap: Bitmap, cx: Int, cy: Int, halfWidth: Int, halfHeight: Int): Double {
        var dark = 0
        var total = 0
        for (yy in (cy - halfHeight)..(cy + halfHeight)) {
            for (xx in (cx - halfWidth)..(cx + halfWidth)) {
                val pixel = bitmap.getPixel(xx, yy)
                val lum = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)
                if (lum < 95.0) dark++
                total++
            }
        }
        return if (total == 0) 0.0 else dark.toDouble() / total
    }

    /**
     * Returns the population variance of luminance over a (2*size+1) square window. The closure
     * test treats a drop in this value as closed eyes.
     */
    private fun eyeVariance(bitmap: Bitmap, cx: Int, cy: Int, size: Int): Double {
        val values = IntArray((size * 2 + 1) * (size * 2 + 1))
        var idx = 0
        var sum = 0.0
        for (yy in (cy - size)..(cy + size)) {
            for (xx in (cx - size)..(cx + size)) {
                val pixel = bitmap.getPixel(xx, yy)
                val v = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)
                values[idx++] = v.toInt()
                sum += v
            }
        }
        if (idx == 0) return 0.0
        val n = idx.toDouble()
        val mean = sum / n
        var variance = 0.0
        // A second pass is needed because the mean is known only after the first loop has
        // finished.
        for (i in 0 until idx) {
            val diff = values[i] - mean
            variance += diff * diff
        }
        return variance / n
    }
}
