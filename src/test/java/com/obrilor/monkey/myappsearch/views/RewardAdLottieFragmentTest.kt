/*
 * Hosts RewardAdLottieFragment alone in a plain AppCompatActivity and adds it on the back stack.
 * The test then pumps the main looper until the fragment has removed itself. It checks that the
 * animation view was visible, reached its end, and held one of four solid compositions.
 */
package com.obrilor.monkey.myappsearch.views

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.obrilor.monkey.myappsearch.R
import com.obrilor.monkey.myappsearch.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RewardAdLottieFragmentTest {
    @Test
    fun playsOneOfTheFourAnimationsThenLeavesTheBackStack() {
        val manager = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().supportFragmentManager
        manager.beginTransaction().add(android.R.id.content, RewardAdLottieFragment.createFragment())
            .addToBackStack(null).commit()
        // Runs the add at once, so the back stack entry and the fragment's view exist for the
        // checks.
        manager.executePendingTransactions()
        assertEquals(1, manager.backStackEntryCount)
        val star = manager.fragments.single().requireView().findViewById<LottieAnimationView>(R.id.star_icon)
        assertEquals(View.VISIBLE, star.visibility)
        // The fragment pops itself after playing; waitUntil fails after about 1000 rounds.
        waitUntil { manager.backStackEntryCount == 0 }
        // It played to its last frame before it left.
        assertTrue(star.progress > 0.9f)
        // Each of the four placeholders is one solid layer of its own colour.
        val colours = listOf("FFE53935", "FF1E88E5", "FF8E24AA", "FF43A047")
        // Any of the four passes, since the test does not fix which one the fragment picks; the
        // check reads the composition's string form.
        assertTrue(colours.any { "100x100 $it" in star.composition.toString() })
    }
}
