/*
 * Checks the app's cold start under Robolectric with native graphics, so each screen can be drawn.
 * The activity the manifest names as launcher is built from its launch intent. The main looper is
 * then idled until that activity starts the next screen. The intent it started is used to build
 * MainActivity, which is held until the discover page lists posts by the seed's two authors. Each
 * screen reached is printed and saved through reach, and the controller is torn down at the end.
 */
package com.rensafen.simplelife

import android.app.Activity
import android.content.Intent
import com.rensafen.simplelife.home.HomeDiscoverWonderfulFragment
import com.rensafen.simplelife.home.MainHomeFragment
import com.rensafen.simplelife.main.MainActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The start: the manifest's launcher, the splash, then the main screen with the seed's posts; prints and draws each screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    /**
     * Prints the activity's full class name, then the result screenshot returns for a capture
     * named after the class's simple name.
     */
    private fun reach(activity: Activity) {
        println("reached: ${activity.javaClass.name}")
        println("  screen: " + screenshot(activity, activity.javaClass.simpleName))
    }

    @Test
    fun launcherShowsTheSplashThenTheMainScreenWithItsThreePages() {
        TestBackend.server
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The class comes from the launch intent's component, so whatever activity the manifest
        // marks as launcher is the one under test.
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        reach(splash)
        // Six seconds of looper time let the splash's countdown run out on its own, so
        // nextStartedActivity then holds the screen it opened.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val controller = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        val main = controller.get()
        // The discover page is a child of the home fragment, so it is reached through home's
        // childFragmentManager; first() throws if either is missing.
        val home = main.supportFragmentManager.fragments.filterIsInstance<MainHomeFragment>().first()
        val discover = home.childFragmentManager.fragments.filterIsInstance<HomeDiscoverWonderfulFragment>().first()
        waitFor { discover.mAdapter!!.data.map { it.createdByName }.containsAll(listOf("小鱼", "老周")) } // the seed's posts
        reach(main)
        assertEquals(3, main.main_view_pager.adapter!!.count)
        controller.pause().stop().destroy() // unregisters it from EventBus before later tests
    }
}
