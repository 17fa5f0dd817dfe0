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
