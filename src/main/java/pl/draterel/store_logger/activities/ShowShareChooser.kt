/*
 * Shows the system chooser for the intent it is given, such as the one ShareReportsSecond builds,
 * titled with the R.string.save text. q makes a fresh copy holding the same activity and intent,
 * and v starts it once and returns v72.a.
 */
package pl.draterel.store_logger.activities

import android.content.Intent
import unnamed.R
import unnamed.ci1
import unnamed.dm0
import unnamed.lr
import unnamed.oq
import unnamed.v72
import unnamed.xz1
import unnamed.ye0

class ShowShareChooser(
    val activity: ReportActivity,
    val intent: Intent,
    completion: oq?
) : xz1(2, completion), ye0 {
    var label: Int = 0

    override fun q(value: Any?, completion: oq?): oq {
        return ShowShareChooser(activity, intent, completion)
    }

    override fun k(p1: Any?, p2: Any?): Any? {
        return invokeTyped(p1 as lr, p2 as oq)
    }

    fun invokeTyped(lr1: lr?, oq1: oq?): Any? {
        return (q(lr1, oq1) as ShowShareChooser).v(v72.a)
    }

    override fun v(result: Any?): Any {
        dm0.e()
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        ci1.b(result)
        // createChooser wraps the intent, so the user picks a target each time instead of a
        // default app being used.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.save)))
        return v72.a
    }
}
