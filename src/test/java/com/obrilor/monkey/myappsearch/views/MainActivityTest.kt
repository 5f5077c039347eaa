/*
 * Drives MainActivity under Robolectric from end to end. Before each test, four packages are
 * installed: three user apps and one flagged as a system app. The activity is then started from
 * the launcher intent, the test waits for the app scan to finish, and it checks what the list,
 * toolbar title, drawer, search box, store links, banner and rating dialog do. The shared helpers
 * installApp, startFromLauncher, waitUntil and shownRows do the setup and reading, and launch()
 * joins starting and waiting. Two tests hold the package manager's lock to stop the scan at a
 * chosen moment, so the main thread's steps around it can be checked.
 */
package com.obrilor.monkey.myappsearch.views

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.obrilor.monkey.myappsearch.R
import com.obrilor.monkey.myappsearch.drawerMenu
import com.obrilor.monkey.myappsearch.installApp
import com.obrilor.monkey.myappsearch.searchView
import com.obrilor.monkey.myappsearch.shownRows
import com.obrilor.monkey.myappsearch.startFromLauncher
import com.obrilor.monkey.myappsearch.waitUntil
import hotchemi.android.rate.AppRate
import obrilor.com.openlanguagesettings.view.LoadingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The current test's Robolectric application, used for resources, system services and the
     * shadow package manager.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test in a fresh Robolectric environment, so every test sees the same
     * packages. Sizes of 3, 1 and 0 MiB and install years 2021, 2022 and 2020 give each drawer
     * sort a different order. The lowercase label makes the expected name order Alpha, Gamma,
     * beta, which sorts by character code rather than ignoring case.
     */
    @Before
    fun installApps() {
        installApp("com.example.alpha", "Alpha", 3, "2021/03/04")
        installApp("com.example.beta", "beta", 1, "2022/05/06")
        installApp("com.example.gamma", "Gamma", 0, "2020/07/08")
        // Flagged as a system app and the newest of all, yet absent from every expected list, so
        // the list leaves system apps out.
        installApp("com.example.system", "System", 0, "2023/01/01", ApplicationInfo.FLAG_SYSTEM)
    }

    /**
     * Starts the activity and pumps the main looper until the list is loaded; waitUntil fails the
     * test after about 1000 rounds.
     */
    private fun launch() = startFromLauncher().also { activity -> waitUntil { activity.isFinishLoadingAppList } }

    // The app itself is a user app too; Robolectric gives it no install time, so it comes last.
    private fun names(activity: MainActivity) =
        shownRows(activity).map { it.substringBefore(" |") }.filter { it != "My App Search" }

    /**
     * The private static lock of Robolectric's ShadowPackageManager, read by reflection, and
     * get(null) works because the field is static. While a test holds it in synchronized, package
     * manager calls from the scan's thread block.
     */
    private val packageManagerLock = ShadowPackageManager::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(null)!!

    /**
     * The fragment in the activity's container: LoadingFragment while a scan runs, and null once
     * nothing covers the list.
     */
    private fun overlay(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun launchListsUserAppsNewestFirst() {
        // The scan waits at the package manager until the activity has started.
        val activity = synchronized(packageManagerLock) { startFromLauncher() }
        // Once the scan has ended, and until the main thread takes its apps, a layout pass finds the list that the adapter was told of.
        repeat(500) { if (!activity.isFinishedLoad) Thread.sleep(10) }
        // Polls up to 500 times, 10 ms apart, without pumping the main looper, so the scan's
        // result is ready but not yet delivered and the adapter must still be empty.
        assertTrue(activity.isFinishedLoad)
        assertEquals(0, activity.recyclerViewAdapter.itemCount)
        waitUntil { activity.isFinishLoadingAppList }
        // The newest app comes first; its 1 MiB file shows as 1MB and its date as yyyy/MM/dd after
        // Installed:.
        assertEquals("beta | 1MB | Installed: 2022/05/06", shownRows(activity)[0])
        assertEquals(listOf("beta", "Alpha", "Gamma"), names(activity))
        assertEquals("Newest install", activity.supportActionBar!!.title)
        assertNull(overlay(activity))
    }

    @Test
    fun leavingMidScanScansAgainOnReturn() {
        // Built but not yet created, so the test holds the activity before setup runs its
        // lifecycle inside the lock.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = controller.get()
        // The scan waits at the package manager while the test holds its lock.
        synchronized(packageManagerLock) {
            controller.setup()
            // With the scan blocked, the loading overlay must appear.
            waitUntil { overlay(activity) is LoadingFragment }
            // Typing a query before any apps are loaded must leave the activity's own adapter on
            // the list.
            searchView(activity).setQuery("al", false)
            assertSame(activity.recyclerViewAdapter, activity.findViewById<RecyclerView>(R.id.recyclerViewMainActivity).adapter)
            // Pausing mid-scan must remove the overlay once the main looper runs.
            controller.pause()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(overlay(activity))
        }
        // Resuming after the lock is released must scan again, and the result is the full list, so
        // the query typed earlier does not filter it.
        controller.resume()
        waitUntil { activity.isFinishLoadingAppList }
        assertEquals(listOf("beta", "Alpha", "Gamma"), names(activity))
        assertNull(overlay(activity))
    }

    @Test
    fun drawerSortsListAndTitlesIt() {
        val activity = launch()
        val drawer = drawerMenu(activity)
        // Each drawer item maps to its expected order; install_new comes last to show that the
        // default order returns after other sorts.
        mapOf(
            R.id.install_old to listOf("Gamma", "Alpha", "beta"),
            R.id.name to listOf("Alpha", "Gamma", "beta"),
            R.id.name_gyaku to listOf("beta", "Gamma", "Alpha"),
            R.id.size_big to listOf("Alpha", "beta", "Gamma"),
            R.id.size_small to listOf("Gamma", "beta", "Alpha"),
            R.id.install_new to listOf("beta", "Alpha", "Gamma"),
        ).forEach { (item, order) ->
            ShadowToast.reset()
            // The toast was reset just before, so the Sorted message checked below comes from this
            // pick.
            drawer.performIdentifierAction(item, 0)
            assertEquals(order, names(activity))
            assertEquals(drawer.findItem(item).title, activity.supportActionBar!!.title)
            assertEquals("Sorted", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun pullToRefreshReappliesTheOrder() {
        val activity = launch()
        drawerMenu(activity).performIdentifierAction(R.id.name, 0)
        // Reverses the activity's backing list behind the adapter, so only a real re-sort can
        // bring back Alpha, Gamma, beta.
        activity.installedAppList.reverse()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // A 390 px drag down from y 10, which the next assertion shows is enough to start a
        // refresh.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 400f,
            MotionEvent.ACTION_UP to 400f).forEach { (action, y) ->
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        }
        assertTrue(swipe.isRefreshing)
        // Robolectric draws no frames, so the spinner's animation, which then calls the listener, never ends.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refreshing sorts again in the chosen name order and stops the spinner.
        assertEquals(listOf("Alpha", "Gamma", "beta"), names(activity))
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun searchFiltersByNameAsTyped() {
        val activity = launch()
        val search = searchView(activity)
        // Expanding the search view gives it a focused text field for the keyboard used below.
        search.isIconified = false
        // Matching ignores case: AL finds only Alpha.
        search.setQuery("AL", false)
        assertEquals(listOf("Alpha"), names(activity))
        // A query of spaces alone leaves the previous filter in place.
        search.setQuery("  ", false)
        assertEquals(listOf("Alpha"), names(activity))
        // An empty query shows every app again.
        search.setQuery("", false)
        assertEquals(listOf("beta", "Alpha", "Gamma"), names(activity))
        val keyboard = app.getSystemService(InputMethodManager::class.java)
        keyboard.showSoftInput(search.findFocus(), 0)
        assertTrue(shadowOf(keyboard).isSoftInputVisible)
        // Submitting filters as well and hides the keyboard.
        search.setQuery("ga", true)
        assertEquals(listOf("Gamma"), names(activity))
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        // Losing focus clears the filter.
        search.clearFocus()
        assertEquals(listOf("beta", "Alpha", "Gamma"), names(activity))
    }

    @Test
    fun tappingRowOrIconOpensStorePage() {
        val activity = launch()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMainActivity)
        // Clicks a row, or a view inside it, and returns the intent the activity started.
        fun tap(position: Int, view: Int? = null): Intent {
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            (if (view == null) row else row.findViewById<View>(view)).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(Uri.parse("market://details?id=com.example.beta"), tap(0).data)
        assertEquals(Uri.parse("market://details?id=com.example.alpha"), tap(1, R.id.icon).data)
        // After filtering, row 0 is Gamma, so taps must map through the filtered list.
        searchView(activity).setQuery("gam", false)
        assertEquals(listOf("Gamma"), names(activity))
        assertEquals(Uri.parse("market://details?id=com.example.gamma"), tap(0, R.id.icon).data)

        // With no app for market: links, the store's web page opens.
        val web = Uri.parse("https://play.google.com/store/apps/details?id=com.example.gamma")
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, web),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" } })
        // With this set, Robolectric throws for an intent that no activity resolves, so the
        // market: link cannot start and the https one registered above can.
        shadowOf(app).checkActivities(true)
        assertEquals(web, tap(0).data)
    }

    /**
     * Picks a drawer item and returns the intent it started.
     */
    private fun pickInDrawer(activity: MainActivity, item: Int): Intent {
        drawerMenu(activity).performIdentifierAction(item, 0)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun privacyPolicyOpensInWebViewWithBackThroughHistory() {
        val intent = pickInDrawer(launch(), R.id.privacy_policy)
        val url = app.getString(R.string.privacy_policy_url)
        // The URL travels as an extra under WebViewActivity.URL_TAG.
        assertEquals(url, intent.getStringExtra(WebViewActivity.URL_TAG))
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val page = shadowOf(activity.findViewById<WebView>(R.id.web_view))
        assertEquals(url, page.lastLoadedUrl)
        // The web view screen requests one banner when it starts.
        assertEquals(1, activity.findViewById<AdView>(R.id.adView).requests.size)
        fun back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
            .forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        // Robolectric's WebView keeps no history of its own: the user went on to a second page.
        listOf(url, "https://example.com/next").forEach(page::pushEntryToHistory)
        // With a page to go back to, Back steps through the web view's history and the screen
        // stays open.
        back()
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
        // With no earlier page, Back finishes the screen.
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareOffersThisAppsStorePage() {
        val chooser = pickInDrawer(launch(), R.id.share)
        // The share intent is wrapped in a chooser titled with the app name.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("My App Search", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text points at this app's own package in the store.
        assertEquals("https://play.google.com/store/apps/details?id=com.obrilor.monkey.myappsearch",
            share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("My App Search", share.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun findMoreAppsOpensTheStore() {
        val activity = launch()
        val intent = pickInDrawer(activity, R.id.find_more_apps)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(app.getString(R.string.dogfooder_store_url)), intent.data)
        // With no app for the link, the page opens in the app's own web view.
        shadowOf(app).checkActivities(true)
        assertEquals(app.getString(R.string.dogfooder_store_url),
            pickInDrawer(activity, R.id.find_more_apps).getStringExtra(WebViewActivity.URL_TAG))
    }

    @Test
    fun bannerLoadsOnceAtTheListsWidth() {
        val activity = launch()
        val parent = activity.findViewById<ViewGroup>(R.id.adview_parent)
        // A layout pass gives the parent its width, from which the banner's size is derived.
        parent.requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val banner = parent.getChildAt(0) as AdView
        assertEquals(app.getString(R.string.adaptive_banner_id), banner.adUnitId)
        // The width in dp is the parent's pixel width divided by density and truncated: for
        // example, 1080 px at density 2.625 gives 411.
        assertEquals((parent.width / app.resources.displayMetrics.density).toInt(), banner.adSize!!.width)
        // Exactly one request, so later layouts do not load the banner again.
        assertEquals(1, banner.requests.size)
        // Both test device ids from resources are set on the ads configuration.
        assertEquals(listOf(app.getString(R.string.test_device_id), app.getString(R.string.test_device_id2)),
            MobileAds.configuration!!.testDeviceIds)
    }

    @Test
    fun ratingPromptWaitsForTenDaysAndThirtyLaunches() {
        // The library keeps the context of its first caller; each test has a new one.
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // A first launch with a fresh record shows no prompt.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())
        // The library's own record: installed eleven days ago, launched 29 times.
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
            .putLong("android_rate_install_date", System.currentTimeMillis() - Duration.ofDays(11).toMillis())
            .putInt("android_rate_launch_times", 29).commit()
        // This launch makes the count 30, with 11 days since install, which meets both thresholds,
        // so the rating dialog shows.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
