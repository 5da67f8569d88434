/*
 * Static switches send messages to logcat, to a file in the external storage root, or to both.
 * logInfo writes to logcat when enableLogcat is set and to the file when debugEnabled is set.
 * logError uses debugEnabled for both, and logDclog is logInfo with the DCLOG tag. File output
 * goes from writeLog to writeLogFile, which gives up silently when storage is not mounted or
 * writing fails.
 */
package com.dataeye.push.log;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PushLogger {
    public static boolean enableLogcat = false;
    public static boolean enableFileLog = false;
    private static boolean debugEnabled = false;
    public static boolean enabled = true;


    /**
     * Returns the external storage root path, or an empty string when the state is anything other
     * than "mounted"; writeLogFile reads the empty string as no place to write.
     */
    private static String getLogDirectory() {
        File file = null;
        if (Environment.getExternalStorageState().equals("mounted")) {
            file = Environment.getExternalStorageDirectory();
        }
        if (file != null)
            return file.toString();
        else {
            return "";
        }
    }
    private static void writeLogFile(String tag, String msg, Throwable tr) {
        String sdcard = getLogDirectory();
        if (TextUtils.isEmpty(sdcard)) {
            return;
        }
        FileWriter fw = null;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm:ss:ms",
                Locale.CHINA);

        String time = df.format(new Date());
        StringBuffer sb = new StringBuffer();
        // Each entry is one line: timestamp, four spaces, tag, four spaces, message. A Throwable
        // adds its full stack trace after the StackTrace: label.
        sb.append(time).append("    ").append(tag).append("    ").append(msg)
                .append("\n");

        if (tr != null) {
            StringWriter detailError = new StringWriter();
            tr.printStackTrace(new PrintWriter(detailError));
            sb.append("StackTrace:").append(detailError.getBuffer()).append("\n");
        }
        try {

            String filePath = sdcard + File.separator + "AbcDEfghijklmnopqrsTuvwxYz.tag";
            // The file is opened in append mode, so entries build up across calls. Any exception
            // from opening, writing or closing is swallowed, so logging never throws to the
            // caller.
            fw = new FileWriter(filePath, true);
            fw.write(sb.toString());
        } catch (Exception e) {
        } finally {
            try {
                fw.close();
            } catch (Exception e2) {

            }
        }
    }

    /**
     * Goes through logInfo, so it reaches logcat only when enableLogcat is set and the file only
     * when debugEnabled is set.
     */
    public static void logDclog(String message) {
        logInfo("DCLOG", message);
    }

    private static void writeLog(String tag, String message) {
        writeLogFile(tag, message, null);
    }

    public static void logError(String message) {
        if (debugEnabled) {
            Log.e("DESelf_Tag", message + "\n" + "");
        }
        if (debugEnabled) {
            writeLog("DESelf_Tag", message + "\n" + "");
        }
    }

    public static void logInfo(String tag, String message) {
        if (enableLogcat) {
            Log.i(tag, message);
        }
        if (debugEnabled) {
            writeLog(tag, message);
        }
    }
}
