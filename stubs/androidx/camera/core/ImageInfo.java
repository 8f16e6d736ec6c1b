// Stand-in for CameraX (not served here), see README.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
