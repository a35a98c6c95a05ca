package pl.com.minolio.kbcair

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages appear in the order they were added. Titles serve as lookup keys: getFragment returns the
 * first fragment with an equal title, or null if none matches.
 */
class SensorPageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val fragments = arrayListOf<SensorsFragment>()

    override fun getItem(position: Int): Fragment = fragments[position]
    override fun getCount(): Int = fragments.size
    override fun getPageTitle(position: Int): CharSequence? = fragments[position].title
    fun addFragment(f: SensorsFragment) { fragments.add(f) }

    // After the activity is recreated the pager shows the fragments that the FragmentManager
    // restored; they take the places and titles of the ones added here.
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        (super.instantiateItem(container, position) as SensorsFragment).apply {
            title = fragments[position].title
            fragments[position] = this
        }

    fun getFragment(title: String): SensorsFragment? {
        for (f in fragments) if (f.title == title) return f
        return null
    }
}
