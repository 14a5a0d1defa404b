/*
 * Pages through a list of fragments, one page per entry in list order.
 */
package com.rensafen.simplelife.home.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.util.ArrayList

/**
 * With this behavior only the shown page's fragment reaches the resumed state; the others stop at
 * started.
 */
class HomeViewPagerAdapter(fragmentManager: FragmentManager, fragments: ArrayList<Fragment>) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var fragments: ArrayList<Fragment> = fragments

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
