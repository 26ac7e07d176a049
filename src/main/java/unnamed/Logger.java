/*
 * Logs the throwable at error level under the tag "unnamed"; a null message is logged as "null".
 */
package unnamed;

import android.util.Log;

public final class Logger {

    public static void error(Throwable error) {
        Log.e("unnamed", String.valueOf(error.getMessage()), error);
    }
}
