// Stand-in for the phone's camera, which Robolectric plays without pictures: a shadow of
// android.hardware.Camera (listed in robolectric.properties) that hands the jpeg callback a real
// JPEG of a plain frame at the parameters' picture size, finishes an auto focus, and, like a
// camera held by another app, refuses to open again until it is released.
package host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {

    /** The camera held on each phone, that is in each test's application. */
    private static final Map<Context, Camera> held = new WeakHashMap<>();

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (held.get(RuntimeEnvironment.getApplication()) != null)
            throw new RuntimeException("Fail to connect to camera service");
        Camera camera = ShadowCamera.open(cameraId);
        held.put(RuntimeEnvironment.getApplication(), camera);
        return camera;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        held.remove(RuntimeEnvironment.getApplication(), camera);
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
}
