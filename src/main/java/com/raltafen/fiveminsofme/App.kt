/*
 * Sets up the Prefs library once, when the application process starts, in private mode and named
 * after the package.
 */
package com.raltafen.fiveminsofme

import android.app.Application
import android.content.ContextWrapper
import com.pixplicity.easyprefs.library.Prefs

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.Builder().setContext(this).setMode(ContextWrapper.MODE_PRIVATE).setPrefsName(packageName).setUseDefaultSharedPreference(true).build();
    }
}
