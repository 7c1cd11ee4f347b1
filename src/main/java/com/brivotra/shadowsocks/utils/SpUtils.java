/*
 * Stores the chosen language and applies it in two ways. setLanguage saves it, sets the JVM
 * default locale and rewrites the configuration of the application's resources. setLocale wraps a
 * context in a copy of its configuration that carries the language, for screens to use.
 */
package com.brivotra.shadowsocks.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app's language: kept under "app_language" and applied to the resources.
 */
public class SpUtils {
    public static final String LANGUAGE_KEY = "app_language";

    /**
     * Keeps the language and applies it to the application's resources; each screen builds its
     * own from the kept language (setLocale).
     */
    @SuppressWarnings("deprecation")
    public static void setLanguage(Context context, String language) {
        PrefsUtil.putValue(context, LANGUAGE_KEY, language);
        // The string is taken as a language code alone, with no country part.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        apply(context.getApplicationContext().getResources(), locale);
    }

    /**
     * A context whose resources speak the given language (for attachBaseContext).
     */
    public static Context setLocale(Context context, String language) {
        // Copied, so the source context's configuration stays unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        // Changes the resources' own configuration object in place, then pushes it back with the
        // display metrics.
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
