// Stand-in for the device's YuvImage JPEG encoder, which Robolectric lacks (its compressToJpeg
// writes nothing): converts the NV21 data inside the rect to RGB and writes a real JPEG.
package stubs.shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = image.getYuvData();
        int[] strides = image.getStrides();
        int chromaStart = strides[0] * image.getHeight();
        int width = rectangle.width();
        int height = rectangle.height();
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            int y = rectangle.top + row;
            for (int column = 0; column < width; column++) {
                int x = rectangle.left + column;
                int luma = data[y * strides[0] + x] & 0xff;
                int chroma = chromaStart + (y / 2) * strides[1] + (x / 2) * 2;
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                pixels[row * width + column] = 0xff000000
                        | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344136 * u - 0.714136 * v) << 8
                        | clamp(luma + 1.772 * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
