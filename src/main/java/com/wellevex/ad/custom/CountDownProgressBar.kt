/*
 * Drives the ring from main-thread handler ticks. startCountDown resets totalMillis and leftMillis
 * and starts the clock through onResume. Each tick has update take the uptime elapsed since
 * resumedAt off leftMillis and redraw, and onDraw reads leftMillis against totalMillis for both
 * the arc and the seconds. onPause and onDetachedFromWindow only drop pending ticks and keep the
 * remaining time, so a later onResume continues while onFinish is still set.
 */
package com.wellevex.ad.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import java.util.concurrent.TimeUnit

/**
 * A ring that empties over a countdown, with the seconds left in its middle. onPause stops the
 * clock and onResume restarts it where it stood; onFinish runs once, when no time is left.
 */
class CountDownProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val handler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = RectF()
    private var totalMillis = 0L
    private var leftMillis = 0L
    /**
     * Uptime of the last update or resume; update subtracts the gap since then from leftMillis.
     */
    private var resumedAt = 0L
    private var running = false
    private var onFinish: (() -> Unit)? = null

    private val tick = object : Runnable {
        override fun run() {
            update()
            if (leftMillis <= 0) {
                running = false
                onFinish?.invoke()
                onFinish = null
            } else {
                // The next tick is at most 100 ms away, and sooner when less remains, so the final
                // tick aims to land on zero rather than overshoot by up to 100 ms.
                handler.postDelayed(this, minOf(leftMillis, TICK_MILLIS))
            }
        }
    }

    fun startCountDown(time: Int, unit: TimeUnit, onFinish: () -> Unit) {
        // Dropping any pending tick first keeps a restart from running two tick chains at once.
        handler.removeCallbacks(tick)
        this.onFinish = onFinish
        totalMillis = unit.toMillis(time.toLong())
        leftMillis = totalMillis
        // Cleared so the guard in onResume lets the new countdown start even if an old one was
        // running.
        running = false
        onResume()
    }

    fun onResume() {
        // A null onFinish means the countdown already finished or never started, so resuming then
        // does nothing.
        if (running || onFinish == null) return
        running = true
        // Resetting the resume time keeps the paused interval from being subtracted on the first
        // tick.
        resumedAt = SystemClock.uptimeMillis()
        handler.post(tick)
    }

    fun onPause() {
        if (!running) return
        // Booking the time since the last tick before stopping lets onResume continue from the
        // exact remainder.
        update()
        running = false
        handler.removeCallbacks(tick)
    }

    private fun update() {
        val now = SystemClock.uptimeMillis()
        // Clamped at zero so a late tick yields 0, not a negative remainder.
        leftMillis = maxOf(0L, leftMillis - (now - resumedAt))
        resumedAt = now
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke is a tenth of the width, and the ring is inset by half a stroke so the stroke
        // stays inside the view.
        val stroke = width / 10f
        ring.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = Color.GRAY
        canvas.drawArc(ring, 0f, 360f, false, paint)
        paint.color = Color.WHITE
        // For example, 3000 of 10000 ms left gives a 108 degree arc, starting from the top at -90
        // degrees.
        val sweep = if (totalMillis > 0) 360f * leftMillis / totalMillis else 0f
        canvas.drawArc(ring, -90f, sweep, false, paint)
        paint.style = Paint.Style.FILL
        paint.textSize = height / 2.5f
        paint.textAlign = Paint.Align.CENTER
        // Adding 999 rounds up to whole seconds: 1500 ms shows 2, 1 ms shows 1, and only 0 shows
        // 0.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(leftMillis + 999)
        // Moving the baseline by half of ascent plus descent centres the digits vertically.
        canvas.drawText(seconds.toString(), width / 2f, height / 2f - (paint.ascent() + paint.descent()) / 2, paint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching keeps leftMillis and onFinish, so onResume after reattaching picks the
        // countdown up again.
        handler.removeCallbacks(tick)
        running = false
    }

    private companion object {
        const val TICK_MILLIS = 100L
    }
}
