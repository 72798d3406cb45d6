/*
 * Checks the device settings screen. Choosing the device type also sets the printer type and shows
 * or hides the Bluetooth section. Both choices are read back when the screen is built again from
 * the same intent. A second test drives printer selection through Robolectric's Bluetooth shadows.
 * It first runs with no bonded devices, then with one, and checks that the chosen name is both
 * stored and shown.
 */
package com.taltetro.acquiringmoney.activity.settings;

import static com.taltetro.acquiringmoney.AppDriver.cashier;
import static com.taltetro.acquiringmoney.AppDriver.dialog;
import static com.taltetro.acquiringmoney.AppDriver.next;
import static com.taltetro.acquiringmoney.AppDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taltetro.acquiringmoney.AppDriver;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.SystemSettingUtils;
import com.taltetro.acquiringmoney.activity.MoneyInputActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {

    /**
     * Builds a new activity on every call, so the checks that follow see only what was persisted,
     * not state left in the earlier instance.
     */
    private static DeviceSettingsActivity reopen(Intent intent) {
        return open(DeviceSettingsActivity.class, intent);
    }

    private static boolean checked(DeviceSettingsActivity screen, int id) {
        return ((RadioButton) screen.findViewById(id)).isChecked();
    }

    /**
     * Returns the Bluetooth section's visibility, compared against View.GONE and View.VISIBLE.
     */
    private static int bluetoothPart(DeviceSettingsActivity screen) {
        return screen.findViewById(R.id.layoutBluetouchSetting).getVisibility();
    }

    @Test
    public void deviceTypeSetsThePrinterAndBothSurviveAReopening() {
        MoneyInputActivity money = cashier();
        shadowOf(money).clickMenuItem(R.id.action_device_settings);
        Intent intent = next(money);
        DeviceSettingsActivity screen = reopen(intent);
        // Without prior settings, the screen starts on the cellphone type with the Bluetooth
        // section hidden.
        assertTrue(checked(screen, R.id.radioButtonDeviceCellphone));
        assertEquals(View.GONE, bluetoothPart(screen));

        // Choosing WOBOX stores the device type and also switches the printer to Bluetooth, with
        // no separate printer click. Choosing cellphone later resets the printer to none.
        screen.findViewById(R.id.radioButtonDeviceWobox).performClick();
        assertEquals(SystemSettingUtils.DeviceType.WOBOX, SystemSettingUtils.getDeviceType());
        assertEquals(SystemSettingUtils.PrinterType.bluetouch, SystemSettingUtils.getPrinterType());
        assertEquals(View.VISIBLE, bluetoothPart(screen));
        screen = reopen(intent);
        assertTrue(checked(screen, R.id.radioButtonDeviceWobox));
        assertTrue(checked(screen, R.id.radioButtonPrinterBluetouch));
        assertEquals(View.VISIBLE, bluetoothPart(screen));

        screen.findViewById(R.id.radioButtonDeviceCellphone).performClick();
        assertEquals(SystemSettingUtils.PrinterType.none, SystemSettingUtils.getPrinterType());
        assertEquals(View.GONE, bluetoothPart(screen));
        screen = reopen(intent);
        assertTrue(checked(screen, R.id.radioButtonDeviceCellphone));
        assertTrue(checked(screen, R.id.radioButtonPrinterNone));
        assertEquals(View.GONE, bluetoothPart(screen));
    }

    @Test
    public void selectListsThePairedDevicesAndStoresTheOneChosen() {
        // An explicit intent is enough here; the screen does not need to be reached through the
        // menu.
        DeviceSettingsActivity screen = reopen(new Intent(AppDriver.context(), DeviceSettingsActivity.class));
        screen.findViewById(R.id.buttonSelectBluetouchPrinter).performClick();
        // With no bonded devices, pressing select shows a message dialog instead of a list.
        assertEquals("没有找到已配对的蓝牙设备，请配对好再选择", dialog().getContentText());

        // Registers a single bonded device with the default adapter's shadow, so the next press
        // lists its name as item 0.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("PT-210");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
        screen.findViewById(R.id.buttonSelectBluetouchPrinter).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("PT-210", list.getListView().getAdapter().getItem(0));
        // Picks item 0, then confirms with the positive button. idle() lets the confirm handler
        // store the name and update the label.
        list.getListView().performItemClick(null, 0, 0);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        assertEquals("PT-210", SystemSettingUtils.getBluetouchPrinterName());
        assertEquals("PT-210", ((TextView) screen.findViewById(R.id.textViewBluetouchPrinterName)).getText().toString());
    }
}
