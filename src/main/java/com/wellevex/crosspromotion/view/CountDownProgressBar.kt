package com.wellevex.crosspromotion.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.wellevex.crosspromotion.R
import com.wellevex.crosspromotion.utils.CrossPromotionLog
import java.util.concurrent.TimeUnit

/**
 * This is a custom view which show a circle background, circle progress bar label and
 * count down label
 *
 */
class CountDownProgressBar : View {
    /**
     * Circle width.
     */
    private var circleWidth = 3
    /**
     * Circle color
     */
    private var circleColor = Color.WHITE
    /**
     * Count down text size
     */
    private var countDownTextSize = 45
    /**
     * Count down text color
     */
    private var textColor = Color.WHITE
    /**
     * Background color of circle
     */
    private var backgroundColor = Color.TRANSPARENT
    /**
     * Background width of circle
     */
    private var backgroundWidth = 0
    /**
     * If count down clock wise.
     */
    private var clockwise = true
    /**
     * Full arc sweepAngle size. If count down is counter-clockwise, it will be negative value
     */
    private var fullSweep = 360F
    /**
     * The time in ms which indicates one time of tick which will refresh UI to change rotate angle.
     */
    private val tickInterval = 50L
    /**
     * The time in ms of one second.
     */
    private var secondMillis = 1000L
    /**
     * The flags which indicates if the count down text show or hide.
     */
    private var showCountDownText = true
    /**
     * Unit of count down text. Example: "10 second".
     */
    private var countDownUnit = ""
    /**
     * Ticker class which used for UI producing, animation CountDownProgress bar and updates
     * text.
     */
    private val ticker = ProgressTicker(this)

    /** The ticker, for callers that stop the count down with removeCallbacks. */
    val countDownRunnable: Runnable get() = ticker
    /**
     * Paint object. For circle background.
     */
    private lateinit var backgroundPaint: Paint
    /**
     * Paint object. For circle progress bar.
     */
    private lateinit var arcPaint: Paint
    /**
     * Paint object. For count down text
     */
    private lateinit var textPaint: Paint
    /**
     * Bounds of the count down text.
     */
    private lateinit var textBounds: Rect
    /**
     * Bound of the progress arc to be drawn.
     */
    private lateinit var arcBounds: RectF
    /**
     * Start angle of progress bar.
     */
    private var startAngle = 0F
    /**
     * Action run when the count down has ended.
     */
    var finishedAction: Runnable? = null

