package app.bottle;

import android.app.Application;

import app.bottle.store.Visit;
import app.bottle.store.WineProfile;

import java.io.File;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide static state shared by the fragments, plus small text helpers.
 */
public class WidApplication extends Application {

    /**
     * No initializer, so this is null until assigned.
     */
    public static List<WineProfile> bottles;
    public static WineProfile selectedBottle;

    public static List<Visit> visits;

    public static List<File> cacheFiles = new ArrayList<>();

    public static String caseUid = "";

    // uid of the bottle shown on the "bottle" page
    public static String selectedUid = "";

    // host of the pro read requests
    public static String baseUrl = "https://app.example/";

    // last scanned tag UID, and the destination of the page shown
    public static String lastScannedUid = "";
    public static String sessionText = "";

    /**
     * Keeps the text after the last '/': "a/b/c.jpg" gives "c.jpg". With no '/' the whole string
     * is returned, and null stays null.
     */
    public static String lastPathSegment(String str) {
        if (str != null) {
            str = str.substring(str.lastIndexOf("/") + 1);
        }
        return str;
    }

    /**
     * Needs at least one character. "wINE" gives "Wine".
     */
    public static String capitalize(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    /**
     * Compute a date string.
     *
     * @param date Date to be converted in a naturalized string.
     * @return Return the naturalized string, null otherwise.
     */
    public static String formatDate(Date date) {
        String str = null;

        if (date != null) {
            // Date field in the correct locale
            SimpleDateFormat formatter;
            // French locales get day-month-year. All other locales get year-month-day.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")) {
                formatter = new SimpleDateFormat("dd-MM-yyyy");
            } else {
                formatter = new SimpleDateFormat("yyyy-MM-dd");
            }
            try {
                str = formatter.format(date);
            } catch (Exception e) {
                throw e;
            }
        }

        return str;
    }

    /**
     * Parse a date string.
     *
     * @param date Date string to be parsed.
     * @return Return a date instance, the current date if parsing fails.
     */
    public static Date parseDate(String date) {
        Date dateValue = null;

        if (date != null) {
            // Expects at least 19 characters in the form yyyy-MM-ddTHH:mm:ss. Anything after the
            // seconds, such as fractions or a zone, is cut off, and the 'T' becomes a space.
            date = date.substring(0, 19).replace("T", " ");
            // If parsing fails, this current-time Date is returned.
            dateValue = new Date();

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                dateValue = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return dateValue;
    }

    /**
     * Remove accents.
     *
     * @param str Original text.
     * @return Unaccented string.
     */
    public static String stripAccents(String str) {
        if (str != null) {
            // NFD splits an accented letter into its base letter and a combining mark, and the
            // next line removes the marks, so "é" becomes "e".
            str = Normalizer.normalize(str, Normalizer.Form.NFD);
            str = str.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        } else {
            str = "";
        }
        return str;
    }

}
