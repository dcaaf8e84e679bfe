/*
 * Static front for the java.util.logging logger named "Atola". Trace text goes out at FINE, and
 * only when FINE is enabled. Warnings go out at WARNING and errors at SEVERE, and a thrown error
 * is logged with its log type's name as the message.
 */
package Common;

import Common.Enums.AtolaLogType;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class AtolaLogger {
    private static final Logger __Logger = Logger.getLogger("Atola");

    private AtolaLogger() {
    }

    /**
     * The answer comes from the FINE level alone, the same for every type.
     */
    public static boolean IsLoggingNow(AtolaLogType type) {
        return __Logger.isLoggable(Level.FINE);
    }

    public static void Write(AtolaLogType type, String format, Object... args) {
        WriteFormat(format, args);
    }

    public static void WriteFormat(String format, Object... args) {
        // Checked first so that String.format only runs when the text will actually be logged.
        if (__Logger.isLoggable(Level.FINE))
            __Logger.fine(String.format(format, args));
    }

    public static void WriteWarning(String message) {
        __Logger.warning(message);
    }

    public static void WriteError(String message) {
        __Logger.severe(message);
    }

    public static void WriteError(Throwable ex, AtolaLogType type) {
        __Logger.log(Level.SEVERE, type.toString(), ex);
    }
}
