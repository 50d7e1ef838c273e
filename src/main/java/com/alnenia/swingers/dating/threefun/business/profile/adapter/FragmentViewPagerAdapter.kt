/*
 * Pages a fixed list of fragments by position and takes the page count from that list. When the
 * optional title list is given, titles come from it, so it then needs an entry for every fragment
 * position. Otherwise, titles come from the FragmentPagerAdapter default.
 */
package com.alnenia.swingers.dating.threefun.business.profile.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class FragmentViewPagerAdapter(fm: FragmentManager, private val mFragments: List<Fragment>, private val pagetitles: List<String>? = null) : FragmentPagerAdapter(fm){
    override fun getItem(position: Int): Fragment = mFragments[position]

    override fun getCount(): Int = mFragments.size

    override fun getPageTitle(position: Int): CharSequence? =
            if (pagetitles != null)  pagetitles[position] else super.getPageTitle(position)
}
