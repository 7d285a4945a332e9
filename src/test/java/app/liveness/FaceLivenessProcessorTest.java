/*
 * Drives FaceLivenessProcessor.processFrame from Java with synthetic NV21 frames. Each frame's
 * luma is painted so that two eyes and a mouth sit where ShadowFaceDetector is told a face is. The
 * tests then check the keys in the returned map: faceCount, eye openness, blink, openMouth,
 * mouthRatio, turnHead and yaw. frame places the shadow face and paints a matching 320x240 frame.
 * face gives the luma of each pixel, and nv21 packs those values into a Y plane followed by
 * neutral chroma.
 */
package app.liveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.shadows.ShadowFaceDetector;

@RunWith(RobolectricTestRunner.class)
public class FaceLivenessProcessorTest {
    /**
     * Distance in pixels between the two painted eye centres (cx ± 20). It is also handed to
     * placeFace so the painting and the shadow face use one size.
     */
    private static final int EYES = 40;

    @Test
    public void reportsBlinkMouthTurnAndNoFace() throws Exception {
        // Five identical open-eyed, closed-mouth frames must all report no blink, open mouth or
        // turn. A blink is expected only on the open frame that follows the closed-eye one below.
        for (int i = 0; i < 5; i++) {
            Map<String, Object> result = frame(160, 100, true, false);
            assertEquals(1, result.get("faceCount"));
            assertEquals(false, result.get("blink"));
            assertEquals(false, result.get("openMouth"));
            assertEquals(false, result.get("turnHead"));
        }
        Map<String, Object> closed = frame(160, 100, false, false);
        // With closed eyes the painted eye patch is uniform skin tone, and the processor is
        // expected to report exactly 0.1 for each eye.
        assertEquals(0.1, closed.get("leftEyeOpen"));
        assertEquals(0.1, closed.get("rightEyeOpen"));
        assertEquals(true, frame(160, 100, true, false).get("blink"));

        Map<String, Object> mouth = frame(160, 100, true, true);
        assertEquals(true, mouth.get("openMouth"));
        assertTrue((Double) mouth.get("mouthRatio") > 0.18);

        // Centre x 260 is 100 pixels right of the frame centre 160, so a positive yaw is expected;
        // 60 is 100 pixels left and gives a negative yaw.
        Map<String, Object> right = frame(260, 100, true, false);
        assertEquals(true, right.get("turnHead"));
        assertTrue((Double) right.get("yaw") > 0);
        assertTrue((Double) frame(60, 100, true, false).get("yaw") < 0);

        // The face is still painted after removeFace, yet faceCount 0 is expected, so the count
        // follows the shadow detector rather than the pixels.
        ShadowFaceDetector.removeFace();
        assertEquals(0, process(nv21(320, 240, (x, y) -> face(x, y, 160, 100, true, false)), 320, 240, 0, false)
                .get("faceCount"));
    }

    @Test
    public void measuresTheTurnedAndScaledFrame() throws Exception {
        // Rotation 90 turns 320x240 into 240x320; the face is drawn where the turned frame has it.
        ShadowFaceDetector.placeFace(90, 140, EYES);
        // A raw pixel (x, y) lands at (239 - y, x) in the turned 240x320 frame. For example, raw
        // (0, 0) becomes turned (239, 0), so painting by the turned coordinate puts the face at
        // (90, 140) after rotation.
        byte[] turned = nv21(320, 240, (x, y) -> face(239 - y, x, 90, 140, true, true));
        assertEquals(true, process(turned, 320, 240, 90, false).get("openMouth"));
        // With mirroring the turned x is flipped as well: 239 - (239 - y) = y, so the painted face
        // uses (y, x).
        byte[] turnedMirrored = nv21(320, 240, (x, y) -> face(y, x, 90, 140, true, true));
        assertEquals(true, process(turnedMirrored, 320, 240, 90, true).get("openMouth"));

        // Wider than 640: measured at half size.
        ShadowFaceDetector.placeFace(320, 180, EYES);
        // 1280x720 halved is 640x360, so painting at half coordinates puts the face at (320, 180)
        // in the scaled frame, matching placeFace.
        byte[] wide = nv21(1280, 720, (x, y) -> face(x / 2, y / 2, 320, 180, true, true));
        assertEquals(true, process(wide, 1280, 720, 0, false).get("openMouth"));

        // 100 bytes is far short of the 115200 that a 320x240 NV21 frame needs, and the result is
        // expected to hold only faceCount 0.
        assertEquals(Collections.singletonMap("faceCount", 0), process(new byte[100], 320, 240, 0, false));
    }

    private static Map<String, Object> frame(int cx, int cy, boolean eyesOpen, boolean mouthOpen) throws Exception {
        ShadowFaceDetector.placeFace(cx, cy, EYES);
        return process(nv21(320, 240, (x, y) -> face(x, y, cx, cy, eyesOpen, mouthOpen)), 320, 240, 0, false);
    }

    /** Luma at (x, y) of a light face whose eyes' midpoint is (cx, cy). */
    private static int face(int x, int y, int cx, int cy, boolean eyesOpen, boolean mouthOpen) {
        // Each eye is a square of ±10 pixels (40 / 5 + 2) around cx - 20 and cx + 20.
        int eyePatch = EYES / 5 + 2;
        for (int eyeX : new int[] {cx - EYES / 2, cx + EYES / 2}) {
            if (Math.abs(x - eyeX) <= eyePatch && Math.abs(y - cy) <= eyePatch) {
                // An open eye is dark above the centre row and bright below it, giving contrast. A
                // closed eye is a flat 200, the same as skin.
                return eyesOpen ? (y < cy ? 30 : 230) : 200;
            }
        }
        // The mouth box is centred 38 pixels below the eye line, with half-width 16 (40 * 35 / 100
        // + 2) and half-height 12 (40 / 4 + 2). When open it is dark (20); when closed it matches
        // the skin.
        int mouthY = cy + EYES * 95 / 100;
        if (Math.abs(x - cx) <= EYES * 35 / 100 + 2 && Math.abs(y - mouthY) <= EYES / 4 + 2) {
            return mouthOpen ? 20 : 200;
        }
        // The face spans ±80 pixels in x and from 60 above to 80 below the eye line. It is painted
        // 200 on a background of 120.
        boolean inFace = Math.abs(x - cx) <= 2 * EYES && y >= cy - 3 * EYES / 2 && y <= cy + 2 * EYES;
        return inFace ? 200 : 120;
    }

    private static byte[] nv21(int width, int height, IntBinaryOperator luma) {
        // NV21 is a full-size Y plane followed by interleaved V/U at quarter resolution: 320 * 240
        // = 76800 luma bytes plus 38400 chroma bytes.
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Values above 127, such as 230, wrap to negative bytes here but read back as the
                // same unsigned luma.
                data[y * width + x] = (byte) luma.applyAsInt(x, y);
            }
        }
        // A value of 128 in both chroma channels means no colour, so only the painted luma carries
        // the face.
        java.util.Arrays.fill(data, width * height, data.length, (byte) 128);
        return data;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> process(byte[] nv21, int width, int height, int rotation, boolean mirror)
            throws InterruptedException {
        // runBlocking lets Java call the suspending processFrame by passing the coroutine's
        // continuation as the last argument. The result comes back as Object and is cast to the
        // map.
        return (Map<String, Object>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> FaceLivenessProcessor.INSTANCE.processFrame(
                        nv21, width, height, rotation, mirror, continuation));
    }
}
