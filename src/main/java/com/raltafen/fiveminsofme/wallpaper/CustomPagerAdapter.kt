/*
 * Pages a ViewPager through the WelcomeScreen.Model entries in their declared order, inflating one
 * layout per page. Each page's root view is also the key object the pager uses to track that page.
 */
package com.raltafen.fiveminsofme.wallpaper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.raltafen.fiveminsofme.WelcomeScreen

class CustomPagerAdapter(private val mContext: Context) : PagerAdapter() {

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        // The position indexes Model.values(), so it must stay below getCount().
        val modelObject = WelcomeScreen.Model.values().get(position)
        val inflater = LayoutInflater.from(mContext)

        val layout: ViewGroup = inflater.inflate(
            modelObject.layoutResId, collection, false
        ) as ViewGroup
        // The adapter attaches the page itself; inflate passes false, so the layout is only added
        // here.
        collection.addView(layout)
        return layout
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getCount(): Int {
        return WelcomeScreen.Model.values().size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // An identity check is enough because instantiateItem returns the layout itself.
        return view === `object`
    }

}
