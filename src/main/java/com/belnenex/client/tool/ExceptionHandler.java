package com.belnenex.client.tool;

import com.belnenex.client.util.CommonUtils;
import com.belnenex.client.util.LogHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 崩溃日志: writes the stack trace of an uncaught exception to Crash_<time>.txt under
 * Consts.LOG_SAVE_PATH, through LogHelper's file log, and then hands the exception on to the
 * default handler that was there before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static class Holder {
        private static final ExceptionHandler sExceptionHandler = new ExceptionHandler();
    }

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private ExceptionHandler() {
    }

    public static ExceptionHandler getSingleton() {
        return Holder.sExceptionHandler;
    }

    /**
     * A second call keeps the handler found by the first, so this never hands on to itself.
     */
    public void initExceptionHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != this) {
            mDefaultHandler = handler;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        String time = CommonUtils.getFormatCurrentTime("yyyyMMdd_HHmmss_SSS");
        LogHelper.saveLog(time + " [" + thread.getName() + "] " + trace,
                String.format(LogHelper.LOG_FILE_NAME, "Crash", time), false);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
