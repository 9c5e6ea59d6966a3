package common.custom

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Draws the login domain after the name typed in the e-mail field, at textSize px.
 */
class TextDrawable(textSize: Int, private val text: String = "@portal.example") : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.textSize = textSize.toFloat()
        color = Color.GRAY
        textAlign = Paint.Align.LEFT
    }

    override fun draw(canvas: Canvas) {
        // The text sits on the vertical centre of the bounds.
        val y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(text, bounds.left.toFloat(), y, paint)
    }

    override fun getIntrinsicWidth() = paint.measureText(text).toInt()

    override fun getIntrinsicHeight() = paint.textSize.toInt()

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
