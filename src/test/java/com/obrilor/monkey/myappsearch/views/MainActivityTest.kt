package com.obrilor.monkey.myappsearch.views

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.obrilor.monkey.myappsearch.R
import com.obrilor.monkey.myappsearch.installApp
import com.obrilor.monkey.myappsearch.shownRows
import com.obrilor.monkey.myappsearch.startFromLauncher
import com.obrilor.monkey.myappsearch.waitUntil
import obrilor.com.openlanguagesettings.view.LoadingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun installApps() {
        installApp("com.example.alpha", "Alpha", 3, "2021/03/04")
        installApp("com.example.beta", "beta", 1, "2022/05/06")
        installApp("com.example.gamma", "Gamma", 0, "2020/07/08")
        installApp("com.example.system", "System", 0, "2023/01/01", ApplicationInfo.FLAG_SYSTEM)
    }

    private fun launch() = startFromLauncher().also { activity -> waitUntil { activity.isFinishLoadingAppList } }

    // The app itself is a user app too; Robolectric gives it no install time, so it comes last.
    private fun names(activity: MainActivity) =
        shownRows(activity).map { it.substringBefore(" |") }.filter { it != "My App Search" }

    private fun searchView(activity: MainActivity): SearchView {
        shadowOf(Looper.getMainLooper()).idle()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar_activity_main)
        return toolbar.menu.findItem(R.id.search_view).actionView as SearchView
    }

    private fun overlay(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun launchListsUserAppsNewestFirst() {
        val activity = launch()
        assertEquals("beta | 1MB | Installed: 2022/05/06", shownRows(activity)[0])
        assertEquals(listOf("beta", "Alpha", "Gamma"), names(activity))
        assertEquals("Newest install", activity.supportActionBar!!.title)
        assertNull(overlay(activity))
    }

    @Test
    fun leavingMidScanScansAgainOnReturn() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = controller.get()
        // The scan waits at the package manager while the test holds its lock.
        val packageManagerLock = ShadowPackageManager::class.java.getDeclaredField("lock")
            .apply { isAccessible = true }.get(null)!!
        synchronized(packageManagerLock) {
            controller.setup()
            waitUntil { overlay(activity) is LoadingFragment }
            searchView(activity).setQuery("al", false)
            assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclerViewMainActivity).adapter!!.itemCount)
            controller.pause()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(overlay(activity))
        }
        controller.resume()
        waitUntil { activity.isFinishLoadingAppList }
        assertEquals(listOf("beta", "Alpha", "Gamma"), names(activity))
        assertNull(overlay(activity))
    }

    @Test
    fun drawerSortsListAndTitlesIt() {
        val activity = launch()
        val drawer = activity.findViewById<NavigationView>(R.id.main_drawer_navigation).menu
        mapOf(
            R.id.install_old to listOf("Gamma", "Alpha", "beta"),
            R.id.name to listOf("Alpha", "Gamma", "beta"),
            R.id.name_gyaku to listOf("beta", "Gamma", "Alpha"),
            R.id.size_big to listOf("Alpha", "beta", "Gamma"),
            R.id.size_small to listOf("Gamma", "beta", "Alpha"),
            R.id.install_new to listOf("beta", "Alpha", "Gamma"),
        ).forEach { (item, order) ->
            ShadowToast.reset()
            drawer.performIdentifierAction(item, 0)
            assertEquals(order, names(activity))
            assertEquals(drawer.findItem(item).title, activity.supportActionBar!!.title)
            assertEquals("Sorted", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun pullToRefreshReappliesTheOrder() {
        val activity = launch()
        activity.findViewById<NavigationView>(R.id.main_drawer_navigation).menu.performIdentifierAction(R.id.name, 0)
        activity.installedAppList.reverse()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 400f,
            MotionEvent.ACTION_UP to 400f).forEach { (action, y) ->
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        }
        assertTrue(swipe.isRefreshing)
        // Robolectric draws no frames, so the spinner's animation, which then calls the listener, never ends.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(listOf("Alpha", "Gamma", "beta"), names(activity))
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun searchFiltersByNameAsTyped() {
        val activity = launch()
        val search = searchView(activity)
        search.isIconified = false
        search.setQuery("AL", false)
        assertEquals(listOf("Alpha"), names(activity))
        search.setQuery("  ", false)
        assertEquals(listOf("Alpha"), names(activity))
        search.setQuery("", false)
        assertEquals(listOf("beta", "Alpha", "Gamma"), names(activity))
        val keyboard = app.getSystemService(InputMethodManager::class.java)
        keyboard.showSoftInput(search.findFocus(), 0)
        assertTrue(shadowOf(keyboard).isSoftInputVisible)
        search.setQuery("ga", true)
        assertEquals(listOf("Gamma"), names(activity))
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        search.clearFocus()
        assertEquals(listOf("beta", "Alpha", "Gamma"), names(activity))
    }

    @Test
    fun tappingRowOrIconOpensStorePage() {
        val activity = launch()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMainActivity)
        fun tap(position: Int, view: Int? = null): Intent {
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            (if (view == null) row else row.findViewById<View>(view)).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(Uri.parse("market://details?id=com.example.beta"), tap(0).data)
        assertEquals(Uri.parse("market://details?id=com.example.alpha"), tap(1, R.id.icon).data)
        searchView(activity).setQuery("gam", false)
        assertEquals(listOf("Gamma"), names(activity))
        assertEquals(Uri.parse("market://details?id=com.example.gamma"), tap(0, R.id.icon).data)

        // With no app for market: links, the store's web page opens.
        val web = Uri.parse("https://play.google.com/store/apps/details?id=com.example.gamma")
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, web),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" } })
        shadowOf(app).checkActivities(true)
        assertEquals(web, tap(0).data)
    }
}
