/*
 * Small static helpers for string checks, date parsing, reading a stream as UTF-8 text and loading
 * JSON from the app's assets. getJsonFromAsset chains the other helpers: it opens the asset
 * through the context GBApplication keeps, reads it with getTextFromStream, and parses the text.
 * Before onCreate the context is null, and the call returns an empty object.
 */
package com.obvizo.v2.core.common.utils;

import android.os.Build;

import com.obvizo.v2.GBApplication;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    public static boolean isStringValid(String s) {
        // Null and "" are invalid; a string of spaces counts as valid.
        return s != null && s.length() > 0;
    }

    /**
     * With no arguments the loop never runs and the result is true.
     */
    public static boolean areStringValid(String... strings) {
        for (String s : strings) {
            if (!isStringValid(s)) {
                return false;
            }
        }
        return true;
    }

    // The first of the formats that reads the text, null when none does
    public static Date parseDate(String text, String[] formats) {
        for (String format : formats) {
            // A new formatter for each attempt, so concurrent callers never share a
            // SimpleDateFormat, which is not thread-safe; Locale.US makes English day and month
            // names parse on any device.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            // A zone written in the text overrides this one; GMT only applies to the asctime form,
            // which carries no zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return dateFormat.parse(text);
            }
            catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    public static boolean hasLollipop_API21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static String getTextFromStream(InputStream inputStream) throws IOException {
        // The try-with-resources closes the caller's stream, even when a read fails.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded only once all are read, so a multi-byte UTF-8 character split
            // across two 4096-byte reads stays whole.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    // A JSON file shipped in the app's assets; an empty object when it can't be read
    public static JSONObject getJsonFromAsset(String fileName) {
        try {
            return new JSONObject(getTextFromStream(GBApplication.getAppContext().getAssets().open(fileName)));
        }
        catch (Exception e) {
            // A null context, a missing file and invalid JSON all end up here.
            GBLog.e("Utils", "Impossible to read " + fileName, e);
            return new JSONObject();
        }
    }
}
