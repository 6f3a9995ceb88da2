/*
 * Stateless static helpers; the check methods report a bad argument with an
 * IllegalArgumentException carrying the given message.
 */
package com.yy.yycloud.bs2.utility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.UUID;

/**
 * Helpers of the transfer layer: request ids, argument checks and text forms.
 */
public class TransferUtils {

    public static String generateRequestId() {
        // A random UUID without its four hyphens, so 36 characters become 32 lowercase hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkNotEmpty(String value, String message) {
        if (value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkNotZero(long value, String message) {
        // Only zero is rejected; negative values pass.
        if (value == 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Upper-case hex of the bytes, two digits each.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Formatter treats a negative byte as unsigned here, so (byte) -1 gives FF and {0x0A,
            // -1} gives 0AFF.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static String join(String separator, List<String> parts) {
        return String.join(separator, parts);
    }

    public static String toErrorMessage(Exception e) {
        return e.toString();
    }

    public static String stackTraceToString(Exception e) {
        StringWriter text = new StringWriter();
        // Writes the whole trace, causes included, as printStackTrace would print it.
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
