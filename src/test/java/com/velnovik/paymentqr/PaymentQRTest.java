/*
 * Robolectric tests of the PaymentQR plugin, driven through App as the page would call it. Each
 * test draws a PNG and points camera.picture at it as what the camera films, grants or withholds
 * the camera permission, calls scan, and checks the answers and the scanner activity, which is the
 * newest of App's screens. Buttons on the scanner are found by their text and clicked. Other tests
 * cover the cancel action, a plugin reset, a second scan while one is open, and the static session
 * calls on PaymentQRActivity.
 */
package com.velnovik.paymentqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velnovik.appturepay.sandbox.App;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentQRTest {
    /**
     * The answer a pending scan gets when it ends without a code: the cancel button, the back key,
     * the cancel action, or the app coming back to the front.
     */
    private static final String CANCELLED = "OK {\"cancelled\":true}";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new App per test, since JUnit makes a new instance for each test method.
     */
    private final App app = new App();

    @After
    public void noPicture() {
        // A system property outlives the test, so it is cleared to keep the next test from filming
        // this picture.
        System.clearProperty("camera.picture");
    }

    /**
     * What the camera films: a QR code of text, its lower right data modules inverted if damaged,
     * or a blank page where text is empty.
     */
    private void picture(String text, boolean damaged) throws Exception {
        // Empty text gives an all-white 21 by 21 matrix; width and height 0 let the encoder pick
        // its smallest size, border included, e.g. 21 modules plus 4 on each side give 29.
        BitMatrix code = text.isEmpty() ? new BitMatrix(21) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int size = code.getWidth();
        BufferedImage image = new BufferedImage(size * 8, size * 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size * 8; y++) {
            for (int x = 0; x < size * 8; x++) {
                // With size 29 the inverted block covers modules 13 through 24 on both axes, which
                // is code modules 9 through 20 once the 4-module border is taken off, away from
                // the three finder patterns.
                boolean inverted = damaged && x / 8 >= 13 && y / 8 >= 13 && x / 8 < size - 4 && y / 8 < size - 4;
                // Each module becomes an 8 by 8 pixel block; a set module is black, and != flips
                // it inside the inverted block.
                image.setRGB(x, y, code.get(x / 8, y / 8) != inverted ? 0 : 0xFFFFFF);
            }
        }
        // A new file in the rule's folder, which is deleted after the test.
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        System.setProperty("camera.picture", file.getPath());
    }

    private App.Call scan() throws Exception {
        App.Call scan = app.exec("PaymentQR", "scan", "[]");
        // One more round after exec's own, so whatever the new scanner posts while starting has
        // run before the caller looks.
        app.await(() -> true, 0);
        return scan;
    }

    /** Scans with the camera allowed, filming a blank page. */
    private App.Call openScanner() throws Exception {
        // A blank page holds no code, so the scanner stays open for the test to drive.
        picture("", false);
        app.allowAll();
        return scan();
    }

    private Activity scanner() {
        // The newest screen; earlier ones stay in the list even once destroyed.
        return app.screens.get(app.screens.size() - 1).get();
    }

    private Button button(String text) {
        ArrayList<View> found = new ArrayList<>();
        scanner().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches views whose text contains the given text; none found throws
        // IndexOutOfBoundsException, and a view that is not a Button fails the cast.
        return (Button) found.get(0);
    }

    @Test
    public void scanAnswersTheQrTextAndCloses() throws Exception {
        picture("pay:order-42", false);
        app.allowAll();
        App.Call scan = app.exec("PaymentQR", "scan", "[]");
        // Polls until the first answer or 5 s; a timeout makes await return false and fails the
        // test.
        assertTrue(app.await(() -> scan.last() != null, 0));
        assertEquals(List.of("OK {\"cancelled\":false,\"text\":\"pay:order-42\"}"), scan.answers);
        assertTrue(scanner().isDestroyed());
    }

    @Test
    public void cancelButtonBackKeyAndTorch() throws Exception {
        App.Call scan = openScanner();
        // Shown since the camera reports a flash unit; each click flips its label.
        Button torch = button("Turn light on");
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        assertEquals("Turn light off", torch.getText().toString());
        torch.performClick();
        assertEquals("Turn light on", torch.getText().toString());
        button("Cancel").performClick();
        // One round so the finished scanner is torn down and its answer goes out.
        app.await(() -> true, 0);
        assertEquals(List.of(CANCELLED), scan.answers);

        // A second scan in the same test, this time closed by the back key.
        App.Call back = scan();
        scanner().onBackPressed();
        app.await(() -> true, 0);
        assertEquals(List.of(CANCELLED), back.answers);
    }

    @Test
    public void cancelClosesAnOpenScannerAndAnswersOkWithNone() throws Exception {
        App.Call scan = openScanner();
        // The cancel action answers its own call with OK and the pending scan with the cancelled
        // result.
        assertEquals("OK \"OK\"", app.exec("PaymentQR", "cancel", "[]").last());
        assertEquals(List.of(CANCELLED), scan.answers);
        assertTrue(scanner().isDestroyed());
        // A second cancel, with nothing open, still answers OK.
        assertEquals("OK \"OK\"", app.exec("PaymentQR", "cancel", "[]").last());
    }

    @Test
    public void errorPaths() throws Exception {
        // Camera permission denied in the dialog.
        App.Call scan = scan();
        // No allowAll yet, so the scanner asks for the camera; the answer is sent with that
        // request's own code.
        int request = shadowOf(scanner()).getLastRequestedPermission().requestCode;
        scanner().onRequestPermissionsResult(request, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        app.await(() -> true, 0);
        assertEquals(List.of("ERROR {\"code\":\"CAMERA_PERMISSION_DENIED\",\"message\":\"Allow camera access to scan a payment QR code.\"}"), scan.answers);

        // No camera.
        app.allowAll();
        // Permission is now granted, but no picture has been set in this test, so the camera
        // cannot open and the error comes within scan's rounds.
        scan = scan();
        assertEquals(List.of("ERROR {\"code\":\"CAMERA_UNAVAILABLE\",\"message\":\"Unable to open the camera. Please try again.\"}"), scan.answers);

        // A code that can't be decoded.
        picture("pay:order-42", true);
        App.Call failed = app.exec("PaymentQR", "scan", "[]");
        assertTrue(app.await(() -> failed.last() != null, 0));
        assertEquals(List.of("ERROR {\"code\":\"SCAN_FAILED\",\"message\":\"Unable to read the QR code. Please try again.\"}"), failed.answers);

        // A second scan while one is open; then the app comes back to the front.
        scan = openScanner();
        // The second scan gets a plain string error, and the open scan stays pending.
        assertEquals("ERROR \"A QR scanner is already open.\"", app.exec("PaymentQR", "scan", "[]").last());
        // MainActivity coming back to the front ends the open scan as cancelled.
        app.main.restart().resume();
        app.await(() -> true, 0);
        assertEquals(List.of(CANCELLED), scan.answers);
    }

    @Test
    public void resetDropsThePendingScan() throws Exception {
        App.Call scan = openScanner();
        // The plugin manager passes the reset to each plugin it holds.
        app.webView.getPluginManager().onReset();
        app.await(() -> true, 0);
        assertTrue(scanner().isDestroyed());
        // The dropped scan gets no answer at all, not even a cancel.
        assertEquals(List.of(), scan.answers);
        scan();
        // A new scan still opens after the reset.
        assertFalse(scanner().isFinishing());
    }

    @Test
    public void sessionRules() throws Exception {
        picture("", false);
        app.allowAll();
        // The plugin instance Cordova made, found by service name.
        PaymentQRPlugin plugin = (PaymentQRPlugin) app.webView.getPluginManager().getPlugin("PaymentQR");
        // A late clear from an older session leaves the newer one registered.
        PaymentQRActivity.registerSession("old", plugin);
        PaymentQRActivity.registerSession("new", plugin);
        PaymentQRActivity.clearSession("old");
        assertFalse(open("new").isFinishing());
        // A session cancelled before its scanner starts, or an unknown one, closes it at once.
        PaymentQRActivity.registerSession("early", plugin);
        PaymentQRActivity.cancelSession("early");
        assertTrue(open("early").isFinishing());
        assertTrue(open("unknown").isFinishing());
    }

    private Activity open(String sessionId) {
        // Starts the scanner directly, not through the plugin, carrying only a session id.
        Intent intent = new Intent(app.main.get(), PaymentQRActivity.class).putExtra("sessionId", sessionId);
        // Not added to app.screens, so App never tears it down; the test only reads its state.
        return Robolectric.buildActivity(PaymentQRActivity.class, intent).setup().get();
    }
}
