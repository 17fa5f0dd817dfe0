/*
 * Collects the activity's CSV and report files as content URIs and, when at least one exists,
 * builds an ACTION_SEND_MULTIPLE intent that it passes to SendReportEmail through kf.b. Each run
 * uses a fresh instance: k casts its arguments and calls invokeTyped, which copies the instance
 * through q and runs v once with v72.a. v returns v72.a whether or not anything was sent.
 */
package pl.draterel.store_logger.activities

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.util.ArrayList
import unnamed.ci1
import unnamed.dm0
import unnamed.kf
import unnamed.lr
import unnamed.mr
import unnamed.oq
import unnamed.v72
import unnamed.xz1
import unnamed.ye0

class ShareReportsFirst(val activity: ReportActivity, completion: oq?) : xz1(2, completion), ye0 {
    var label: Int = 0

    override fun q(value: Any?, completion: oq?): oq {
        return ShareReportsFirst(activity, completion)
    }

    override fun k(p1: Any?, p2: Any?): Any? {
        return invokeTyped(p1 as lr, p2 as oq)
    }

    fun invokeTyped(lr1: lr?, oq1: oq?): Any? {
        return (q(lr1, oq1) as ShareReportsFirst).v(v72.a)
    }

    override fun v(result: Any?): Any {
        dm0.e()
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        ci1.b(result)
        val reportFile = activity.getReportFile()
        val csvReportFile = activity.getCsvReportFile()
        // If only one file exists, the list holds a single URI, and if neither exists, nothing is
        // built or launched.
        if (csvReportFile != null || reportFile != null) {
            val listUri = ArrayList<Uri>()

            // The CSV URI is added first, so EXTRA_STREAM lists it ahead of the report file when
            // both exist. getUriForFile throws IllegalArgumentException if a file lies outside the
            // paths configured for this authority.
            if (csvReportFile != null) {
                listUri.add(
                    FileProvider.getUriForFile(
                        activity.applicationContext,
                        "pl.draterel.transloggerb.provider",
                        csvReportFile
                    )
                )
            }

            if (reportFile != null) {
                listUri.add(
                    FileProvider.getUriForFile(
                        activity.applicationContext,
                        "pl.draterel.transloggerb.provider",
                        reportFile
                    )
                )
            }

            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            // The message/rfc822 type limits the handlers to apps that accept e-mail messages.
            intent.setType("message/rfc822")
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listUri)

            // hand the e-mail intent over to the main dispatcher
            kf.b(mr.b(), null, null, SendReportEmail(activity, intent, null), 3, null)
        }
        return v72.a
    }
}
