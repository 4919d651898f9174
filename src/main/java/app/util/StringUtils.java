/*
 * Stateless static helpers for EditText content and StringBuilder joining.
 */
package app.util;

import android.widget.EditText;

/**
 * Small text helpers shared by the forms and the request builders.
 */
public class StringUtils {

    public static StringBuilder startBuilder(String start) {
        return new StringBuilder(start);
    }

    /**
     * An empty field yields an empty string.
     */
    public static String textOf(EditText field) {
        return field.getText().toString();
    }

    public static boolean textEquals(EditText field, String text) {
        // The comparison is exact and case-sensitive, with no trimming.
        return textOf(field).equals(text);
    }

    /** Appends each part to the builder and returns the whole text. */
    public static String concat(StringBuilder builder, String... parts) {
        // Appends to the caller's builder, so it stays changed: startBuilder("a") then concat(b,
        // "b", "c") returns abc and b now holds abc.
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
