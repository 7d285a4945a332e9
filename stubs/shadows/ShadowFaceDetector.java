// Stand-in for the device's face detector, which Robolectric lacks (findFaces always finds 0). It
// detects nothing by itself: findFaces reports the one face that a caller has placed, if any.
package stubs.shadows;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private static float[] placedFace;

    @RealObject
    private FaceDetector detector;

    /** The face that findFaces reports from now on: its eyes' midpoint and their distance. */
    public static void placeFace(float midX, float midY, float eyesDistance) {
        placedFace = new float[] {midX, midY, eyesDistance};
    }

    @Resetter
    public static void removeFace() {
        placedFace = null;
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        float[] placed = placedFace;
        if (placed == null || faces.length == 0) {
            return 0;
        }
        FaceDetector.Face face = ReflectionHelpers.callConstructor(
                FaceDetector.Face.class, ClassParameter.from(FaceDetector.class, detector));
        ReflectionHelpers.setField(face, "mConfidence", 1f);
        ReflectionHelpers.setField(face, "mMidPointX", placed[0]);
        ReflectionHelpers.setField(face, "mMidPointY", placed[1]);
        ReflectionHelpers.setField(face, "mEyesDist", placed[2]);
        faces[0] = face;
        return 1;
    }
}
