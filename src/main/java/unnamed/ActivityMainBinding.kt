/*
 * Wraps the inflated main screen in typed fields so callers reach its views without repeated
 * lookups. inflate builds the drawer layout and hands the view found by R.id.content_main to
 * ContentMainBinding, which then finds the content's own views inside that subtree.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import pl.draterel.store_logger.R

/** View binding of activity_main.xml: the drawer, its navigation view and the content. */
class ActivityMainBinding private constructor(
    val root: DrawerLayout,
    val drawerLayout: DrawerLayout,
    val navView: NavigationView,
    val content: ContentMainBinding,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // Inflated with no parent, so the caller attaches root itself, for example with
            // setContentView. The cast requires the layout's top view to be a DrawerLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout
            // root and drawerLayout receive the same object, because the drawer is the layout's
            // top view.
            return ActivityMainBinding(
                root, root, root.findViewById(R.id.nav_view),
                ContentMainBinding(root.findViewById(R.id.content_main)),
            )
        }
    }
}

/** View binding of content_main.xml, the main screen's content. */
class ContentMainBinding(val root: View) {
    /**
     * Each lookup runs once, when the binding is built, so these views must already exist under
     * the content view.
     */
    val textViewInfo: TextView = root.findViewById(R.id.textViewInfo)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val emptyLayout: View = root.findViewById(R.id.emptyLayout)
    val textViewEmpty: TextView = root.findViewById(R.id.textViewEmpty)
    val buttonStart: View = root.findViewById(R.id.buttonStart)
    val buttonStop: View = root.findViewById(R.id.buttonStop)
    val buttonNearbyDevices: View = root.findViewById(R.id.buttonNearbyDevices)
    val buttonSearch: View = root.findViewById(R.id.buttonSearch)
    val buttonSearchAndAdd: View = root.findViewById(R.id.buttonSearchAndAdd)
}
