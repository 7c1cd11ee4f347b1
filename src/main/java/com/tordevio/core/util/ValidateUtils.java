/*
 * An email must be non-empty and, once trimmed, be a local part, an at sign and a domain ending in
 * a dot and two or more letters; a password needs MIN_PASSWORD_LENGTH characters and no space.
 */
package com.tordevio.core.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class ValidateUtils {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * The shortest password the account screens accept.
     */
    public static final int MIN_PASSWORD_LENGTH = 6;

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && EMAIL.matcher(email.trim()).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH && !password.contains(" ");
    }
}
