/*
 * Serves a fixed list of fragments to a ViewPager by position, with
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT so only the visible page reaches RESUMED.
 */
package com.rensafen.simplelife.news.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class NewsViewPagerAdapter(fragmentManager: FragmentManager, fragments: ArrayList<Fragment>) :
    FragmentStatePagerAdapter(fragmentManager,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

    /**
     * getItem and getCount read this list on each call, so replacing it changes the pages served.
     */
    var fragments = fragments

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
