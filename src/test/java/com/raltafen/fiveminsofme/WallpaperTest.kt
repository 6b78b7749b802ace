/*
 * Checks that choosing a wallpaper in ActWallpaper saves its image path, font and font colour in
 * Prefs and in a "userWallpaperSetting" record. It then checks that removing the wallpaper through
 * the confirm dialog clears both and opens ActQUotes. The settings query is built once and run
 * after each step, so each run shows the collection's current state.
 */
package com.raltafen.fiveminsofme

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.pixplicity.easyprefs.library.Prefs
import com.raltafen.fiveminsofme.quotes.ActQUotes
import com.raltafen.fiveminsofme.wallpaper.ActWallpaper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    @Test
    fun chooseStoresWallpaperThenRemoveClearsIt() {
        val uid = signedInUser()
        val db = FirebaseFirestore.getInstance()
        db.collection("wallpaper").document("w1")
            .set(mapOf("fontColor" to "#FF0000", "fonts" to "arial", "wallpaperFile" to "wallpapers/sea.jpg"))
        val settings = db.collection("userWallpaperSetting").whereEqualTo("userId", uid)
        val act = Robolectric.buildActivity(ActWallpaper::class.java).setup().get()
        idle()
        val grid = act.findViewById<RecyclerView>(R.id.rvList)
        // Laying the grid out binds its rows, so the first one can be tapped.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        grid.getChildAt(0).performClick()
        idle()
        assertTrue(act.isFinishing)
        assertEquals("wallpapers/sea.jpg", Prefs.getString("IMAGE_URL", ""))
        assertEquals("arial", Prefs.getString("fontfamily", ""))
        assertEquals("#FF0000", Prefs.getString("fontcolors", ""))
        assertEquals("w1", settings.get().result!!.single().getString("wallpaperId"))

        // Setting "textcolor" beforehand lets the removal show that it resets this flag to false.
        Prefs.edit().putBoolean("textcolor", true).commit()
        val again = Robolectric.buildActivity(ActWallpaper::class.java).setup().get()
        again.findViewById<View>(R.id.removewallpap).performClick()
        // The removal goes ahead only after the yes button in the latest dialog is tapped.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesbtn).performClick()
        idle()
        // The default "x" is not returned, so the key holds an empty string rather than being
        // absent.
        assertEquals("", Prefs.getString("IMAGE_URL", "x"))
        assertFalse(Prefs.getBoolean("textcolor", true))
        assertTrue(settings.get().result!!.isEmpty)
        assertEquals(ActQUotes::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
