/*
 * Runs a full-screen camera scanner that reads one QR code and hands the outcome back to
 * PaymentQRPlugin for the session id passed in the launch intent. Static fields shared with the
 * plugin hold the registered session, a weak reference to the plugin that receives the result, any
 * cancelled session, and the activity currently showing. Permission is checked first, then CameraX
 * binds a preview and a frame analyzer whose frames go to ML Kit one at a time. Every exit (scan,
 * cancel, back, error or destroy) goes through the finished flag and deliverResult, so a session
 * gets at most one result.
 */
package com.velnovik.paymentqr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaymentQRActivity extends ComponentActivity {

    private static final int CAMERA_PERMISSION = 8702;

    /**
     * Weak references keep these static fields from holding the activity or plugin in memory after
     * they are gone.
     */
    private static WeakReference<PaymentQRActivity> active = new WeakReference<>(null);
    private static WeakReference<PaymentQRPlugin> resultTarget = new WeakReference<>(null);
    private static String registeredSession;
    private static String cancelledSession;

    private String sessionId;
    private PreviewView previewView;
    private Button torchButton;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    private BarcodeScanner scanner;
    private final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean processing = new AtomicBoolean(false);
    private volatile boolean finished;
    private boolean torchEnabled;

    /**
     * Resets cancelledSession so a cancel left over from an earlier session cannot close this new
     * one.
     */
    static void registerSession(String sessionId, PaymentQRPlugin plugin) {
        registeredSession = sessionId;
        resultTarget = new WeakReference<>(plugin);
        cancelledSession = null;
    }

    /**
     * Clears only on a matching id, so a stale id cannot wipe out a newer session that has since
     * been registered.
     */
    static void clearSession(String sessionId) {
        if (sessionId != null && sessionId.equals(registeredSession)) {
            registeredSession = null;
            resultTarget.clear();
        }
    }

    static void cancelSession(String sessionId) {
        if (sessionId == null) return;
        // Remembered so an activity that has not started yet also closes at once.
        cancelledSession = sessionId;
        // Finishes only the live activity of the same session; a cancel for any other id is just
        // remembered.
        PaymentQRActivity activity = active.get();
        if (activity != null && sessionId.equals(activity.sessionId)) activity.finishCancelled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionId = getIntent().getStringExtra("sessionId");
        // Set before the guard so cancelSession can reach this instance even while it is closing.
        active = new WeakReference<>(this);

        // For example, if cancel arrives before the activity starts, cancelledSession equals
        // sessionId, so finishCancelled reports a cancellation and the screen never opens.
        if (sessionId == null || !sessionId.equals(registeredSession) || resultTarget.get() == null || sessionId.equals(cancelledSession)) {
            finishCancelled();
            return;
        }

        // Content is drawn behind the system bars, and the insets listener pads it back inside
        // them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(android.graphics.Color.rgb(16, 45, 85));
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        TextView title = new TextView(this);
        title.setText("Scan QR Code");
        title.setTextColor(android.graphics.Color.WHITE);
        title.setTextSize(22);
        title.setPadding(dp(20), dp(16), dp(20), dp(8));
        content.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Scan the QR code on the receiver's phone");
        subtitle.setTextColor(android.graphics.Color.WHITE);
        subtitle.setTextSize(16);
        subtitle.setPadding(dp(20), 0, dp(20), dp(16));
        content.addView(subtitle);

        previewView = new PreviewView(this);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        // Height 0 with weight 1 gives the preview all vertical space left after the text and
        // buttons.
        content.addView(previewView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(dp(12), dp(8), dp(12), dp(8));
        torchButton = new Button(this);
        torchButton.setText("Turn light on");
        // Shown only once a bound camera reports a flash unit.
        torchButton.setVisibility(View.GONE);
        torchButton.setOnClickListener(view -> {
            // The camera is null until binding succeeds, so taps before that are ignored.
            if (camera == null) return;
            torchEnabled = !torchEnabled;
            camera.getCameraControl().enableTorch(torchEnabled);
            torchButton.setText(torchEnabled ? "Turn light off" : "Turn light on");
        });
        actions.addView(torchButton);

        Button cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(view -> finishCancelled());
        actions.addView(cancelButton);
        content.addView(actions);

        setContentView(content);
        // Back is treated as a cancel, so the plugin gets a cancelled result rather than nothing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishCancelled();
            }
        });

        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build();
        scanner = BarcodeScanning.getClient(options);

        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once a result has gone out, a late permission answer is ignored.
        if (requestCode != CAMERA_PERMISSION || finished) return;
        // An empty grant array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finishError("CAMERA_PERMISSION_DENIED", "Allow camera access to scan a payment QR code.");
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main thread, possibly after the activity has already closed,
        // hence the check.
        future.addListener(() -> {
            if (finished || isDestroyed()) return;
            try {
                cameraProvider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // KEEP_ONLY_LATEST discards older frames while the analyzer is busy, so scanning
                // never falls behind the live picture.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();
                // The analyzer runs on the single cameraExecutor thread; the ML Kit listeners
                // below are added without an executor and so run on the main thread.
                analysis.setAnalyzer(cameraExecutor, imageProxy -> {
                    // Only one frame is handed to the scanner at a time; the rest are dropped.
                    if (finished || !processing.compareAndSet(false, true)) {
                        // Closing the ImageProxy returns the frame to CameraX, which needs it back
                        // before it can deliver more.
                        imageProxy.close();
                        return;
                    }
                    if (imageProxy.getImage() == null) {
                        imageProxy.close();
                        // Without resetting the flag here, every later frame would be dropped.
                        processing.set(false);
                        return;
                    }
                    try {
                        InputImage image = InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());
                        scanner.process(image)
                            .addOnSuccessListener(barcodes -> {
                                if (finished) return;
                                for (Barcode barcode : barcodes) {
                                    String value = barcode.getRawValue();
                                    if (value != null && !value.isEmpty()) {
                                        // Set before delivering so the failure or cancel paths
                                        // cannot send a second result.
                                        finished = true;
                                        deliverResult(value, null, null);
                                        finish();
                                        break;
                                    }
                                }
                            })
                            .addOnFailureListener(error -> {
                                if (!finished) finishError("SCAN_FAILED", "Unable to read the QR code. Please try again.");
                            })
                            .addOnCompleteListener(task -> {
                                imageProxy.close();
                                processing.set(false);
                            });
                    } catch (Exception error) {
                        // Covers synchronous failures from building the InputImage or starting
                        // processing; the error is reported on the UI thread.
                        imageProxy.close();
                        processing.set(false);
                        runOnUiThread(() -> finishError("SCAN_FAILED", "Unable to read the QR code. Please try again."));
                    }
                });

                // Binding to this activity's lifecycle makes CameraX start and stop the camera
                // with the activity.
                camera = cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
                if (camera.getCameraInfo().hasFlashUnit()) torchButton.setVisibility(View.VISIBLE);
            } catch (Exception error) {
                // Any failure getting the provider or binding the use cases ends the session with
                // this error.
                finishError("CAMERA_UNAVAILABLE", "Unable to open the camera. Please try again.");
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Delivers only while the plugin is alive and this session is still registered. The session is
     * cleared before the callback, so a second call finds nothing registered and sends nothing.
     */
    private void deliverResult(String text, String errorCode, String errorMessage) {
        PaymentQRPlugin plugin = resultTarget.get();
        if (plugin != null && sessionId != null && sessionId.equals(registeredSession)) {
            clearSession(sessionId);
            plugin.onScanResult(sessionId, text, errorCode, errorMessage);
        }
    }

    private int dp(int value) {
        // For example, at density 2.75, dp(16) is 16 × 2.75 = 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The guard makes cancel, back and external cancels all collapse into one result.
     */
    private void finishCancelled() {
        if (finished) return;
        finished = true;
        deliverResult(null, null, null);
        finish();
    }

    private void finishError(String code, String message) {
        if (finished) return;
        finished = true;
        deliverResult(null, code, message);
        finish();
    }

    @Override
    protected void onDestroy() {
        // A truly finishing activity that has not yet reported counts as a cancel; a destroy
        // without finishing sends nothing.
        if (!finished && isFinishing()) deliverResult(null, null, null);
        finished = true;
        if (cameraProvider != null) cameraProvider.unbindAll();
        if (scanner != null) scanner.close();
        cameraExecutor.shutdown();
        // Clears only when this instance is still the active one, since a newer scanner may
        // already have replaced it.
        if (active.get() == this) active.clear();
        super.onDestroy();
    }
}
