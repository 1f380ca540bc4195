/*
 * Passes a throwable and its context through DropBoxReporter's null checks, logging under the
 * CrashUtils tag and returning false when a check throws.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import app.common.DropBoxReporter;

public final class CrashUtils {

    public static boolean reportException(Context context, Throwable exception) {
        // Uses a fixed priority value for every report.
        return addExceptionToDropBox(context, exception, 536870912);
    }

    public static boolean addExceptionToDropBox(Context context, Throwable exception, int priority) {
        try {
            DropBoxReporter.checkNotNull(context);
            DropBoxReporter.checkNotNull(exception);
        } catch (Exception e) {
            Log.e("CrashUtils", "Error adding exception to DropBox!", e);
            return false;
        }

        return false;
    }

}
