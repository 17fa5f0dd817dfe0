package pl.draterel.store_logger

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Every TextView (buttons included) under [root]. */
fun textViews(root: View): List<TextView> = when (root) {
    is TextView -> listOf(root)
    is ViewGroup -> (0 until root.childCount).flatMap { textViews(root.getChildAt(it)) }
    else -> emptyList()
}

/** Clicks the shown view whose text is [text], as a person would. */
fun Activity.clickText(text: String) {
    textViews(window.decorView).first { it.text.toString() == text && it.isShown }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [condition] holds, while background work finishes; fails after 10 s. */
fun waitFor(state: () -> Any? = { null }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (true) {
        idleMain()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in time: " + state())
        Thread.sleep(20)
    }
}
