// Stand-in for the phone's camera, which Robolectric plays without pictures: a shadow of
// android.hardware.Camera (listed in robolectric.properties) that hands the jpeg callback a real
// JPEG of a plain frame at the parameters' picture size, finishes an auto focus, and, like a
// camera held by another app, refuses to open again until it is released.
package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {

    private static Camera held;

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (held != null)
            throw new RuntimeException("Fail to connect to camera service");
        held = ShadowCamera.open(cameraId);
        return held;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (held == camera)
            held = null;
    }

    @Implementation
    @Override
    protected void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(90, 110, 90));
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, picture);
        stopPreview();
        if (shutter != null)
            shutter.onShutter();
        if (raw != null)
            raw.onPictureTaken(null, camera);
        if (jpeg != null)
            jpeg.onPictureTaken(picture.toByteArray(), camera);
    }

    @Implementation
    @Override
    protected void autoFocus(AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(() -> invokeAutoFocusCallback(true, camera));
    }

    @Resetter
    public static void reset() {
        held = null;
        clearCameraInfo();
    }
}
