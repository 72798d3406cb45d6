package com.taltetro.acquiringmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.taltetro.acquiringmoney.activity.LoginActivity;
import com.taltetro.acquiringmoney.activity.MoneyInputActivity;
import com.taltetro.acquiringmoney.activity.PaymentActivity;
import com.taltetro.acquiringmoney.activity.WelcomeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taltetro.scanner.ZXingScannerView;
import com.taltetro.stubs.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would: starts it from its launcher activity, follows the screens that
 * each one opens, and plays the buyer at the stand-in server.
 */
public final class AppDriver {
    private static StandInServer server;

    private AppDriver() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in server, on the port that the JVM's proxy setting names. */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = new StandInServer(Integer.getInteger("http.proxyPort")).start();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return server;
    }

    /** Stops the stand-in server and starts a new one, which knows no trades. */
    public static synchronized void restartServer() {
        server().stop();
        server = null;
        server();
    }

    /** The buyer pays ("pay") or closes ("close") the waiting trade of a payment or QR code. */
    public static void buyer(String action, String code) {
        try {
            URL url = new URL("http://127.0.0.1:" + Integer.getInteger("http.proxyPort") + "/buyer/" + action + "?code=" + code);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                in.readAllBytes();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches WelcomeActivity and returns the intent it opens 1 s later. */
    public static Intent start() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return next(welcome);
    }

    /** From the start, types the user and password on the login screen and confirms. */
    public static LoginActivity login(String user, String password) {
        LoginActivity login = open(LoginActivity.class, start());
        ((EditText) login.findViewById(R.id.editTextUser)).setText(user);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonConfirm).performClick();
        return login;
    }

    /** Logs 1001 in, with no update waiting, and returns the money input screen it reaches. */
    public static MoneyInputActivity cashier() {
        server().setVersions(null, null, null);
        LoginActivity login = login("1001", "1001");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return open(MoneyInputActivity.class, next(login));
    }

    /** Taps the money input keypad's keys, given as their labels. */
    public static void key(MoneyInputActivity screen, String... labels) {
        GridView grid = (GridView) screen.findViewById(R.id.gridViewKeyboard);
        for (String label : labels) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (grid.getAdapter().getItem(i).equals(label)) {
                    grid.performItemClick(null, i, i);
                }
            }
        }
    }

    /** From the cashier's screen, keys the amount, taps the button and starts the payment screen. */
    public static ActivityController<PaymentActivity> startPayment(String amount, int button) {
        MoneyInputActivity screen = cashier();
        key(screen, amount.split(""));
        screen.findViewById(button).performClick();
        return Robolectric.buildActivity(PaymentActivity.class, next(screen)).setup();
    }

    /** The started payment screen, once its scanner is up. */
    public static PaymentActivity checkout(String amount, int button) {
        PaymentActivity payment = startPayment(amount, button).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return payment;
    }

    /** Detaches and attaches the payment screen's fragment, so its view is made anew. */
    public static void recreateView(PaymentActivity payment) {
        FragmentManager fragments = payment.getSupportFragmentManager();
        Fragment fragment = fragments.getFragments().get(0);
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Checks out the amount and pays it with the scanned code, confirming "交易成功". */
    public static PaymentActivity paid(String amount, int button, String code) {
        PaymentActivity payment = checkout(amount, button);
        scan(payment, code);
        waitForDialog("交易成功");
        tap(true);
        return payment;
    }

    /** Holds the code in front of the payment screen's camera: one NV21 preview frame. */
    public static void scan(Activity payment, String code) {
        try {
            FrameLayout frame = (FrameLayout) payment.findViewById(R.id.theScanFrameLayout);
            Field field = ZXingScannerView.class.getDeclaredField("mCamera");
            field.setAccessible(true);
            Camera camera = (Camera) field.get(frame.getChildAt(0));
            Camera.Size size = camera.getParameters().getPreviewSize();
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
            byte[] nv21 = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(nv21, (byte) 128);
            int left = (size.width - matrix.getWidth()) / 2;
            int top = (size.height - matrix.getHeight()) / 2;
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    boolean black = x >= left && y >= top && x < left + matrix.getWidth() && y < top + matrix.getHeight()
                            && matrix.get(x - left, y - top);
                    nv21[y * size.width + x] = (byte) (black ? 0 : 255);
                }
            }
            shadowOf(camera).invokePreviewCallback(nv21);
            idle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the QR code on the payment screen says, as a buyer's phone reads it. */
    public static String qrCode(Activity payment) {
        ImageView image = (ImageView) payment.findViewById(R.id.theQRCodeImageView);
        waitFor(() -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that this one started last. */
    public static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** Starts the activity of the intent, created, started and resumed. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, as the SweetAlertDialog that the app shows. */
    public static SweetAlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return (SweetAlertDialog) dialog;
    }

    /** Taps the confirm (or cancel) button of the dialog shown last. */
    public static void tap(boolean confirm) {
        dialog().findViewById(confirm ? cn.pedant.SweetAlert.R.id.confirm_button : cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for a dialog with this title, running the main looper as replies come in. */
    public static SweetAlertDialog waitForDialog(String title) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && title.equals(dialog().getTitleText()));
        return dialog();
    }

    /** Runs the main looper until the condition holds, as background replies come in. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Dialog last = ShadowDialog.getLatestDialog();
                throw new AssertionError("timed out; last dialog: "
                        + (last instanceof SweetAlertDialog ? ((SweetAlertDialog) last).getTitleText() + " / " + ((SweetAlertDialog) last).getContentText() : last));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
