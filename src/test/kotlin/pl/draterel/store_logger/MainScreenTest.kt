package pl.draterel.store_logger

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pl.draterel.store_logger.activities.MainActivity
import pl.draterel.store_logger.adapters.DataRecyclerViewAdapter

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun opensThroughHiltWithDrawerListAndButtons() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        assertNotNull(activity.settingManager)
        assertNotNull(activity.dataDBHelper)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        assertTrue(menu.findItem(R.id.nav_start).isVisible)
        assertFalse(menu.findItem(R.id.nav_stop).isVisible)
        assertTrue(activity.findViewById<RecyclerView>(R.id.recyclerView).adapter is DataRecyclerViewAdapter)
        // Not configured yet: the setup prompt stands in for the list.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonNearbyDevices).visibility)
        drawer.openDrawer(android.view.Gravity.START, false)
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START))
    }
}
