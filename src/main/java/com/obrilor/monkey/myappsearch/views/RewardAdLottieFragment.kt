/*
 * Plays one randomly chosen Lottie animation and then closes itself. onCreateView inflates the
 * layout and attaches an end listener to the star_icon view. onResume picks an animation and
 * starts it, so a new pick plays each time the fragment resumes. When the animation ends, the
 * listener pops the fragment manager's back stack, which removes this fragment only if it was
 * added in a back-stack transaction.
 */
package com.obrilor.monkey.myappsearch.views

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.obrilor.monkey.myappsearch.R

class RewardAdLottieFragment: Fragment() {
    private lateinit var views: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        views = inflater.inflate(R.layout.fragment_detail, container, false)
        initView()
        return views
    }

    override fun onResume() {
        super.onResume()
        showLottie()
    }

    private fun initView() {
        views.findViewById<LottieAnimationView>(R.id.star_icon).addAnimatorListener(object : Animator.AnimatorListener{
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) { fragmentManager?.popBackStack() }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}

        })
    }

    private fun showLottie() {
        val list = listOf(R.raw.color_heart, R.raw.like, R.raw.love_it, R.raw.well_done)
        // shuffled().take(1)[0] picks one of the four raw resources at random; the list is never
        // empty, so index 0 always exists.
        val lottie = list.shuffled().take(1)[0]
        views.findViewById<LottieAnimationView>(R.id.star_icon).setAnimation(lottie)
        views.findViewById<LottieAnimationView>(R.id.star_icon).visibility = View.VISIBLE
        views.findViewById<LottieAnimationView>(R.id.star_icon).playAnimation()
    }

    companion object {
        fun createFragment(): Fragment {
            return RewardAdLottieFragment()
        }
    }
}
