/*
 * Saves the chosen language code in preferences and applies it to a context's resource
 * configuration. applyLanguageIfNeeded compares the current configuration language with the saved
 * one and, when they differ, applies and saves loadLocale's result. removeSymbols is a separate
 * punctuation stripper.
 */
package com.belmemex.mobile.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.brivotra.shadowsocks.utils.PrefsUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class LanguageUtils {

    public static final String LANGUAGE_KEY = "app_language";

    public static void saveLanguage(Context context, Locale locale) {
        PrefsUtil.putValue(context, LANGUAGE_KEY, locale.getLanguage());

    }

    public static Locale loadLocale(Context context) {
        // Only zh and en pass; any other saved or device-default code becomes zh, so a stored "fr"
        // yields new Locale("zh").
        String language = (String) PrefsUtil.getValue(context, LANGUAGE_KEY, Locale.getDefault().getLanguage());

        if (!language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) && !language.equals(Locale.ENGLISH.getLanguage())) {
            language = Locale.SIMPLIFIED_CHINESE.getLanguage();
        }

        return new Locale(language);
    }

    public static void applyLanguageIfNeeded(Context context) {
        if (!isLanguageApplied(context)) {

            // Saving the normalized locale overwrites an unsupported saved code with zh, so the
            // next check matches.
            setLocale(context, loadLocale(context), true);

        }
    }

    public static boolean isLanguageApplied(Context context) {

        return context.getResources().getConfiguration().locale.getLanguage().equals(getSavedLanguage(context));
    }

    public static String getSavedLanguage(Context context) {
        return (String) PrefsUtil.getValue(context, LANGUAGE_KEY, Locale.getDefault().getLanguage());

    }

    public static void setLocale(Context context, Locale locale, boolean saveIntent) {
        Resources resources = context.getResources();

        DisplayMetrics metrics = resources.getDisplayMetrics();

        Configuration configuration = resources.getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }

        // Applies the changed configuration to this context's Resources object in place.
        resources.updateConfiguration(configuration, metrics);

        if (saveIntent) {
            saveLanguage(context, locale);
        }
    }

    /**
     * Deletes each listed ASCII or full-width punctuation character, then trims: "a,b! " becomes
     * "ab". Letters, digits, spaces, underscores, hyphens and double quotes stay.
     */
    public static String removeSymbols(String sInput) throws PatternSyntaxException {
        String sPattern = "[`~!@#$%^&*()+=|{}':;\\\\,\\[\\].<>/?！￥…（）—【】‘；：”“’。，、？]";

        Pattern p = Pattern.compile(sPattern);

        Matcher m = p.matcher(sInput);

        return m.replaceAll("").trim();
    }
}
