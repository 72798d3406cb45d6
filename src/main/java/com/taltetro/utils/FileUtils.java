package com.taltetro.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Appends the text, after the current time, to the app's log file on external storage. A
     * failed write is only printed.
     */
    public static synchronized void writeLogFile(String content) {
        File file = new File(Environment.getExternalStorageDirectory(), "AcquiringMoney/log.txt");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, true)) {
            String text = DateTimeUtil.stringFromCurrentDate("yyyy-MM-dd HH:mm:ss") + "\r\n" + content;
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
