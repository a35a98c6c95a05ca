package pl.com.minolio.kbcair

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

    fun getFragment(title: String): SensorsFragment? {
        for (f in fragments) if (f.title == title) return f
        return null
    }
}
