/*
 * Lists the user-installed apps on the device on a screen with a drawer, where they can be sorted,
 * filtered by name and opened on their store pages. On resume, loadAppList scans the package
 * manager on a background coroutine while a loading fragment covers the screen. On the main thread
 * it then copies the results into installedAppList, orders them newest install first and removes
 * the fragment. The sort_* functions reorder that same list in place and record the chosen order
 * in sort, which supplies the title and tells swipe-to-refresh which sort to apply again. Typing
 * in the search view builds a filtered list with its own adapter and swaps it into the
 * RecyclerView, and item clicks read the package from whichever list matches the attached adapter.
 */
package com.obrilor.monkey.myappsearch.views

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obrilor.monkey.myappsearch.R
import com.obrilor.monkey.myappsearch.models.AppDataModel
import com.obrilor.monkey.myappsearch.views.adapters.RecyclerViewAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.material.navigation.NavigationView
import com.jakewharton.threetenabp.AndroidThreeTen
import obrilor.com.openlanguagesettings.view.LoadingFragment
import hotchemi.android.rate.AppRate
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private val TAG = "MainActivity"
    lateinit var recyclerViewAdapter: RecyclerViewAdapter
    lateinit var recyclerView: RecyclerView
    lateinit var drawerLayout: DrawerLayout
    var installedAppList: MutableList<AppDataModel> = mutableListOf()
    /**
     * Holds the current search results; it is replaced with a new filtered list on every accepted
     * query change.
     */
    var incrementalSearchInstalledAppList: MutableList<AppDataModel> = mutableListOf()
    var removeUninstallItemPackageName: String = ""
    /**
     * Created at construction with the empty list; each accepted query replaces it with a fresh
     * adapter over the new results.
     */
    var incrementalSearchAdapter = RecyclerViewAdapter(incrementalSearchInstalledAppList,this)
    private val SIZE_BIG = R.string.size_big
    private val SIZE_SMALL = R.string.size_small
    private val INSTALL_NEW = R.string.install_new
    private val INSTALL_OLD = R.string.install_old
    private val NAME = R.string.name
    private val NAME_GYAKU = R.string.name_gyaku
    /**
     * Holds a string resource id rather than a flag: the same value is shown as the title and
     * matched in the swipe-refresh listener to pick which sort to run again.
     */
    private var sort = R.string.install_new
    private val INSTALL_DONE = -1
    /**
     * Set false while a scan is running and true after the results are copied in; the search
     * listeners do nothing until it is true.
     */
    var isFinishLoadingAppList = false
    /**
     * Set true by the background scan once it has checked every package; onResume and onPause read
     * it to decide whether to start or cancel a scan.
     */
    var isFinishedLoad = false
    private var isShownVideoAd = false
    private var isLoadedReward = false
    /**
     * The scope gets its own Job, so cancelChildren in onPause stops the current scan while the
     * scope stays usable for the next loadAppList.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val toolbar_activity_main by lazy { findViewById<Toolbar>(R.id.toolbar_activity_main) }
    private val mainActivityDrawerLayout by lazy { findViewById<DrawerLayout>(R.id.mainActivityDrawerLayout) }
    private val main_drawer_navigation by lazy { findViewById<NavigationView>(R.id.main_drawer_navigation) }
    private val swipeRefreshLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The adapter and list have to exist before the options menu and refresh listener use
        // them.
        setupRecyclerView()
        initAdmob()
        initAndroidRate()
        setupSwipeRefreshLayout()
        setupToolbar()
        setDrawer()
        title = getString(sort)
        AndroidThreeTen.init(this.application)
        toolbar_activity_main.title = getString(sort)
    }

    override fun onResume() {
        // Scans only when no scan has completed, so returning to the screen keeps the loaded list
        // unless an earlier scan was cancelled.
        if (!isFinishedLoad) loadAppList()
        super.onResume()
    }

    override fun onPause() {
        // Leaving mid-load stops the scan, not the scope, so the next resume can scan again, and
        // pops the loading fragment so the overlay does not remain.
        if (!isFinishedLoad){
            scope.coroutineContext.cancelChildren()
            supportFragmentManager.popBackStack()
        }
        super.onPause()
    }

    @SuppressLint("RestrictedApi")
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.search_menu, menu)

        // menu is forced non-null, so this relies on the framework always passing a menu here.
        val searchItem = menu!!.findItem(R.id.search_view)
        val searchView = searchItem.actionView as SearchView
        val hintString = searchView.resources.getString(R.string.search_view_hint)
        // Wraps the hint in a white font tag so that the hint text is drawn in white.
        searchView.queryHint = Html.fromHtml("<font color = #ffffff>$hintString</font>")
        // When the field loses focus after loading, the full list's adapter is put back and the
        // search view collapses, so the filtered view lasts only while searching.
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (isFinishLoadingAppList && !hasFocus) {
                recyclerView.swapAdapter(recyclerViewAdapter, false)
                searchView.isIconified = true
            }
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                if (isFinishLoadingAppList) {
                    val inputMethodManager =
                        this@MainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Only hides the keyboard; the results were already applied in
                    // onQueryTextChange.
                    inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                }
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (isFinishLoadingAppList) {

                    val regex = "\\s+".toRegex()
                    // matches needs the whole text to be whitespace, so "  " is ignored and the
                    // previous results stay, while an empty string passes and contains("") keeps
                    // every app.
                    val isMatch = regex.matches(newText)
                    if (!isMatch) {
                        incrementalSearchInstalledAppList =
                            installedAppList.filter { it.appName.contains(newText, true) }.toMutableList()
                        incrementalSearchAdapter =
                            RecyclerViewAdapter(incrementalSearchInstalledAppList, this@MainActivity)
                        recyclerView.swapAdapter(incrementalSearchAdapter, false)
                        // The new adapter needs the click listener too, since it is a fresh
                        // instance each time.
                        incrementalSearchAdapter.setOnItemclickListenr(onItemClickListener)
                    }
                }

                return true
            }
        })
        recyclerViewAdapter.notifyDataSetChanged()
        return true
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById<RecyclerView>(R.id.recyclerViewMainActivity)
        recyclerViewAdapter = RecyclerViewAdapter(installedAppList, this)
        recyclerViewAdapter.setOnItemclickListenr(onItemClickListener)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = recyclerViewAdapter
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    private fun initAndroidRate() {
        AppRate.with(this)
            .setInstallDays(10)
            .setLaunchTimes(30)
            .setRemindInterval(5)
            .setShowLaterButton(true)
            .monitor()
        AppRate.showRateDialogIfMeetsConditions(this)
    }

    private fun setupToolbar() {
        toolbar_activity_main.inflateMenu(R.menu.search_menu)
        setSupportActionBar(toolbar_activity_main)
    }

    private fun sort_size_big() {
        with(installedAppList) {
            // Size is whole MiB from integer division, so all apps under 1 MiB have size 0 and
            // tie.
            if (size > 1) sortByDescending { it.appSize }
        }
        recyclerViewAdapter.notifyDataSetChanged()
        sort = SIZE_BIG
    }

    private fun sort_size_small() {
        with(installedAppList) {
            if (size > 1) sortBy { it.appSize }
        }
        recyclerViewAdapter.notifyDataSetChanged()
        sort = SIZE_SMALL
    }

    private fun sort_install_new() {
        with(installedAppList) {
            // firstInstalledDate is a zero-padded "yyyy/MM/dd" string, so text order matches date
            // order; apps installed the same day tie and keep their relative order because the
            // sort is stable.
            if (size > 1) sortByDescending { it.firstInstalledDate }
        }
        recyclerViewAdapter.notifyDataSetChanged()
        sort = INSTALL_NEW
    }

    private fun sort_install_old() {
        with(installedAppList) {
            if (size > 1) sortBy { it.firstInstalledDate }
        }
        recyclerViewAdapter.notifyDataSetChanged()
        sort = INSTALL_OLD
    }

    private fun sort_name_gyaku() {
        with(installedAppList) {
            // Compares names as plain strings, so upper-case letters sort before lower-case ones.
            if (size > 1) sortByDescending { it.appName }
        }
        recyclerViewAdapter.notifyDataSetChanged()
        sort = NAME_GYAKU
    }

    private fun sort_name() {
        with(installedAppList) {
            if (size > 1) sortBy { it.appName }
        }
        recyclerViewAdapter.notifyDataSetChanged()
        sort = NAME
    }

    private fun setDrawer() {
        drawerLayout = mainActivityDrawerLayout
        val drawerToggle = object : ActionBarDrawerToggle(
            this, drawerLayout, toolbar_activity_main, R.string.app_name, R.string.app_name
        ) {}
        // syncState after registering the listener makes the toolbar's drawer icon match the
        // drawer's current open or closed state.
        drawerLayout.setDrawerListener(drawerToggle)
        drawerToggle.syncState()
        main_drawer_navigation.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawers()
            when (item.itemId) {
                R.id.install_new -> {
                    sort_install_new()
                    sorted()
                }
                R.id.install_old -> {
                    sort_install_old()
                    sorted()
                }

                R.id.name -> {
                    sort_name()
                    sorted()
                }

                R.id.name_gyaku -> {
                    sort_name_gyaku()
                    sorted()
                }

                R.id.size_big -> {
                    sort_size_big()
                    sorted()
                }

                R.id.size_small -> {
                    sort_size_small()
                    sorted()
                }

                R.id.privacy_policy -> {
                    startActivity(WebViewActivity.createIntent(this, getString(R.string.privacy_policy_url)))
                }

                R.id.share -> share()

                R.id.find_more_apps -> openMyAppPlayStore()
            }
            // Returning true marks the item as handled for every id, including ones no branch
            // matches.
            return@setNavigationItemSelectedListener true
        }
    }

    private fun sorted() {
        // Called after the sort_* function so that the title shows the newly stored sort value.
        title = getString(sort)
        toolbar_activity_main.title = getString(sort)
        Toast.makeText(this, R.string.sorted, Toast.LENGTH_SHORT).show()
    }

    private fun setupSwipeRefreshLayout() {
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {

                // Refresh reapplies the current sort to the list already in memory; it does not
                // scan the packages again.
                when (sort) {
                    SIZE_BIG -> sort_size_big()
                    SIZE_SMALL -> sort_size_small()
                    INSTALL_NEW -> sort_install_new()
                    INSTALL_OLD -> sort_install_old()
                    NAME -> sort_name()
                    NAME_GYAKU -> sort_name_gyaku()
                }
                // Stops the refresh spinner, which otherwise keeps spinning after the listener
                // returns.
                swipeRefreshLayout.isRefreshing = false
            }
        })
    }

    private fun loadAppList() {
        scope.launch {
            // async is started in the scope itself, not inside this launch, so the scan begins at
            // once and runs alongside showLoading; cancelChildren stops both.
            val deferred = scope.async {
                isFinishedLoad = false
                // The scan fills its own list; the adapter's list changes only on the main thread.
                val appList = mutableListOf<AppDataModel>()
                val pm = packageManager
                val launchIntent = Intent(Intent.ACTION_MAIN)
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)

                // Flag 0 asks for the basic ApplicationInfo of every installed package; system
                // packages are filtered out below.
                val allInstallAppList = pm.getInstalledApplications(0)

                //ユーザーがインストールしたアプリのみ取得しAppListに追加
                for (installedApp in allInstallAppList) {
                    // Checks for cancellation on each package, so onPause stops the scan between
                    // packages instead of after the whole list.
                    ensureActive()
                    val applicationInfo = pm.getApplicationInfo(installedApp.packageName, 0)
                    // Packages with the FLAG_SYSTEM bit set are skipped, leaving only apps the
                    // user installed.
                    val isSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                    if (isSystemApp) continue

                    val appName = installedApp.loadLabel(pm)
                    val apkFile = File(installedApp.sourceDir)
                    val appPackageName: String = installedApp.packageName ?: ""
                    val sdf = SimpleDateFormat("yyyy/MM/dd")
                    // firstInstallTime is in epoch milliseconds, which SimpleDateFormat.format
                    // accepts as a Number.
                    val firstInstallTime = packageManager.getPackageInfo(appPackageName, 0).firstInstallTime
                    val dataModel = AppDataModel().apply {
                        this.appName = appName.toString()
                        this.lastModifiedDate = sdf.format(Date(apkFile.lastModified()))
                        this.firstInstalledDate = sdf.format(firstInstallTime)
                        this.appIcon = installedApp.loadIcon(pm)
                        // For example, a 5,500,000-byte APK gives 5,500,000 / 1,048,576 = 5.
                        this.appSize = apkFile.length() / (1024 * 1024)
                        this.appPackageName = appPackageName
                    }
                    appList.add(dataModel)
                }
                // Reached only when the loop finished without being cancelled, so a cancelled scan
                // leaves the flag false and the next onResume scans again.
                isFinishedLoad = true
                appList
            }

            // Searching is blocked and the overlay is shown before waiting for the scan result.
            withContext(Dispatchers.Main) {
                isFinishLoadingAppList = false
                showLoading()
            }
            val appList = deferred.await()
            withContext(Dispatchers.Main) {
                // The list is refilled in place on the main thread, so the sort functions and the
                // adapter keep working on the same list object.
                installedAppList.clear()
                installedAppList.addAll(appList)
                // Every fresh load is ordered newest install first, whatever value sort holds.
                sortAppList()
                isFinishLoadingAppList = true
                dismissLoading()
            }
        }
    }

    fun showLoading() {
        val fragment = LoadingFragment.createFragment()
        val transaction = this.supportFragmentManager.beginTransaction()
        transaction.add(
            R.id.container,
            fragment
        )
        // Putting the fragment on the back stack lets dismissLoading and onPause remove it with
        // popBackStack.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun dismissLoading() {
        // The list was filled without telling the adapter, so the adapter is told to redraw it here.
        recyclerViewAdapter.notifyDataSetChanged()
        // Pops the most recent back-stack entry, which is the loading fragment added by
        // showLoading.
        supportFragmentManager.popBackStack()
    }

    fun sortAppList() {
        with(installedAppList) {
            if (size > 1) sortByDescending { it.firstInstalledDate }
        }
    }

    private fun openMyAppPlayStore() {
        try {
            // Tries an app that can view this URI first and falls back to the in-app web view when
            // no activity can handle it.
            val uri = Uri.parse(getString(R.string.dogfooder_store_url))
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (exception: ActivityNotFoundException) {
            startActivity(WebViewActivity.createIntent(this, getString(R.string.dogfooder_store_url)))
        }
    }

    private fun share() {
        // The shared text is the store base URL followed by this app's own package name.
        val packageStoreURL = getString(R.string.package_store_base_url) + packageName
        val title = getString(R.string.app_name)
        ShareCompat.IntentBuilder.from(this)
            .setChooserTitle(R.string.app_name)
            .setSubject(title)
            .setText(packageStoreURL)
            .setType("text/plain")
            .startChooser()
    }

    /**
     * Initialised at construction, before onCreate, so setupRecyclerView can attach it even though
     * it is declared further down.
     */
    private val onItemClickListener = object : RecyclerViewAdapter.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            val packageName =
                when (recyclerView.adapter!!) {
                    recyclerViewAdapter -> {
                        installedAppList[position].appPackageName
                    }
                    else -> incrementalSearchInstalledAppList[position].appPackageName
                }
            openMyAppPlayStore(packageName)
        }

        private fun openMyAppPlayStore(packageName: String) {
            try {
                // Tries the market scheme first and falls back to the web URL when no app can
                // handle it.
                val valueDetailsInServiceURL = "market://details?id=$packageName"
                val uri = Uri.parse(valueDetailsInServiceURL)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            } catch (exception: ActivityNotFoundException) {
                val valueDetailsInServiceURL = "https://play.google.com/store/apps/details?id=$packageName"
                val uri = Uri.parse(valueDetailsInServiceURL)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
    }

    private lateinit var adView: AdView
    private var initialLayoutComplete = false

    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        // The parent's width is 0 until it has been laid out, in which case the full screen width
        // is used instead.
        var adWidthPixels = findViewById<RelativeLayout>(R.id.adview_parent).width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Converts pixels to dp, for example 1080 px at density 2.625 gives 411 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun initAdmob() {
        MobileAds.initialize(this) {}
        val testDeviceId: List<String> = listOf(getString(R.string.test_device_id), getString(R.string.test_device_id2))
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceId).build()
        MobileAds.setRequestConfiguration(configuration)

        adView = AdView(this)
        findViewById<RelativeLayout>(R.id.adview_parent).addView(adView)
        // This listener runs on every layout pass; the flag makes the banner load only once, after
        // the parent has a measured width.
        findViewById<RelativeLayout>(R.id.adview_parent).viewTreeObserver.addOnGlobalLayoutListener {
            if (!initialLayoutComplete) {
                initialLayoutComplete = true
                loadBanner()
            }
        }
    }

    private fun loadBanner() {
        val adUnitId = getString(R.string.adaptive_banner_id)
        // The unit id and size are set before loadAd, and getAdSize needs the layout to have
        // finished.
        adView.adUnitId = adUnitId
        adView.adSize = getAdSize()
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

    }
}
