/*
 * Each test pairs a printer named PT-210 and a headset through Robolectric's Bluetooth shadows,
 * selects the printer in the settings, makes a payment through AppDriver.paid, and reads what the
 * app wrote to the shadow socket. The helpers use reflection to reach BluetoothPrinterUtils's
 * static blueComm, that object's mCommunicateThread and the thread's mmSocket. printed collects
 * the socket's output until the receipt's last line and four more newlines appear, and
 * assertReceipt checks the ESC @ start and the line layout of the text that follows. Other tests
 * cover printer type none, a link the printer closes, a name that matches no bonded device, and a
 * listener that is stopped.
 */
package com.taltetro.printer;

import static com.taltetro.acquiringmoney.AppDriver.context;
import static com.taltetro.acquiringmoney.AppDriver.paid;
import static com.taltetro.acquiringmoney.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.taltetro.acquiringmoney.AppDefine;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.SystemSettingUtils;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.model.TransactionBill;
import com.taltetro.utils.LibUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Receipts after each kind of payment, on a paired printer that Robolectric's Bluetooth shadows
 * stand in for.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintingTest {
    private static final Charset GB2312 = Charset.forName("GB2312");

    @Before
    public void pairPrinter() {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("PT-210");
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        // The headset is bonded as well, so the set that the app searches holds a device other
        // than the printer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(headset, printer)));
        SystemSettingUtils.setPrinterType(SystemSettingUtils.PrinterType.bluetouch);
        SystemSettingUtils.setBluetouchPrinterName("PT-210");
    }

    /**
     * Reads a field declared on type itself, not an inherited one; a null owner reads a static
     * field.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static BluetoothCommunication link() throws Exception {
        return (BluetoothCommunication) field(BluetoothPrinterUtils.class, null, "blueComm");
    }

    private static BluetoothSocket socket() throws Exception {
        Object thread = field(BluetoothCommunication.class, link(), "mCommunicateThread");
        // Before the first connection there is no communicate thread, and so no socket; printed
        // treats that as "not ready yet".
        return thread == null ? null : (BluetoothSocket) field(thread.getClass(), thread, "mmSocket");
    }

    /** What the app has written to the printer's socket, once the receipt's last line is there. */
    private static byte[] printed(String lastLine) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // bytes keeps what earlier checks read, because each read removes bytes from the sink.
        waitFor(() -> {
            try {
                BluetoothSocket socket = socket();
                if (socket == null) {
                    return false;
                }
                InputStream sink = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
                while (sink.available() > 0) {
                    bytes.write(sink.read());
                }
                // The whole buffer is decoded on every check, so a GB2312 character split across
                // two reads is still matched once its second byte arrives.
                return new String(bytes.toByteArray(), GB2312).contains(lastLine + "\n\n\n\n");
            } catch (Exception e) {
                // Turns a reflection or I/O failure into a test failure, so it is not mistaken for
                // "not printed yet".
                throw new AssertionError(e);
            }
        });
        return bytes.toByteArray();
    }

    private static TransactionBill lastBill() {
        ArrayList<TransactionBill> bills = new ArrayList<>();
        DatabaseManager.queryTransactionBills(bills);
        // The newest bill is taken to be the last one in the list that queryTransactionBills
        // fills; with no bills, get(-1) throws.
        return bills.get(bills.size() - 1);
    }

    private static void assertReceipt(String title) throws Exception {
        String outTradeNo = lastBill().billNo;
        byte[] bytes = printed(outTradeNo);
        // 27,64 is ESC @, the printer reset; only the bytes after it are decoded as text.
        assertArrayEquals(new byte[]{27, 64}, Arrays.copyOf(bytes, 2));
        String text = new String(bytes, 2, bytes.length - 2, GB2312);
        // The pattern expects the title, operator 1001, a time to the minute, "凭证号：" with the bill
        // number on the line below, then the newline that ends that line plus four blank feeds.
        // The title is used as a regular expression, so the dot in an amount such as 12.5 matches
        // any character.
        assertTrue(text, text.matches(title + "\n操作员：1001\n时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n凭证号：\n"
                + outTradeNo + "\n\n\n\n\n"));
    }

    @Test
    public void alipayPaymentPrintsItsReceiptOnThePairedPrinter() throws Exception {
        paid("12.5", R.id.buttonAlipay, "281234567890123456");
        assertReceipt("支付宝收款：12.5");
    }

    @Test
    public void weChatPaymentPrintsItsReceipt() throws Exception {
        paid("3", R.id.buttonWxpay, "101234567890123456");
        assertReceipt("微信收款：3");
    }

    @Test
    public void siSSPayPaymentPrintsItsReceipt() throws Exception {
        DatabaseManager.setSystemParam(AppDefine.useSissPay, "1");
        // The SiSSPay shop number is stored encrypted with LibUtil.Encrypt, as the settings hold
        // it.
        DatabaseManager.setSystemParam(AppDefine.sissPayShopNo, new LibUtil(context()).Encrypt("SHOP001"));
        paid("7.5", R.id.buttonAlipay, "131234567890123456");
        assertReceipt("思迅Pay-微信收款：7.5");
    }

    @Test
    public void printerTypeNoneSendsNothing() throws Exception {
        SystemSettingUtils.setPrinterType(SystemSettingUtils.PrinterType.none);
        BluetoothCommunication before = link();
        paid("4", R.id.buttonAlipay, "291234567890123456");
        // With printing off, the payment must not replace blueComm, so the object from before the
        // payment (null included) is still there.
        assertSame(before, link());
    }

    @Test
    public void printerClosingTheLinkIsSeenAsLost() throws Exception {
        paid("4", R.id.buttonAlipay, "291234567890123456");
        printed(lastBill().billNo);
        ((ShadowBluetoothSocket) Shadow.extract(socket())).getInputStreamFeeder().close();
        // Waits at most 100 × 50 ms = 5 s for the state change.
        for (int i = 0; i < 100 && link().getState() != BluetoothCommunication.STATE_NONE; i++) {
            Thread.sleep(50);
        }
        assertEquals(BluetoothCommunication.STATE_NONE, link().getState());
    }

    @Test
    public void printerNameThatMatchesNoPairedDeviceIsReported() {
        SystemSettingUtils.setBluetouchPrinterName("PT-300");
        String[] error = new String[1];
        // The callback keeps the message only on failure; a success leaves null, which fails the
        // assertion below.
        BluetoothPrinterUtils.initBluetoothPrinter(context(), (isSuccess, printer, message) -> error[0] = isSuccess ? null : message);
        // The report must name the configured printer, PT-300, for the check to pass.
        assertTrue(error[0], error[0] != null && error[0].contains("PT-300"));
    }

    @Test
    public void stoppedListeningEndsItsThread() throws Exception {
        BluetoothCommunication link = new BluetoothCommunication(context(), new Handler(Looper.getMainLooper()));
        link.startListen();
        Thread listener = (Thread) field(BluetoothCommunication.class, link, "mAcceptThread");
        link.stop();
        // A closed server socket wakes a waiting accept() with an IOException; the shadow's does not, so wake it here.
        listener.interrupt();
        // The 2 s bound keeps a thread that never ends from hanging the run; isAlive then reports
        // it.
        listener.join(2000);
        assertFalse(listener.isAlive());
    }
}
