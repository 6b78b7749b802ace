// Stand-in for the EasyPrefs library (not served here): static access to real SharedPreferences.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Prefs {
    private static SharedPreferences prefs;

    private Prefs() {
    }

    public static SharedPreferences getPreferences() {
        if (prefs == null) {
            throw new RuntimeException("Prefs class not correctly instantiated. Please call Builder.build() in the Application class onCreate.");
        }
        return prefs;
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }

    public static SharedPreferences.Editor clear() {
        SharedPreferences.Editor editor = getPreferences().edit().clear();
        editor.apply();
        return editor;
    }

    public static final class Builder {
        private Context context;
        private int mode = Context.MODE_PRIVATE;
        private String prefsName;
        private boolean useDefault;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String prefsName) {
            this.prefsName = prefsName;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefault) {
            this.useDefault = useDefault;
            return this;
        }

        /**
         * With no context set this fails with a NullPointerException from the context call, where
         * the library's build throws a RuntimeException asking for a context to be set first.
         */
        public void build() {
            String name = prefsName != null ? prefsName : context.getPackageName();
            prefs = useDefault
                    ? PreferenceManager.getDefaultSharedPreferences(context)
                    : context.getSharedPreferences(name, mode);
        }
    }
}
