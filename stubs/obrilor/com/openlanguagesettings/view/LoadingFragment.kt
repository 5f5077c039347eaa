// Stand-in for LoadingFragment of the maker's own library (not served here): a plain progress
// indicator that fills its container.
package obrilor.com.openlanguagesettings.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment

class LoadingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(inflater.context)

    companion object {
        fun createFragment(): Fragment = LoadingFragment()
    }
}
