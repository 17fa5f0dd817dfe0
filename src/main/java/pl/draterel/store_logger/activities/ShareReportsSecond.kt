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

class ShareReportsSecond(val activity: ReportActivity, completion: oq?) : xz1(2, completion), ye0 {
    var label: Int = 0

    override fun q(value: Any?, completion: oq?): oq {
        return ShareReportsSecond(activity, completion)
    }

    /**
     * A null or wrongly typed argument fails the cast and throws before any work starts.
     */
    override fun k(p1: Any?, p2: Any?): Any? {
        return invokeTyped(p1 as lr, p2 as oq)
    }

    fun invokeTyped(lr1: lr?, oq1: oq?): Any? {
        return (q(lr1, oq1) as ShareReportsSecond).v(v72.a)
    }

    override fun v(result: Any?): Any {
        dm0.e()
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        ci1.b(result)
        val reportFile = activity.getReportFile()
        val csvReportFile = activity.getCsvReportFile()
        // With both files null, no chooser opens, as in ShareReportsFirst.
        if (csvReportFile == null && reportFile == null) return v72.a
        val listUri = ArrayList<Uri>()

        // The CSV comes first for receivers that read EXTRA_STREAM in order, and when only the
        // report file is present the list has one entry.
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

        val intent = Intent()
        intent.setAction(Intent.ACTION_SEND_MULTIPLE)
        intent.setType("*/*")
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listUri)
        return kf.b(mr.b(), null, null, ShowShareChooser(activity, intent, null), 3, null)
    }
}
