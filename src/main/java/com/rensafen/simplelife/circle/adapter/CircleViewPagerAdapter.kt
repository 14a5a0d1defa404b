/*
 * Serves a fixed list of fragments to a ViewPager, and only the visible page is moved to the
 * resumed state. The list is a public mutable property.
 */
package com.rensafen.simplelife.circle.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class CircleViewPagerAdapter(
    fragmentManager: FragmentManager,
    var fragments: ArrayList<Fragment>
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = fragments.size

    override fun getItem(position: Int) = fragments[position]
}
