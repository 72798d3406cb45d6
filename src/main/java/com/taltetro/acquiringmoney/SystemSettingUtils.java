/*
 * Typed access to device, printer and printer-connection settings, all kept as strings through
 * DatabaseManager system parameters. Each setter writes a value, and each getter reads it back
 * with a default. The two enums convert between their constants and the integer codes that are
 * actually stored. A stored value that is not numeric makes the int-based getters throw
 * NumberFormatException.
 */
package com.taltetro.acquiringmoney;

import com.taltetro.acquiringmoney.database.DatabaseManager;

public class SystemSettingUtils {

    /**
     * Kinds of terminal hardware, stored by their integer code under the "deviceType" parameter.
     */
    public enum DeviceType {
        CELLPHONE(0), WOBOX(1), LAKALA(2), HUIPOS_S300(3), LAKALA_V8(4), JIULEI_POS(5);
        private int value;
        DeviceType(int value) {
            setValue(value);
        }
        public int getValue() {
            return value;
        }
        public void setValue(int value) {
            this.value = value;
        }
        /**
         * Any code outside 1–5 falls back to CELLPHONE, so 0, 7 or -1 all give CELLPHONE.
         */
        public static DeviceType fromValue(int value) {
            return value == 1 ? WOBOX : value == 2 ? LAKALA : value == 3 ? HUIPOS_S300 : value == 4 ? LAKALA_V8 : value == 5 ?JIULEI_POS : CELLPHONE;
        }
    }

    public static void setDeviceType(DeviceType deviceType) {
        DatabaseManager.setSystemParam("deviceType", String.valueOf(deviceType.getValue()));
    }
    public static DeviceType getDeviceType() {
        // The "0" default means a fresh install with nothing stored reads back as CELLPHONE.
        String deviceType = DatabaseManager.getSystemParam("deviceType", "0");
        return DeviceType.fromValue(Integer.parseInt(deviceType));
    }

    public enum PrinterType {
        none(0), bluetouch(1), network(2), serial(3);
        private int value;
        PrinterType(int value) {
            setValue(value);
        }
        public int getValue() {
            return value;
        }
        public void setValue(int value) {
            this.value = value;
        }
        public static PrinterType fromValue(int value) {
            // Every code other than 0, 1 and 2 maps to serial, so 3, 9 or -1 all give serial.
            return value == 0 ? none : value == 1 ? bluetouch : value == 2 ? network : serial;
        }
    }

    public static void setPrinterType(PrinterType printerType) {
        DatabaseManager.setSystemParam("printerType", String.valueOf(printerType.getValue()));
    }
    public static PrinterType getPrinterType() {
        // With no stored value the default "0" yields none.
        String printerType = DatabaseManager.getSystemParam("printerType", "0");
        return PrinterType.fromValue(Integer.parseInt(printerType));
    }

    public static void setBluetouchPrinterName(String value) {
        DatabaseManager.setSystemParam("bluetouchPrinterName", value);
    }

    public static String getBluetouchPrinterName() {
        // When no printer name has been stored, a fixed placeholder label is returned instead of
        // an empty string.
        return DatabaseManager.getSystemParam("bluetouchPrinterName", "未指定");
    }

    public static void setNetworkPrinterAddress(String value) {
        DatabaseManager.setSystemParam("networkPrinterAddress", value);
    }

    public static String getNetworkPrinterAddress() {
        return DatabaseManager.getSystemParam("networkPrinterAddress", "");
    }

    public static void setNetworkPrinterPort(int value) {
        DatabaseManager.setSystemParam("networkPrinterPort", String.valueOf(value));
    }

    public static int getNetworkPrinterPort() {
        // Defaults to port 9100 when unset.
        String port = DatabaseManager.getSystemParam("networkPrinterPort", "9100");
        return Integer.parseInt(port);
    }
}
