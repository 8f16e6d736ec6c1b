// Stand-in for CameraX (not served here), see README: what ProcessCameraProvider binds.
package androidx.camera.core;

public abstract class UseCase {
}
