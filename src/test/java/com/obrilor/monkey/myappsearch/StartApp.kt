package com.obrilor.monkey.myappsearch

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test (the normal run leaves it out): `mvn -q test -Dtest=StartApp` starts the app under
 * Robolectric, its host here, from the manifest's launcher, with the apps of -Dapps installed
 * (label:MiB:yyyy/MM/dd, comma-separated), and prints its title and list. -Ddrawer=<item id> then
 * picks a drawer item and -Dsearch=<text> types in the search box.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        System.getProperty("apps", "Alpha:3:2021/03/04,beta:1:2022/05/06,Gamma:0:2020/07/08").split(",").forEach {
            val (label, mebibytes, installed) = it.split(":")
            installApp("com.example.${label.lowercase()}", label, mebibytes.toLong(), installed)
        }
        val activity = startFromLauncher()
        waitUntil { activity.isFinishLoadingAppList }
        System.getProperty("drawer")?.let {
            drawerMenu(activity).performIdentifierAction(activity.resources.getIdentifier(it, "id", activity.packageName), 0)
        }
        System.getProperty("search")?.let { searchView(activity).setQuery(it, false) }
        println("title: ${activity.supportActionBar!!.title}")
        shownRows(activity).forEach(::println)
        println("started: ${shadowOf(activity).nextStartedActivity?.toUri(0)}")
    }
}
