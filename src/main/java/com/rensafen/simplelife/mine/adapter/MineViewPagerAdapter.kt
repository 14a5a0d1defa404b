/*
 * Feeds a fixed list of fragments to a ViewPager, one page per entry, in list order.
 */
package com.rensafen.simplelife.mine.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Only the visible page's fragment is resumed; the others are held at started.
 */
class MineViewPagerAdapter(fragmentManager: FragmentManager, var fragments:ArrayList<Fragment>) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }
}
