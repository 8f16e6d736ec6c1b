// Stand-in for CameraX (not served here), see README.
package androidx.camera.core;

public final class CameraInfo {
    /**
     * Always true in this stub; CameraX reports whether the camera has one.
     */
    public boolean hasFlashUnit() {
        return true;
    }
}
