package com.obrilor.monkey.myappsearch

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.Menu
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.obrilor.monkey.myappsearch.views.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.time.Duration

/** Installs an app whose base APK has the given size and that was first installed at noon that day. */
fun installApp(packageName: String, label: String, mebibytes: Long, installed: String, flags: Int = 0) {
    val apk = File.createTempFile(packageName, ".apk").apply { deleteOnExit() }
    RandomAccessFile(apk, "rw").use { it.setLength(mebibytes * 1024 * 1024) }
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().also {
        it.packageName = packageName
        it.firstInstallTime = SimpleDateFormat("yyyy/MM/dd HH:mm").parse("$installed 12:00")!!.time
        it.applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            sourceDir = apk.path
            this.flags = flags
        }
    })
}

/** Runs the main looper, where Dispatchers.Main lands, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Starts the activity that the manifest's launcher intent resolves to. */
fun startFromLauncher(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val name = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(name) as Class<MainActivity>, launcher).setup().get()
}

/** The rows that the list shows, each as "name | size | installed date". */
fun shownRows(activity: MainActivity): List<String> {
    val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMainActivity)
    return (0 until list.adapter!!.itemCount).map { position ->
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        listOf(R.id.appName, R.id.appDataSize, R.id.firstInstalledDate)
            .joinToString(" | ") { row.findViewById<TextView>(it).text }
    }
}

/** The search box in the toolbar, once the menu is prepared. */
fun searchView(activity: MainActivity): SearchView {
    shadowOf(Looper.getMainLooper()).idle()
    val toolbar = activity.findViewById<Toolbar>(R.id.toolbar_activity_main)
    return toolbar.menu.findItem(R.id.search_view).actionView as SearchView
}

/** The drawer's menu, whose items the user picks. */
fun drawerMenu(activity: MainActivity): Menu = activity.findViewById<NavigationView>(R.id.main_drawer_navigation).menu
