/*
 * Runs a paged welcome tour. onCreate records in the "WelcomeScreen" preferences that the tour has
 * been shown, attaches the pager adapter and draws the page indicator dots. A page listener stores
 * the selected index in pos and redraws the dots, and each scroll event reads pos to swap the dots
 * for the subscribe and skip controls on page index 4. Skip goes to the home screen and the trial
 * button opens authentication for registration, and both finish this activity.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.home.HomeScreenActivity
import com.raltafen.fiveminsofme.wallpaper.CustomPagerAdapter

class WelcomeScreen : BaseActivity() {
    /**
     * Indicator dots, rebuilt from scratch on every addBottomDots call.
     */
    private lateinit var dots: Array<TextView>
    /**
     * Last selected page index, zero-based; onPageScrolled reads it to decide which controls are
     * visible.
     */
    private var pos: Int? = 0

    /**
     * Pairs each welcome page with its layout resource, in page order.
     */
    public enum class Model(
        val layoutResId: Int
    ) {
        first(R.layout.welcome_screen1),
        second(R.layout.welcome_screen2),
        third(R.layout.welcome_screen3),
        fourth(R.layout.welcome_screen4),
        fifth(R.layout.welcome_screen5);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_screen)
        val sharedPre = getSharedPreferences("WelcomeScreen", Context.MODE_PRIVATE)
        val editor = sharedPre.edit()
        // This is written on every creation, before any button is pressed, so merely opening the
        // tour marks it as shown; apply() saves in the background.
        editor.putString("hasShown", "Yes")
        editor.apply()
        findViewById<ViewPager>(R.id.pager).adapter = CustomPagerAdapter(this)
        // Draws the indicator for the first page, because ViewPager fires no page-selected event
        // for its initial item.
        addBottomDots(0)
        val welcomeSkipButton = findViewById<ImageView>(R.id.WelcomeSkipButton)
        if (welcomeSkipButton != null) {
            welcomeSkipButton.setOnClickListener {
                val sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE)
                if (sharedPreferences?.getString("userId", "xyz").equals("xyz")) {
                    startActivity(Intent(this, HomeScreenActivity::class.java))
                    finish()
                } else {
                    startActivity(Intent(this, HomeScreenActivity::class.java))
                    finish()
                }

            }
        }
        val startFreeTrial = findViewById<Button>(R.id.StartFreeTrial)
        if (startFreeTrial != null) {
            startFreeTrial.setOnClickListener {
                startActivity(
                    Intent(this, AuthenticationActivity::class.java).putExtra(
                        "setFragment",
                        "Register"
                    )
                )
                // Finishing after the start keeps the welcome tour off the back stack, as the skip
                // button also does.
                finish()
            }
        }
        val viewPager = findViewById<ViewPager>(R.id.pager)
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    // Example: once onPageSelected sets pos to 4, the next scroll event hides the
                    // dots and shows the subscribe and skip layouts; moving back to index 3
                    // reverses this.
                    if (pos != null && pos == 4) {
                        findViewById<LinearLayout>(R.id.layerdots).visibility = View.GONE
                        findViewById<FrameLayout>(R.id.subscribeLayout).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.welcomeSkipLayout).visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.layerdots).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.subscribeLayout).visibility = View.GONE
                        findViewById<FrameLayout>(R.id.welcomeSkipLayout).visibility = View.GONE
                    }
                }

                override fun onPageSelected(position: Int) {
                    pos = position
                    addBottomDots(position)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
        }
    }

    /**
     * Rebuilds the indicator: it clears the dot row, adds six fresh TextViews with the plain
     * background and a 20 px left margin, hides index 4, then gives dots[currentPage] the selected
     * background. currentPage must be 0..5 or the array access throws; for example, 2 highlights
     * the third dot.
     */
    fun addBottomDots(currentPage: Int) {
        // Also sets pos, so the initial call from onCreate leaves it at 0.
        pos = currentPage
        dots = Array<TextView>(6) { i -> TextView(this) }
        val marginParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        marginParams.setMargins(20, 0, 0, 0)
        // Clearing first stops dots from piling up across repeated calls.
        findViewById<LinearLayout>(R.id.layerdots).removeAllViews()
        for (i in dots.indices) {
            dots[i].width = 25
            dots[i].height = 25
            // One LayoutParams instance is shared by all dots, so each gets the same size and
            // margin.
            dots[i].layoutParams = marginParams
            dots[i].background = resources.getDrawable(R.drawable.layerbackground)
            dots[i].textSize = 35f
            findViewById<LinearLayout>(R.id.layerdots).addView(dots[i])
        }
        // the fifth dot is always hidden
        dots[4].visibility = View.GONE
        if (dots.size > 0) {
            dots[currentPage].width = 25
            dots[currentPage]
                .setBackground(resources.getDrawable(R.drawable.layerselectedbackground))
        }
    }
}
