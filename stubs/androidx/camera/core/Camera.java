// Stand-in for CameraX (not served here), see README: the back camera that ProcessCameraProvider
// binds. It has a flash unit, and its control keeps the torch state.
package androidx.camera.core;

public final class Camera {
    private final CameraControl control = new CameraControl();
    private final CameraInfo info = new CameraInfo();

    public CameraControl getCameraControl() {
        return control;
    }

    public CameraInfo getCameraInfo() {
        return info;
    }
}
