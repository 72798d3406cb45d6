/*
 * Lets the user choose the device type, the printer type and the Bluetooth printer name, and saves
 * each through SystemSettingUtils as soon as it changes. onCreate binds the views first, and then
 * each setup method checks the stored choice before attaching its listeners. Picking a device type
 * also sets a matching printer type and checks that printer's radio button, whose own listener
 * saves it again and shows or hides the Bluetooth panel. The printer name is picked from paired
 * devices in a dialog, and only while no device is connected.
 */
package com.taltetro.acquiringmoney.activity.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.SystemSettingUtils;
import com.taltetro.acquiringmoney.activity.BaseActivity;
import com.taltetro.printer.BluetoothCommunication;

public class DeviceSettingsActivity extends BaseActivity {

    RadioGroup radioGroupDevice;
    RadioButton radioButtonDeviceCellphone;
    RadioButton radioButtonDeviceWobox;

    RadioGroup radioGroupPrinter;
    RadioButton radioButtonPrinterNone;
    RadioButton radioButtonPrinterBluetouch;

    /**
     * Panel holding the printer name and the picker button; it is visible only while the printer
     * type is bluetouch.
     */
    View layoutBluetouchSetting;
    TextView textViewBluetouchPrinterName;
    Button buttonSelectBluetouchPrinter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            slide.setSlideEdge(Gravity.END);
            slide.setDuration(300);
            getWindow().setEnterTransition(slide);
        }

        try
        {
            getSupportActionBar().setElevation(0);
        }
        catch(Exception e) { e.printStackTrace(); }
        centerActionBarTitle();
        setActionBarTitle("设备与打印     ");

        // Must run before the setup methods below, which use these fields straight away.
        getControlPointer();

        setupDeviceType();
        setupPrinterType();
        setupBluetouchPrinterSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getControlPointer() {
        radioGroupDevice = (RadioGroup)findViewById(R.id.radioGroupDevice);
        radioButtonDeviceCellphone = (RadioButton)findViewById(R.id.radioButtonDeviceCellphone);
        radioButtonDeviceWobox = (RadioButton)findViewById(R.id.radioButtonDeviceWobox);

        radioGroupPrinter = (RadioGroup)findViewById(R.id.radioGroupPrinter);
        radioButtonPrinterNone = (RadioButton)findViewById(R.id.radioButtonPrinterNone);
        radioButtonPrinterBluetouch = (RadioButton)findViewById(R.id.radioButtonPrinterBluetouch);

        layoutBluetouchSetting = findViewById(R.id.layoutBluetouchSetting);
        textViewBluetouchPrinterName = (TextView)findViewById(R.id.textViewBluetouchPrinterName);
        buttonSelectBluetouchPrinter = (Button) findViewById(R.id.buttonSelectBluetouchPrinter);
    }

    private void setupDeviceType() {
        SystemSettingUtils.DeviceType deviceType = SystemSettingUtils.getDeviceType();
        // Stored values are applied before the listeners are attached, so restoring the screen
        // writes nothing back. A stored type that matches neither constant leaves both buttons
        // unchecked.
        if(deviceType == SystemSettingUtils.DeviceType.CELLPHONE)
            radioButtonDeviceCellphone.setChecked(true);
        else if(deviceType == SystemSettingUtils.DeviceType.WOBOX)
            radioButtonDeviceWobox.setChecked(true);

        radioButtonDeviceCellphone.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only the newly checked button acts; the group also unchecks the other button and
            // reports false for it, which is ignored.
            if(isChecked)
            {
                SystemSettingUtils.setDeviceType(SystemSettingUtils.DeviceType.CELLPHONE);

                // A cellphone forces no printer. Checking that printer button fires its listener,
                // which stores none again and hides the panel. If the button was already checked,
                // no change is reported, and the panel is already hidden in that case.
                SystemSettingUtils.setPrinterType(SystemSettingUtils.PrinterType.none);
                radioButtonPrinterNone.setChecked(true);
            }
        });

        radioButtonDeviceWobox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                SystemSettingUtils.setDeviceType(SystemSettingUtils.DeviceType.WOBOX);

                // Wobox forces the Bluetooth printer in the same way, so the panel appears and the
                // picker button becomes reachable.
                SystemSettingUtils.setPrinterType(SystemSettingUtils.PrinterType.bluetouch);
                radioButtonPrinterBluetouch.setChecked(true);
            }
        });
    }

    private void setupPrinterType() {
        SystemSettingUtils.PrinterType printType = SystemSettingUtils.getPrinterType();
        if(printType == SystemSettingUtils.PrinterType.none)
            radioButtonPrinterNone.setChecked(true);
        else if(printType == SystemSettingUtils.PrinterType.bluetouch)
            radioButtonPrinterBluetouch.setChecked(true);

        radioButtonPrinterNone.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                SystemSettingUtils.setPrinterType(SystemSettingUtils.PrinterType.none);
                layoutBluetouchSetting.setVisibility(View.GONE);
            }
        });

        radioButtonPrinterBluetouch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                SystemSettingUtils.setPrinterType(SystemSettingUtils.PrinterType.bluetouch);
                layoutBluetouchSetting.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupBluetouchPrinterSettings() {
        textViewBluetouchPrinterName.setText(SystemSettingUtils.getBluetouchPrinterName());

        SystemSettingUtils.PrinterType printType = SystemSettingUtils.getPrinterType();
        // Needed because the initial check in setupPrinterType happens before its listeners exist,
        // and those listeners otherwise manage this panel.
        if (printType != SystemSettingUtils.PrinterType.bluetouch)
            layoutBluetouchSetting.setVisibility(View.GONE);

        buttonSelectBluetouchPrinter.setOnClickListener(v -> selectBluetouchDevice());
    }

    private void selectBluetouchDevice() {
        BluetoothCommunication blueComm = new BluetoothCommunication(this, null);

        // -1 is the fallback when getState throws, so a failed query counts as not connected and
        // the picker still opens.
        int state = -1;
        try {
            state = blueComm.getState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // While a device is connected, the printer cannot be changed; the user only sees an error
        // dialog and nothing is stored.
        if (state == BluetoothCommunication.STATE_CONNECTED)
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("温馨提示").setContentText("已有蓝牙设备连接，如要更换蓝牙设备，请先断开").setConfirmText("确定")
                    .show();
        else {
            String[] items = blueComm.getMatchBluetooths();
            // With no paired devices, an error dialog is shown instead of an empty choice list.
            if (items.length == 0)
                new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("温馨提示").setContentText("没有找到已配对的蓝牙设备，请配对好再选择").setConfirmText("确定")
                        .show();
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("请选择配对的蓝牙设备");
                // A one-element array lets the lambdas share a selection they can change. It
                // starts at 0 to match the preselected first row, so confirming without tapping
                // picks the first device.
                final int[] selectItemPosition = {0};
                builder.setSingleChoiceItems(items, 0,
                        (dialog, which) -> selectItemPosition[0] = which);
                builder.setNegativeButton("取消", null);
                // Example: with two paired devices, tapping the second sets the index to 1, and
                // confirming shows and stores the second name. Cancel stores nothing, and the
                // label keeps its old text.
                builder.setPositiveButton("确定", (dialog, which) -> {
                    int position = selectItemPosition[0];
                    textViewBluetouchPrinterName.setText(items[position]);
                    SystemSettingUtils.setBluetouchPrinterName(items[position]);
                });

                AlertDialog blueDlg = builder.create();
                blueDlg.show();
            }
        }
    }
}
