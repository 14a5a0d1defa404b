package com.rensafen.simplelife.common

import androidx.annotation.LayoutRes

/**
 * Names the layout a BaseActivity subclass shows; BaseActivity reads it by reflection in onCreate.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ActivityInject(@LayoutRes val layoutId: Int)