    private var totalDuration = 0L
    private var sweepAngle = 0F
    private var elapsedMillis = 0L
    private var countDownValue = 0
    /**
     * Cached text baseline in pixels; 0 means not computed, so onDraw recalculates it on the next
     * frame.
     */
    var baseLine = 0F

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs,
        defStyleAttr) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.CountDownProgressBar,
            defStyleAttr, 0)
        val n = ta.indexCount
        // Only attributes set in the layout are visited, so absent ones keep the defaults above.
        for (i in 0 until n) {
            val attr = ta.getIndex(i)
            if (attr == R.styleable.CountDownProgressBar_circleWidth) {
                circleWidth = ta.getDimensionPixelSize(attr, circleWidth)
            } else if (attr == R.styleable.CountDownProgressBar_circleColor) {
                circleColor = ta.getColor(attr, circleColor)
            } else if (attr == R.styleable.CountDownProgressBar_textSize) {
                countDownTextSize = ta.getDimensionPixelSize(attr, countDownTextSize)
            } else if (attr == R.styleable.CountDownProgressBar_textColor) {
                textColor = ta.getColor(attr, textColor)
            } else if (attr == R.styleable.CountDownProgressBar_backgroundColor) {
                backgroundColor = ta.getColor(attr, backgroundColor)
            } else if (attr == R.styleable.CountDownProgressBar_backgroundWidth) {
                backgroundWidth = ta.getDimensionPixelSize(attr, backgroundWidth)
            } else if (attr == R.styleable.CountDownProgressBar_clockwise) {
                clockwise = ta.getBoolean(attr, clockwise)
            } else if (attr == R.styleable.CountDownProgressBar_showCountDownText) {
                showCountDownText = ta.getBoolean(attr, showCountDownText)
            } else if (attr == R.styleable.CountDownProgressBar_countDownTextUnit) {
                countDownUnit = (ta.getString(attr) ?: "")
            }
        }
        // The TypedArray must be recycled; every value needed has already been copied into fields.
        ta.recycle()

        backgroundPaint = Paint()
        backgroundPaint.apply {
            color = backgroundColor
            style = Paint.Style.FILL
            isAntiAlias = true
            strokeWidth = (width / 2).toFloat()
        }

        arcPaint = Paint()
        arcPaint.apply {
            color = circleColor
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeWidth = circleWidth.toFloat()
        }

        textPaint = Paint().apply {
            isAntiAlias = true
            color = textColor
            textSize = countDownTextSize.toFloat()
            typeface = Typeface.DEFAULT
            textAlign = Paint.Align.CENTER
        }
        textBounds = Rect()

        // Inset the arc by half the stroke so the stroke stays inside the backgroundWidth square;
        // circleWidth 3 and backgroundWidth 100 give bounds 1.5 to 98.5.
        val offset = circleWidth / 2F
        arcBounds = RectF(offset, offset, backgroundWidth - offset,
            backgroundWidth - offset)

        // A negative sweep makes drawArc grow counter-clockwise.
        if (!clockwise) {
            fullSweep = -360F
        }
        // Angle 0 is three o'clock on a Canvas, so -90 starts the arc at twelve o'clock.
        startAngle = -90F
    }

    fun setCountDownTextSize(size: Int) {
        countDownTextSize = size
        textPaint.textSize = size.toFloat()
    }

    fun setBackgroundWidth(width: Int) {
        backgroundWidth = width
        val offset = circleWidth / 2F
        arcBounds = RectF(offset, offset, width - offset, width - offset)
        // Reset so the baseline is recomputed for the new size on the next draw.
        baseLine = 0F
    }

    /**
     * Start time count down which unit is TimeUnit. Count down message will show how many seconds.
     */
    fun startCountDown(countdown: Long, timeUnit: TimeUnit, finishedAction: Runnable) {
        // Cancel any running ticker first; otherwise two tickers would each add 50 ms per tick and
        // the ring would fill twice as fast.
        removeCallbacks(ticker)
        this.finishedAction = finishedAction
        totalDuration = timeUnit.toMillis(countdown)
        elapsedMillis = 0
        // Whole seconds by integer division; 5000 ms shows 5 until the first tick.
        countDownValue = (totalDuration / secondMillis).toInt()
        postDelayed(ticker, tickInterval)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentCenterX = width / 2F
        val contentCenterY = height / 2F
        canvas.drawCircle(contentCenterX, contentCenterY, width / 2F, backgroundPaint)
        canvas.drawArc(arcBounds, startAngle, sweepAngle,
            false, arcPaint)

        if (showCountDownText) {
            val text = "$countDownValue$countDownUnit"
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            // Computed once from half the measured height plus half the text size minus the
            // descent; 200 px height, 45 px text and descent d give 122.5 - d.
            if (baseLine == 0F) {
                baseLine = (measuredHeight / 2) +
                    (textPaint.textSize / 2) - textPaint.fontMetrics.descent
            }
            canvas.drawText(text, contentCenterX, baseLine, textPaint)
        }
    }

    /**
     * Resume  count down from last paused position.
     */
    fun resume() {
        CrossPromotionLog.Printer.logDebug("CountDownProgressBar onResume")
        // Reposts only before the end is reached, so a finished bar stays finished.
        if (elapsedMillis < totalDuration) {
            removeCallbacks(ticker)
            postDelayed(ticker, tickInterval)
        }
    }

    /**
     * ProgressTicker which used for UI producing, animation CountDownProgress bar and updates
     * text
     */
    private class ProgressTicker(private val bar: CountDownProgressBar) : Runnable {
        override fun run() {
            // Elapsed time is counted in fixed steps, not read from a clock, so late frames
            // stretch the whole count down.
            bar.elapsedMillis += bar.tickInterval
            // Float division: with totalDuration 5000 ms, after 20 ticks elapsed is 1000 and the
            // sweep is 72 degrees, or -72 counter-clockwise.
            val percentage = bar.elapsedMillis * bar.fullSweep / bar.totalDuration
            bar.sweepAngle = percentage

            // Adding 1 rounds the remaining seconds up, so the label reads 5 with 4950 ms left and
            // 1 during the last second; the ticker never shows 0.
            bar.countDownValue =
                ((bar.totalDuration - bar.elapsedMillis) / bar.secondMillis + 1).toInt()

            if (bar.elapsedMillis < bar.totalDuration) {
                bar.postDelayed(this, bar.tickInterval)
            } else {
                // Runs the action once and clears it so no later tick can repeat it.
                bar.finishedAction?.run()
                bar.finishedAction = null
            }
            // Also invalidated after the final tick, so the full ring is drawn.
            bar.invalidate()
        }
    }
}
