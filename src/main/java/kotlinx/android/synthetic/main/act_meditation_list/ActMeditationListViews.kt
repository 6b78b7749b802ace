// The view properties the kotlin-android-extensions plugin generated from act_meditation_list.xml.
package kotlinx.android.synthetic.main.act_meditation_list

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.raltafen.fiveminsofme.R

/**
 * Each property runs findViewById on every read, with no caching. On an activity without that id,
 * the non-null return type makes the getter throw instead of returning null.
 */
val Activity.podcastCategoryName: TextView get() = findViewById(R.id.podcastCategoryName)
val Activity.rcvMediList: RecyclerView get() = findViewById(R.id.rcvMediList)
/**
 * Typed as a plain View, so only View members are reachable through it.
 */
val Activity.fullclick: View get() = findViewById(R.id.fullclick)
val Activity.podcastListMenuButton: ImageView get() = findViewById(R.id.podcastListMenuButton)
val Activity.menuCard: CardView get() = findViewById(R.id.menuCard)
/**
 * The six menu rows from here on are all exposed as LinearLayout, matching the root view type of
 * each entry in the layout.
 */
val Activity.MeditationprofileMenuButton: LinearLayout get() = findViewById(R.id.MeditationprofileMenuButton)
val Activity.MeditationsubscriptionMenuButton: LinearLayout get() = findViewById(R.id.MeditationsubscriptionMenuButton)
val Activity.MeditationreferMenuButton: LinearLayout get() = findViewById(R.id.MeditationreferMenuButton)
val Activity.MeditationrateMenuButton: LinearLayout get() = findViewById(R.id.MeditationrateMenuButton)
val Activity.MeditationsettingMenuButton: LinearLayout get() = findViewById(R.id.MeditationsettingMenuButton)
val Activity.MeditationlogoutMenuButton: LinearLayout get() = findViewById(R.id.MeditationlogoutMenuButton)
