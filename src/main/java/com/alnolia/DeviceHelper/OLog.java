/*
 * Sends tagged messages to Android logcat at five levels and, once setFileWrite(true) is called,
 * also appends each to a file. The timestamp and file name come from native methods. Every level
 * method ignores a null or empty tag or message, and each one-argument overload uses the
 * application name as its tag.
 */
package com.alnolia.DeviceHelper;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class OLog {

    // Enable Various levels of logging.
    public static final int ENABLE_ERROR_LOGGING    = (1 << 0);
    public static final int ENABLE_WARNING_LOGGING  = (1 << 1);
    public static final int ENABLE_DEBUG_LOGGING    = (1 << 2);
    public static final int ENABLE_VERBOSE_LOGGING  = (1 << 3);

    public static final int ENABLE_INFO_LOGGING     = (1 << 4);
    /**
     * The five level bits sum to 1+2+4+8+16 = 31; ENABLE_NONE_LOGGING is bit 32, outside that
     * mask.
     */
    public static final int ENABLE_LOGGING          = (ENABLE_ERROR_LOGGING
            | ENABLE_WARNING_LOGGING | ENABLE_DEBUG_LOGGING |
            ENABLE_VERBOSE_LOGGING | ENABLE_INFO_LOGGING);
    public static final int ENABLE_NONE_LOGGING     = (1 << 5);
    // Check for Debug level logging for each and every release
    private static final boolean PRINT_DEBUG_LOG = true;
    private static final boolean PRINT_WARNING_LOG = true;
    private static final boolean PRINT_ERROR_LOG = true;
    private static final boolean PRINT_VERBOSE_LOG = true;
    private static final boolean PRINT_INFO_LOG = true;

    // Default TAG is the application name.
    private static final String DEFAULT_TAG = Helper.getApplicationName();

    /**
     * Off by default, so writeLog returns at once until setFileWrite(true).
     */
    private static boolean shouldWriteLog = false;

    /**
     * Empty means not yet fetched; the first file write asks native code for the name and keeps
     * it.
     */
    private static String logFileName = "";

    public static void OLOG_D(String tag, String msg) {
        if (PRINT_DEBUG_LOG && verifyStringNotNullAndEmpty(tag) && verifyStringNotNullAndEmpty(msg)) {
            Log.d(tag, msg);
            writeLog(tag, msg);
        }
    }

    public static void OLOG_D(String msg) {
        // DEFAULT_TAG is read from Helper when the class loads; if it is null or empty, every
        // one-argument call is dropped.
        OLOG_D(DEFAULT_TAG, msg);
    }

    public static void OLOG_I(String tag, String msg) {
        if (PRINT_INFO_LOG && verifyStringNotNullAndEmpty(tag) && verifyStringNotNullAndEmpty(msg)) {
            Log.i(tag, msg);
            writeLog(tag, msg);
        }
    }

    public static void OLOG_I(String msg) {
        OLOG_I(DEFAULT_TAG, msg);
    }

    public static void OLOG_V(String tag, String msg) {
        if (PRINT_VERBOSE_LOG && verifyStringNotNullAndEmpty(tag) && verifyStringNotNullAndEmpty(msg)) {
            Log.v(tag, msg);
            writeLog(tag, msg);
        }
    }

    public static void OLOG_V(String msg) {
        OLOG_V(DEFAULT_TAG, msg);
    }

    public static void OLOG_E(String tag, String msg) {
        if (PRINT_ERROR_LOG && verifyStringNotNullAndEmpty(tag) && verifyStringNotNullAndEmpty(msg)) {
            Log.e(tag, msg);
            writeLog(tag, msg);
        }
    }

    public static void OLOG_E(String msg) {
        OLOG_E(DEFAULT_TAG, msg);
    }

    public static void OLOG_W(String tag, String msg) {
        if (PRINT_WARNING_LOG && verifyStringNotNullAndEmpty(tag) && verifyStringNotNullAndEmpty(msg)) {
            Log.w(tag, msg);
            writeLog(tag, msg);
        }
    }

    public static void OLOG_W(String msg) {
        OLOG_W(DEFAULT_TAG, msg);
    }

    /**
     * Whitespace-only strings pass, since only length is checked.
     */
    public static boolean verifyStringNotNullAndEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public native String getTimeStamp();

    public native String getLogFileName();

    /*
     * Function : writeLog
     * Parameter : String tag :
     *             String msg : content to be written to log file
     * Return : void
     * Description : appends the content to the log file
     */
    private static void writeLog(String tag, String msg) {
        if (!shouldWriteLog) {
            return;
        }
        // The native getters are instance methods, so each write makes a temporary OLog to call
        // them.
        OLog obj = new OLog();
        // Fields are tab-separated and the line ends in a newline, e.g. tag Net and message up
        // give stamp, TAB, Net, TAB, up.
        String logContent = obj.getTimeStamp() + "\t" + tag + "\t" + msg + "\n";
        if (logFileName.isEmpty()) logFileName = obj.getLogFileName();
        PrintWriter fout = null;
        try {
            // Append mode keeps earlier lines; the file is reopened and closed on every call.
            fout = new PrintWriter(new FileOutputStream(logFileName, true));
            fout.write(logContent);
        } catch (IOException e) {
            // A failed open is only printed; the message has already gone to logcat.
            e.printStackTrace();
        } finally {
            if (fout != null) {
                fout.flush();
                fout.close();
            }
        }
    }

    /*
     * Function : setFileWrite
     * Parameter : boolean write
     *
     * Return : void
     * Description : stores the write value in the class variable.
     */
    public static void setFileWrite(boolean write) {
        // Applies from the next log call; a file name already fetched stays cached.
        shouldWriteLog = write;
    }
}
