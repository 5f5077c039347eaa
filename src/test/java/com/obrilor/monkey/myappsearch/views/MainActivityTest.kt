package com.obrilor.monkey.myappsearch.views

import android.content.pm.ApplicationInfo
import com.obrilor.monkey.myappsearch.installApp
import com.obrilor.monkey.myappsearch.shownRows
import com.obrilor.monkey.myappsearch.startFromLauncher
import com.obrilor.monkey.myappsearch.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(): MainActivity {
        installApp("com.example.alpha", "Alpha", 3, "2021/03/04")
        installApp("com.example.beta", "beta", 1, "2022/05/06")
        installApp("com.example.system", "System", 0, "2023/01/01", ApplicationInfo.FLAG_SYSTEM)
        return startFromLauncher().also { activity -> waitUntil { activity.isFinishLoadingAppList } }
    }

    @Test
    fun launchListsUserAppsNewestFirst() {
        val activity = launch()
        val rows = shownRows(activity)
        // The app itself is a user app too; Robolectric gives it no install time, so it comes last.
        assertEquals(listOf("beta | 1MB | Installed: 2022/05/06", "Alpha | 3MB | Installed: 2021/03/04"), rows.take(2))
        assertFalse(rows.any { it.startsWith("System") })
        assertEquals("Newest install", activity.supportActionBar!!.title)
    }
}
