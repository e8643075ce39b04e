/*
 * Static form helpers for the screens: checking an email against Android's email pattern, hiding
 * the soft keyboard, making random passwords and finding a map value by its type. Apart from one
 * shared SecureRandom, the class holds no state.
 */
package com.callazo.carimbaai.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Helpers for the forms: email check, keyboard hiding, random passwords and map lookup.
 */
public class FormUtils {

    /**
     * Holds 62 letters and digits, so each of the 20 characters is one of 62 equally likely
     * choices.
     */
    private static final String PASSWORD_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int PASSWORD_LENGTH = 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    private FormUtils() {
    }

    /**
     * False for null or empty text.
     */
    public static boolean isValidEmail(CharSequence email) {
        // isEmpty is checked first so the matcher never sees null; "ann@" fails the pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Hides the soft keyboard shown for the view; a null view (nothing focused) does nothing.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A random password of PASSWORD_LENGTH letters and digits.
     */
    public static String generatePassword() {
        StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            password.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return password.toString();
    }

    /**
     * The first value of the given type in the map, or null when there is none.
     */
    public static <T> T getValue(Map map, Class<T> type) {
        // Goes in the map's own iteration order, so with several matches the result depends on the
        // map type. Null values never match, since isInstance(null) is false. Example: values "x"
        // and 5 with Integer.class give 5.
        for (Object value : map.values()) {
            if (type.isInstance(value)) {
                return type.cast(value);
            }
        }
        return null;
    }
}
