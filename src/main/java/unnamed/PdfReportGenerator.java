/*
 * Renders a sensor report as an A4 PDF with Android's PdfDocument and saves it in a temp folder
 * under the given directory. generateReport drives everything. It opens the first page and draws a
 * header of trip and sensor details. It then draws summary blocks for up to three temperature
 * lists, humidity and pressure, followed by a time-ordered data table, and writes the document
 * out. Every text goes through drawTextWithDefaults into drawText, which lays it out with
 * StaticLayout using one of the shared paint fields; vertical placement is a base y plus a row
 * index times 18 points, and startNewPage moves both to a fresh page through holder objects shared
 * with the caller.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import pl.draterel.store_logger.R;

public final class PdfReportGenerator {
    /**
     * A4 size in PostScript points. startPage uses these sizes for every page, and generateReport
     * derives the right end of rules (595 − 20 = 575) and the lowest allowed row (842 − 50 = 792)
     * from them.
     */
    public final int pageWidth = 595;
    public final int pageHeight = 842;

    /**
     * The paints are fields shared by every draw call; drawText may enlarge a paint temporarily
     * but always sets its size back before returning, so later calls see the sizes set in the
     * constructor.
     */
    public final TextPaint smallPaint = new TextPaint();

    public final TextPaint smallBoldPaint = new TextPaint();

    public final TextPaint normalPaint = new TextPaint();

    public final TextPaint boldPaint = new TextPaint();

    public final Paint linePaint = new Paint();

    /**
     * Body text is 13 pt, plain for values and bold for labels; footer text is 8 pt; rules use a
     * 2-point opaque black stroke.
     */
    public PdfReportGenerator() {
        this.normalPaint.setTextSize(13.0f);
        this.boldPaint.setTextSize(13.0f);
        this.boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.smallPaint.setTextSize(8.0f);
        this.smallBoldPaint.setTextSize(8.0f);
        this.smallBoldPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.linePaint.setStrokeWidth(2.0f);
        this.linePaint.setARGB(255, 0, 0, 0);
    }

    // Each set bit in "defaults" replaces the matching argument with its default value.
    public static Size drawTextWithDefaults(PdfReportGenerator generator, Canvas canvas, CharSequence charSequence, TextPaint textPaint, int width, float x, float y, int start, int end, Layout.Alignment alignment, TextDirectionHeuristic textDirection, float spacingMultiplier, float spacingAdd, float heightRow, boolean debug, int defaults, Object marker) {
        // Bits 1, 2, 8 and 16 are never tested, so canvas, text, paint, x and y are always used as
        // passed. Every call in this file passes 8164 = 4 + 32 + 64 + 128 + 256 + 512 + 1024 +
        // 2048 + 4096, which sets every tested bit: the text is measured for width, laid out
        // whole, left-aligned LTR with plain spacing, not centred in a row and not outlined. The
        // footer passes 8160, which keeps width as passed, but that width is 0 and so is measured
        // as well.
        int width2 = (defaults & 4) != 0 ? 0 : width;
        int start2 = (defaults & 32) != 0 ? 0 : start;
        // The default end is the full length, so the text from start to its end is laid out;
        // charSequence must be non-null because its length is read here.
        int end2 = (defaults & 64) != 0 ? charSequence.length() : end;
        Layout.Alignment alignment2 = (defaults & 128) != 0 ? Layout.Alignment.ALIGN_NORMAL : alignment;
        TextDirectionHeuristic direction = (defaults & 256) != 0 ? TextDirectionHeuristics.LTR : textDirection;
        float spacingMultiplier2 = (defaults & 512) != 0 ? 1.0f : spacingMultiplier;
        float spacingAdd2 = (defaults & 1024) != 0 ? 0.0f : spacingAdd;
        float heightRow2 = (defaults & 2048) != 0 ? 0.0f : heightRow;
        boolean debug2 = (defaults & 4096) != 0 ? false : debug;
        return generator.drawText(canvas, charSequence, textPaint, width2, x, y, start2, end2, alignment2, direction, spacingMultiplier2, spacingAdd2, heightRow2, debug2);
    }

    /**
     * The holders are mutable objects, so the new page, the page number and the row cursor reach
     * the caller's loop; the caller must pass the same holders it keeps drawing with, or it would
     * keep using the finished page.
     */
    public static final void startNewPage(PdfReportGenerator generator, PdfDocument document, PageHolder page, RowCounter pageNumber, Context context, YCursor y, RowCounter yIndex) {
        // PdfDocument allows only one open page, so the current page has to be finished before
        // startPage is called for the next one.
        generator.finishPage(document, (PdfDocument.Page) page.value);
        // The shared counter is pre-incremented, so page 1 is followed by page 2 and the footer
        // shows the new number.
        PdfDocument.Page newPage = generator.startPage(document, ++pageNumber.value);
        page.value = newPage;
        Canvas canvas = newPage.getCanvas();
        generator.drawFooter(context, canvas, ((PdfDocument.Page) page.value).getInfo().getPageNumber());
        // Resetting to base 34 and row 0 puts the next row at the top of the new page; no table
        // header is redrawn here.
        y.value = 34.0f;
        yIndex.value = 0;
    }

    public static File generateReportWithDefaults(PdfReportGenerator pdfReportGenerator, Context context, ReportDatabase dataDBHelper, File filesDir, Track track, Report report, String reportName, int start, int end, LocationInfo locInfFromStart, LocationInfo locInfFromEnd, boolean avaible, List temperatureData, List temperatureExt1Data, List temperatureExt2Data, List humidityData, List pressureData, boolean shortFileName, int defaults, Object marker) {
        // Only bit 65536 is tested; when it is set, the file name carries the start and end
        // timestamps.
        boolean shortFileName2 = (defaults & 65536) != 0 ? false : shortFileName;
        return pdfReportGenerator.generateReport(context, dataDBHelper, filesDir, track, report, reportName, start, end, locInfFromStart, locInfFromEnd, avaible, temperatureData, temperatureExt1Data, temperatureExt2Data, humidityData, pressureData, shortFileName2);
    }

    public final void drawFooter(Context context, Canvas canvas, int pageNumber) {
        // The footer sits 12 points from the left edge; its top is at page height − 12 − text
        // size, which for 842 and the 8-pt paint is 822. The app name from resources is followed
        // by a fixed site text.
        drawTextWithDefaults(this, canvas, context.getString(R.string.app_name) + " www.reports.example", this.smallPaint, 0, 12.0f, (canvas.getHeight() - 12.0f) - this.smallPaint.getTextSize(), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8160, null);
        // Page numbers start at 1 in generateReport, so every page gets a number; only zero or
        // negative numbers are left out.
        if (pageNumber > 0) {
            float tw = this.smallPaint.measureText(String.valueOf(pageNumber));
            // canvas.getWidth() / 2 is integer division, so 595 gives 297; half the measured width
            // is then subtracted, and a number measuring 10 points starts at x 292.
            drawTextWithDefaults(this, canvas, String.valueOf(pageNumber), this.smallPaint, 0, (canvas.getWidth() / 2) - (tw / 2.0f), (canvas.getHeight() - 12.0f) - this.smallPaint.getTextSize(), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8160, null);
        }
    }

    public final void finishPage(PdfDocument document, PdfDocument.Page page) {
        // After this call the page's canvas must not be drawn on; generateReport finishes a page
        // only right before starting another or before writing the file.
        document.finishPage(page);
    }

    public final PdfDocument.Page startPage(PdfDocument document, int pageNumber) {
        // The number given here becomes the page's own number, which drawFooter later reads back
        // through getInfo().
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(this.pageWidth, this.pageHeight, pageNumber).create());
        return page;
    }

    /**
     * Lays out the characters from start to end in a StaticLayout of the given width and draws it
     * with its top-left corner at x, y for LTR text, or mirrored from the right edge otherwise. It
     * returns the layout's width and height.
     */
    public final Size drawText(Canvas canvas, CharSequence charSequence, TextPaint textPaint, int width, float x, float y, int start, int end, Layout.Alignment alignment, TextDirectionHeuristic textDirection, float spacingMultiplier, float spacingAdd, float heightRow, boolean debug) {
        int width2;
        // The original size is kept so that the shared paint can be set back after an enlarged
        // layout.
        float textOriginalSize = textPaint.getTextSize();
        boolean scaled = false;
        float scaleFactor = 1.0f;
        // Very small text is laid out enlarged and drawn on a scaled-down canvas.
        if (textPaint.getTextSize() < 7.0f && textDirection == TextDirectionHeuristics.LTR) {
            scaled = true;
            // With the 8 and 13 point paints used in this file the branch is not entered. For a
            // 5-pt paint the layout would use a 5000-pt size on a canvas scaled by 0.001, giving
            // glyphs of 5 points on the page.
            scaleFactor = 1000.0f;
            // This save is paired with the canvas.restore() at the end, so the translate and scale
            // affect only this call.
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(0.001f, 0.001f);
            textPaint.setTextSize(1000.0f * textOriginalSize);
        }
        if (width == 0) {
            // Width 0 means fit the text. The cast truncates, and adding 2 keeps the box at least
            // as wide as the text so StaticLayout does not break it onto a second line; for
            // example, a measured 57.6 gives 57 + 2 = 59.
            width2 = (int) textPaint.measureText(charSequence.toString()) + 2;
        } else {
            width2 = width;
        }
        // setLineSpacing takes the added amount first and the multiplier second. The width is
        // multiplied by the scale factor so that in scaled mode the box matches the enlarged text.
        StaticLayout layoutBuild = StaticLayout.Builder.obtain(charSequence, start, end, textPaint, (int) (width2 * scaleFactor)).setAlignment(alignment).setTextDirection(textDirection).setLineSpacing(spacingAdd, spacingMultiplier).build();
        Size size = new Size(layoutBuild.getWidth(), layoutBuild.getHeight());
        float yPosition = y;
        if (heightRow != 0.0f) {
            // A non-zero heightRow centres the layout vertically in a row of that height; a layout
            // 15 points high in an 18-point row moves down (18 − 15) / 2 = 1.5, in float because
            // heightRow is a float.
            yPosition += (heightRow - size.getHeight()) / 2;
        }
        if (debug) {
            // The red box is filled before the text is drawn, so the text stays visible on top;
            // its corners are truncated to whole points.
            Paint debugPaint = new Paint();
            debugPaint.setARGB(255, 255, 0, 0);
            canvas.drawRect(new Rect((int) x, (int) yPosition, (int) (size.getWidth() + x), (int) (size.getHeight() + yPosition)), debugPaint);
        }
        if (textDirection == TextDirectionHeuristics.LTR) {
            // restoreToCount inside finally returns the canvas to its earlier state even if draw
            // throws, so the translate never leaks into later calls.
            int saveCount = canvas.save();
            canvas.translate(x, yPosition);
            try {
                layoutBuild.draw(canvas);
            } finally {
                canvas.restoreToCount(saveCount);
            }
        } else {
            // For non-LTR directions x counts from the right edge: on the 595-wide page with x 30
            // and a 100-wide layout, the box starts at 465.
            float rx = (canvas.getWidth() - x) - size.getWidth();
            int saveCount2 = canvas.save();
            canvas.translate(rx, yPosition);
            try {
                layoutBuild.draw(canvas);
            } finally {
                canvas.restoreToCount(saveCount2);
            }
        }
        if (scaled) {
            // Both restores are needed: the first undoes the scale, and the second returns the
            // shared paint to its original size for the next caller.
            canvas.restore();
            textPaint.setTextSize(textOriginalSize);
        }
        return size;
    }

    /**
     * Builds the PDF in filesDir/temp and returns that file. start and end are Unix seconds.
     * Returns null when the temp folder cannot be created or the report fails; the exception is
     * printed.
     */
    public final File generateReport(Context context, ReportDatabase dataDBHelper, File filesDir, Track track, Report report, String reportName, int start, int end, LocationInfo locInfFromStart, LocationInfo locInfFromEnd, boolean avaible, List temperatureData, List temperatureExt1Data, List temperatureExt2Data, List humidityData, List pressureData, boolean shortFileName) {
        String pdfTitle;
        // The first format is for dates shown in the report; the second replaces colons with
        // underscores for use in the file name.
        SimpleDateFormat dateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dateFormatFull2 = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault());
        if (shortFileName) {
            // The short name has no time range, so regenerating the same report writes to the same
            // file. A null track puts the literal text null in both track slots through Java
            // string concatenation.
            pdfTitle = "raport_" + (track != null ? track.car : null) + "_" + (track != null ? track.route : null) + "_" + report.name + "_" + report.getSensorNumber() + ".pdf";
        } else {
            // Seconds are converted to milliseconds with 1000L, so the product is a long; an int
            // product would overflow for any value above 2147483 seconds.
            pdfTitle = "raport_" + (track != null ? track.car : null) + "_" + (track != null ? track.route : null) + "_" + report.name + "_" + report.getSensorNumber() + "_" + dateFormatFull2.format(start * 1000L) + "-" + dateFormatFull2.format(end * 1000L) + ".pdf";
        }
        File path = new File(filesDir, "temp");
        // mkdir creates only the last folder, so filesDir itself must already exist; an existing
        // temp folder is reused.
        if (!path.exists() && !path.mkdir()) {
            return null;
        }
        // This is the same temp folder as path above, built from filesDir's string form.
        File fileName = new File(filesDir + "/temp/" + pdfTitle);
        try {
            // From here on, any exception, including a failed write, goes to the catch below, and
            // the method returns null.
            PdfDocument doc = new PdfDocument();
            // The page number starts at 1, the base y at 34 and the row index at 0. They live in
            // holders so that startNewPage can change them for this method.
            RowCounter pageNumber = new RowCounter();
            pageNumber.value = 1;
            YCursor y = new YCursor();
            y.value = 34.0f;
            RowCounter yIndex = new RowCounter();
            PageHolder page = new PageHolder();
            // The first page gets its footer before any content, and then a rule across x 20 to
            // 575 at y 20, just above the first row at 34.
            PdfDocument.Page firstPage = startPage(doc, pageNumber.value);
            page.value = firstPage;
            Canvas canvas = firstPage.getCanvas();
            drawFooter(context, canvas, ((PdfDocument.Page) page.value).getInfo().getPageNumber());
            ((PdfDocument.Page) page.value).getCanvas().drawLine(20.0f, 20.0f, this.pageWidth - 20.0f, 20.0f, this.linePaint);

            // Header labels
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.car_id), this.boldPaint, 0, 30.0f, y.value, 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            // Labels go at x 30 and values later at x 240, each row 18 points below the previous
            // one: car at 34, track at 52 and courier at 70.
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.track_id), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.courier), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            // This separate increment, followed by the plain index on the next call, has the same
            // effect as ++ on the other rows, so the sensor number is on row 3 (y 88).
            yIndex.value++;
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.sensor_number), this.boldPaint, 0, 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.sensor_name), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.beginning), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            // Each optional address row pushes every later row down by one. The value pass below
            // tests the same conditions in the same order, so labels and values share lines; a
            // change to one sequence must be made to the other.
            if (NullChecks.hasValue(locInfFromStart)) {
                // Colons are removed from the label text with a literal, case-sensitive replace.
                String addressStartLabel = StringsKt.replace(context.getString(R.string.address_start), ":", "", false);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), addressStartLabel, this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            }
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.end), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            if (NullChecks.hasValue(locInfFromEnd)) {
                String addressStopLabel = StringsKt.replace(context.getString(R.string.address_stop), ":", "", false);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), addressStopLabel, this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            }

            // Header values
            yIndex.value = 0;
            // Restarting the index at 0 makes the value pass walk the same rows as the labels.
            // Null track fields are drawn as empty strings so that drawText gets a non-null text.
            String carId = track != null ? track.car : null;
            if (carId == null) {
                carId = "";
            }
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), carId, this.normalPaint, 0, 240.0f, y.value, 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            String trackId = track != null ? track.route : null;
            if (trackId == null) {
                trackId = "";
            }
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), trackId, this.normalPaint, 0, 240.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            String courier = track != null ? track.courier : null;
            if (courier == null) {
                courier = "";
            }
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), courier, this.normalPaint, 0, 240.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            yIndex.value++;
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), String.valueOf(report.getSensorNumber()), this.normalPaint, 0, 240.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            String name = report.name;
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), name, this.normalPaint, 0, 240.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            // Times are formatted in the device's default time zone and locale.
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), dateFormatFull.format(new Date(start * 1000L)), this.normalPaint, 0, 240.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            if (NullChecks.hasValue(locInfFromStart)) {
                String startAddress = locInfFromStart != null ? locInfFromStart.getAddress() : null;
                if (startAddress == null) {
                    startAddress = "";
                }
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), startAddress, this.normalPaint, 0, 240.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            }
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), dateFormatFull.format(new Date(end * 1000L)), this.normalPaint, 0, 240.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            if (NullChecks.hasValue(locInfFromEnd)) {
                String endAddress = locInfFromEnd != null ? locInfFromEnd.getAddress() : null;
                if (endAddress == null) {
                    endAddress = "";
                }
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), endAddress, this.normalPaint, 0, 240.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            }
            ((PdfDocument.Page) page.value).getCanvas().drawLine(20.0f, ((yIndex.value + 2) * 18) + y.value, this.pageWidth - 20.0f, y.value + ((yIndex.value + 2) * 18), this.linePaint);
            y.value += (float) ((yIndex.value + 2) * 18);
            yIndex.value = 0;

            // Temperature summaries, one block per non-empty sensor
            int sensorIterator = 0;
            // sensorIterator counts every list, empty or not, so sensorIndex 0, 1 and 2 keep
            // mapping to alarm limits 1, 2 and 3 even when an earlier list is empty. sensorCount
            // counts only the blocks actually drawn, and it later decides page breaks and the
            // table layout.
            int sensorCount = 0;
            for (Object element : CollectionsKt.listOf(new List[]{temperatureData, temperatureExt1Data, temperatureExt2Data})) {
                int sensorIndex = sensorIterator++;
                List sensor = (List) element;
                if (!sensor.isEmpty()) {
                    sensorCount++;
                    // sensorLine is the row just above the block: the seven labels go to rows +1
                    // to +7, and the values are drawn against the same offsets from sensorLine.
                    int sensorLine = yIndex.value;
                    drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.limit_bottom_alarm), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.limit_top_alarm), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.total_time_temp_alarm), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.min_temp), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.max_temp), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.avg_temp), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.mkt_temp), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    double mkt = StatsCalculator.instance.calculateMkt(sensor);
                    Iterator it = sensor.iterator();
                    if (!it.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    // Stored values are in tenths, so a raw 235 is shown as 23.5 °C. The minimum
                    // and maximum are taken over the whole list.
                    float min = ((DataPoint) it.next()).value / 10.0f;
                    while (it.hasNext()) {
                        min = Math.min(min, ((DataPoint) it.next()).value / 10.0f);
                    }
                    Iterator it2 = sensor.iterator();
                    if (!it2.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    float max = ((DataPoint) it2.next()).value / 10.0f;
                    while (it2.hasNext()) {
                        max = Math.max(max, ((DataPoint) it2.next()).value / 10.0f);
                    }
                    Iterator it3 = sensor.iterator();
                    // The average is summed in double; raw values 200, 210 and 231 give (20.0 +
                    // 21.0 + 23.1) / 3 ≈ 21.37, which is printed as 21.4.
                    double sum = 0.0d;
                    while (it3.hasNext()) {
                        sum += ((DataPoint) it3.next()).value / 10.0d;
                    }
                    float avg = (float) (sum / sensor.size());
                    double MKT;
                    // A minimum of Float.MAX_VALUE makes the MKT row show the no-data text
                    // together with the minimum.
                    if (min == Float.MAX_VALUE) {
                        MKT = Double.MAX_VALUE;
                    } else {
                        MKT = mkt;
                    }
                    int row = sensorLine;
                    // Each branch fills rows +1 to +3 with the low limit, the high limit and the
                    // time outside those limits as formatted by secToMinuteClock, and sets row to
                    // sensorLine + 3. Minimum, maximum, average and MKT then follow on rows +4 to
                    // +7.
                    if (sensorIndex == 0) {
                        String tempText1 = String.format(Locale.getDefault(), "%.1f°C", report.alarmTemperatureLow1);
                        drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), tempText1, this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 1) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                        String tempText2 = String.format(Locale.getDefault(), "%.1f°C", report.alarmTemperatureHigh1);
                        drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), tempText2, this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 2) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                        String tempText3 = Utils.secToMinuteClock(StatsCalculator.instance.timeOutOfRange(sensor, report.alarmTemperatureLow1, report.alarmTemperatureHigh1));
                        row = sensorLine + 3;
                        drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), tempText3, this.normalPaint, 0, 240.0f, y.value + (row * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    } else if (sensorIndex == 1) {
                        String tempText12 = String.format(Locale.getDefault(), "%.1f°C", report.alarmTemperatureLow2);
                        drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), tempText12, this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 1) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                        String tempText22 = String.format(Locale.getDefault(), "%.1f°C", report.alarmTemperatureHigh2);
                        drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), tempText22, this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 2) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                        String tempText32 = Utils.secToMinuteClock(StatsCalculator.instance.timeOutOfRange(sensor, report.alarmTemperatureLow2, report.alarmTemperatureHigh2));
                        row = sensorLine + 3;
                        drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), tempText32, this.normalPaint, 0, 240.0f, y.value + (row * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    } else if (sensorIndex == 2) {
                        String tempText13 = String.format(Locale.getDefault(), "%.1f°C", report.alarmTemperatureLow3);
                        drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), tempText13, this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 1) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                        String tempText23 = String.format(Locale.getDefault(), "%.1f°C", report.alarmTemperatureHigh3);
                        drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), tempText23, this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 2) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                        String tempText33 = Utils.secToMinuteClock(StatsCalculator.instance.timeOutOfRange(sensor, report.alarmTemperatureLow3, report.alarmTemperatureHigh3));
                        row = sensorLine + 3;
                        drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), tempText33, this.normalPaint, 0, 240.0f, y.value + (row * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    }
                    // Float.MAX_VALUE prints the no-data text. Otherwise the value is printed with
                    // one decimal in the default locale, which may use a decimal comma.
                    String minText = min == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f°C", min);
                    drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), minText, this.normalPaint, 0, 240.0f, y.value + ((row + 1) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    String maxText = max == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f°C", max);
                    drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), maxText, this.normalPaint, 0, 240.0f, y.value + ((row + 2) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    String avgText = avg == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f°C", avg);
                    drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), avgText, this.normalPaint, 0, 240.0f, y.value + ((row + 3) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    String mktText = MKT == Double.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f°C", MKT);
                    row += 4;
                    drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), mktText, this.normalPaint, 0, 240.0f, y.value + (row * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    // After the seven label increments, this extra step leaves one blank row, so
                    // the next block starts 8 rows below the previous one.
                    yIndex.value++;
                }
            }

            // Humidity summary
            if (avaible) {
                // The humidity block is drawn only when avaible is true. Minimum, maximum and
                // average come from the database for this report name, device and time range,
                // while the time outside the limits is computed from humidityData.
                int sensorLine = yIndex.value;
                sensorCount++;
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.limit_bottom_alarm_hum), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.limit_top_alarm_hum), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.total_time_temp_alarm_hum), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.min_hum), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.max_hum), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.avg_hum), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                // 3 is the humidity data type
                float minHumidity = dataDBHelper.getMinValue(reportName, report.deviceId, 3, start, end);
                float maxHumidity = dataDBHelper.getMaxValue(reportName, report.deviceId, 3, start, end);
                float avgHumidity = dataDBHelper.getAverageValue(reportName, report.deviceId, 3, start, end);
                float shownAvgHumidity;
                // A minimum of Float.MAX_VALUE hides the average as well, so both rows show the
                // no-data text.
                if (minHumidity == Float.MAX_VALUE) {
                    shownAvgHumidity = Float.MAX_VALUE;
                } else {
                    shownAvgHumidity = avgHumidity;
                }
                // %.1f%% prints one decimal followed by a literal percent sign, for example 45.0%.
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), String.format(Locale.getDefault(), "%.1f%%", report.alarmHumidityLow), this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 1) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), String.format(Locale.getDefault(), "%.1f%%", report.alarmHumidityHigh), this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 2) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                String humidityText = Utils.secToMinuteClock(StatsCalculator.instance.timeOutOfRange(humidityData, report.alarmHumidityLow, report.alarmHumidityHigh));
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), humidityText, this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 3) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), minHumidity == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f%%", minHumidity), this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 4) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), maxHumidity == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f%%", maxHumidity), this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 5) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), shownAvgHumidity == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f%%", shownAvgHumidity), this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 6) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                // Six label rows plus these two make an 8-row block, the same height as a
                // temperature block.
                yIndex.value += 2;
            }
            if (sensorCount >= 4) {
                // At this point at most four blocks can exist, so the condition holds only when
                // all three temperature lists and humidity were drawn; the pressure block then
                // starts on a fresh page at the top row.
                startNewPage(this, doc, page, pageNumber, context, y, yIndex);
            }

            // Pressure summary
            if (!pressureData.isEmpty()) {
                // Counting pressure lets sensorCount reach 5 when every source has data, which
                // switches the table to the split layout below.
                sensorCount++;
                int sensorLine = yIndex.value;
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.limit_bottom_alarm_pressure), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.limit_top_alarm_pressure), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.total_time_temp_alarm_pressure), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.min_pressure), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.max_pressure), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.avg_pressure), this.boldPaint, 0, 30.0f, y.value + (++yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                Iterator it7 = pressureData.iterator();
                if (!it7.hasNext()) {
                    throw new NoSuchElementException();
                }
                // Pressure values are stored in tenths, like temperature, and are printed with an
                // hPa suffix.
                float minPressure = ((DataPoint) it7.next()).value / 10.0f;
                while (it7.hasNext()) {
                    minPressure = Math.min(minPressure, ((DataPoint) it7.next()).value / 10.0f);
                }
                Iterator it8 = pressureData.iterator();
                if (!it8.hasNext()) {
                    throw new NoSuchElementException();
                }
                float maxPressure = ((DataPoint) it8.next()).value / 10.0f;
                while (it8.hasNext()) {
                    maxPressure = Math.max(maxPressure, ((DataPoint) it8.next()).value / 10.0f);
                }
                Iterator it9 = pressureData.iterator();
                double pressureSum = 0.0d;
                while (it9.hasNext()) {
                    pressureSum += ((DataPoint) it9.next()).value / 10.0d;
                }
                float avgPressure = (float) (pressureSum / pressureData.size());
                String pressureText2 = String.format(Locale.getDefault(), "%.1f hPa", report.alarmPressureLow);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), pressureText2, this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 1) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                String pressureText22 = String.format(Locale.getDefault(), "%.1f hPa", report.alarmPressureHigh);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), pressureText22, this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 2) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                String pressureText3 = Utils.secToMinuteClock(StatsCalculator.instance.timeOutOfRange(pressureData, report.alarmPressureLow, report.alarmPressureHigh));
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), pressureText3, this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 3) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), minPressure == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f hPa", minPressure), this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 4) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), maxPressure == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f hPa", maxPressure), this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 5) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                String avgText2 = avgPressure == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f hPa", avgPressure);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), avgText2, this.normalPaint, 0, 240.0f, y.value + ((sensorLine + 6) * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                // One increment after the six labels leaves a single blank row below the block.
                yIndex.value++;
            }
            // When pressure is the fourth drawn block, the table starts on a new page; otherwise
            // it starts two rows below the last block.
            if (sensorCount == 4 && !pressureData.isEmpty()) {
                startNewPage(this, doc, page, pageNumber, context, y, yIndex);
            } else {
                yIndex.value += 2;
            }

            // Data table; with more than four sensors pressure gets its own table below
            List temp = sensorCount <= 4
                    ? CollectionsKt.listOf(new List[]{temperatureData, temperatureExt1Data, temperatureExt2Data, humidityData == null ? CollectionsKt.emptyList() : humidityData, pressureData})
                    : CollectionsKt.listOf(new List[]{temperatureData, temperatureExt1Data, temperatureExt2Data, humidityData == null ? CollectionsKt.emptyList() : humidityData});
            // The table puts Date at x 30 and sensor columns at 160, 272, 384 and 496, because j
            // starts at 130, gets +30 and steps by 112. With at most four blocks, pressure is a
            // column of this table; with five it is left out of temp and gets its own table later.
            // A null humidityData is replaced by an empty list, so it counts as an empty column.
            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.date), this.boldPaint, 0, 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
            int j = 130;
            for (Object element : temp) {
                List sensor2 = (List) element;
                if (!sensor2.isEmpty()) {
                    // The header text comes from the first point's inputType: 5, 6 or 1 give
                    // temperature, 3 gives humidity and 4 gives pressure. Any other type draws no
                    // header and does not move j.
                    DataPoint dp = (DataPoint) CollectionsKt.firstOrNull(sensor2);
                    Integer dataType = dp != null ? dp.inputType : null;
                    if ((dataType != null && dataType.intValue() == 5) || (dataType != null && dataType.intValue() == 6) || (dataType != null && dataType.intValue() == 1)) {
                        drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.temperature), this.boldPaint, 0, j + 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                        j += 112;
                    } else if (dataType != null && dataType.intValue() == 3) {
                        drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.humidity), this.boldPaint, 0, j + 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                        j += 112;
                    } else if (dataType != null && dataType.intValue() == 4) {
                        drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.pressure2), this.boldPaint, 0, j + 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                        j += 112;
                    }
                }
            }
            yIndex.value++;
            // Every source list is merged by time, whether or not it is in temp. Each entry's key
            // is a time in seconds, and its value list holds one Float per source; index i of that
            // list is matched to temp at index i.
            Map timeval = StatsCalculator.instance.mergeByTime(temperatureData, temperatureExt1Data, temperatureExt2Data, humidityData, pressureData);
            Iterator it11 = timeval.entrySet().iterator();
            while (it11.hasNext()) {
                Map.Entry entry = (Map.Entry) it11.next();
                int key = ((Number) entry.getKey()).intValue();
                List value = (List) entry.getValue();
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), dateFormatFull.format(key * 1000L), this.normalPaint, 0, 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                int col = 130;
                int dataIndex = 0;
                for (Object element : value) {
                    Float dataValue = (Float) element;
                    // Columns of empty sources are skipped without moving col, so the cells stay
                    // under headers that were drawn only for non-empty lists. When pressure is
                    // left out of temp, getOrNull returns null for its index and the pressure
                    // value is not printed in this table.
                    Collection column = (Collection) CollectionsKt.getOrNull(temp, dataIndex);
                    if (column != null && !column.isEmpty()) {
                        if (dataValue == null) {
                            // A null value in a column that is present prints a dash, so the rest
                            // of the row stays aligned.
                            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), "-", this.normalPaint, 0, col + 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                        } else {
                            String valueText = String.format(Locale.getDefault(), "%.1f", dataValue);
                            drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), valueText, this.normalPaint, 0, col + 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                        }
                        col += 112;
                    }
                    dataIndex++;
                }
                yIndex.value++;
                // The check runs after the row index moves on, against the limit 842 − 50 = 792.
                // From base 34, index 42 gives 790 and stays on the page, while index 43 gives 808
                // and starts a new page, so 43 rows fit on a fresh page.
                if (y.value + (yIndex.value * 18) > this.pageHeight - 50) {
                    startNewPage(this, doc, page, pageNumber, context, y, yIndex);
                }
            }
            // The split layout applies only when pressure was left out of temp: one blank row,
            // then a second table with Date and pressure at x 160.
            if (sensorCount > 4) {
                yIndex.value++;
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.date), this.boldPaint, 0, 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), context.getString(R.string.pressure2), this.boldPaint, 0, 130 + 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                yIndex.value++;
                // Each entry is laid out like the main table. Each value index is tested against
                // temp at the same index before it is printed, and col2 advances only for
                // non-empty columns.
                Map timeval2 = StatsCalculator.instance.pressureByTime(pressureData);
                Iterator it12 = timeval2.entrySet().iterator();
                while (it12.hasNext()) {
                    Map.Entry entry2 = (Map.Entry) it12.next();
                    int key2 = ((Number) entry2.getKey()).intValue();
                    List value2 = (List) entry2.getValue();
                    drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), dateFormatFull.format(key2 * 1000L), this.normalPaint, 0, 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                    int col2 = 130;
                    int dataIndex3 = 0;
                    for (Object element : value2) {
                        Float dataValue2 = (Float) element;
                        Collection column2 = (Collection) CollectionsKt.getOrNull(temp, dataIndex3);
                        if (column2 != null && !column2.isEmpty()) {
                            if (dataValue2 == null) {
                                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), "-", this.normalPaint, 0, col2 + 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                            } else {
                                String valueText2 = String.format(Locale.getDefault(), "%.1f", dataValue2);
                                drawTextWithDefaults(this, ((PdfDocument.Page) page.value).getCanvas(), valueText2, this.normalPaint, 0, col2 + 30.0f, y.value + (yIndex.value * 18), 0, 0, null, null, 0.0f, 0.0f, 0.0f, false, 8164, null);
                            }
                            col2 += 112;
                        }
                        dataIndex3++;
                    }
                    yIndex.value++;
                    // The second table uses the same 792-point limit and the same page reset as
                    // the main table.
                    if (y.value + (yIndex.value * 18) > this.pageHeight - 50) {
                        startNewPage(this, doc, page, pageNumber, context, y, yIndex);
                    }
                }
            }
            // The last open page must be finished before writeTo, since PdfDocument does not write
            // a document while a page is open.
            finishPage(doc, (PdfDocument.Page) page.value);
            // try-with-resources closes the stream after the write; FileOutputStream replaces any
            // earlier contents of a file with the same name.
            try (FileOutputStream out = new FileOutputStream(fileName)) {
                doc.writeTo(out);
            }
            doc.close();
            // On success the file just written is returned; it keeps its place in the temp folder
            // for the caller to use.
            return fileName;
        } catch (Exception e) {
            // Every failure is printed and turned into null, so the caller cannot tell a failed
            // write from a failed drawing step.
            e.printStackTrace();
            return null;
        }
    }
}
