/*
 * Provides a minimal line plot and the helper the plot screens share. Setting points on PlotView
 * triggers a redraw, and onDraw stretches the x and y ranges of the points separately across the
 * view; showPlot fills the layout's PlotView and shows the empty text when there is nothing to
 * draw.
 */
package pl.draterel.store_logger.activities

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import pl.draterel.store_logger.R

/** Draws points (x, y in any units) as one line scaled to fill the view, with a small margin. */
class PlotView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var points: List<Pair<Double, Double>> = emptyList()
        set(value) {
            field = value
            // Assigning a new list schedules a redraw; changing a list in place does not.
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(21, 101, 192)
        strokeWidth = 6f
        style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        // One point cannot make a line, so fewer than two points draw nothing.
        if (points.size < 2) return
        val margin = 32f
        val (minX, maxX) = points.minOf { it.first } to points.maxOf { it.first }
        val (minY, maxY) = points.minOf { it.second } to points.maxOf { it.second }
        // With x from 100 to 200 and width 1064, x(150) = 32 + 0.5 × 1000 = 532; when all x are
        // equal the range is 0, the divisor becomes 1.0 and every point sits on the left margin.
        fun x(v: Double) = margin + ((v - minX) / (maxX - minX).takeIf { it > 0 }.let { it ?: 1.0 } * (width - 2 * margin)).toFloat()
        // The screen y axis points down, so the value is subtracted from the bottom edge and
        // larger values are drawn higher; equal y values lie along the bottom margin.
        fun y(v: Double) = height - margin - ((v - minY) / (maxY - minY).takeIf { it > 0 }.let { it ?: 1.0 } * (height - 2 * margin)).toFloat()
        for (i in 1 until points.size) {
            canvas.drawLine(x(points[i - 1].first), y(points[i - 1].second), x(points[i].first), y(points[i].second), paint)
        }
    }
}

/** Shows [points] on activity_plot.xml's PlotView, or [emptyText] when there are none. */
fun AppCompatActivity.showPlot(points: List<Pair<Double, Double>>, emptyText: Int) {
    findViewById<PlotView>(R.id.plotView).points = points
    findViewById<TextView>(R.id.textViewEmpty).apply {
        setText(emptyText)
        visibility = if (points.isEmpty()) View.VISIBLE else View.GONE
    }
}
