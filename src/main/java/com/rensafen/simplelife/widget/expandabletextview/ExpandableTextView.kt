/*
 * Renders a possibly long text as a collapsed excerpt or as the full text, each ending in a
 * colored toggle word, and switches between the two on taps on that word. Rendering needs the
 * view's width, so setContent renders at once and onSizeChanged renders again after each width
 * change. render records where the toggle lies, and onTouchEvent uses that range to decide whether
 * a touch belongs to the view or to the parent.
 */
package com.rensafen.simplelife.widget.expandabletextview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text that shows at most COLLAPSED_LINES lines followed by "全文"; tapping "全文" shows the whole
 * text followed by "收起", which collapses it again. Taps elsewhere go on to the parent (e.g. the
 * list item's click).
 */
class ExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        private const val COLLAPSED_LINES = 4
        private const val EXPAND_TEXT = "全文"
        private const val COLLAPSE_TEXT = "收起"
        private const val ELLIPSIS = "…"
        private val TOGGLE_COLOR = Color.parseColor("#FF6700")
    }

    private var content: String = ""
    /**
     * Reset to collapsed by setContent and flipped only by a tap on the toggle.
     */
    private var expanded = false
    // Character range of the toggle word in the shown text, or -1 when there is none.
    private var toggleStart = -1
    private var toggleEnd = -1
    /**
     * Whether the current gesture began on the toggle; only then are the gesture's later events
     * consumed here.
     */
    private var toggleDown = false

    fun setContent(text: String?) {
        content = text ?: ""
        expanded = false
        render()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only a width change moves the line breaks. The render is posted because it sets the
        // text, which asks for another layout.
        if (w != oldw) post { render() }
    }

    private fun render() {
        toggleStart = -1
        toggleEnd = -1
        // Width left for the text after the compound padding, which includes any drawables.
        val available = width - compoundPaddingLeft - compoundPaddingRight
        if (available <= 0 || content.isEmpty()) {
            // Not laid out yet: show the plain text; onSizeChanged renders again.
            text = content
            return
        }
        val full = layoutFor(content, available)
        // Four lines or fewer fit as they are, with no toggle.
        if (full.lineCount <= COLLAPSED_LINES) {
            text = content
            return
        }
        val builder = SpannableStringBuilder()
        if (expanded) {
            // The newline puts 收起 on a line of its own.
            builder.append(content).append("\n")
        } else {
            // Cut the last visible line until the text plus "… 全文" fits in COLLAPSED_LINES.
            var end = full.getLineEnd(COLLAPSED_LINES - 1)
            var shown = content.substring(0, end).trimEnd()
            // Each pass drops one character; end reaching 0 stops the loop even if nothing fits.
            while (end > 0 && layoutFor("$shown$ELLIPSIS $EXPAND_TEXT", available).lineCount > COLLAPSED_LINES) {
                end--
                shown = content.substring(0, end).trimEnd()
            }
            builder.append(shown).append(ELLIPSIS).append(" ")
        }
        // Offsets of the toggle in the final text, used by isOnToggle.
        toggleStart = builder.length
        builder.append(if (expanded) COLLAPSE_TEXT else EXPAND_TEXT)
        toggleEnd = builder.length
        builder.setSpan(ForegroundColorSpan(TOGGLE_COLOR), toggleStart, toggleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text = builder
    }

    /**
     * Built with the view's paint, spacing and font padding so the line count matches what the
     * view will show.
     */
    @Suppress("DEPRECATION")
    private fun layoutFor(text: CharSequence, width: Int): Layout =
        StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
            lineSpacingMultiplier, lineSpacingExtra, includeFontPadding)

    private fun isOnToggle(event: MotionEvent): Boolean {
        val layout = layout ?: return false
        if (toggleStart < 0) return false
        // Turns the touch point into the layout's coordinates by taking off the padding and adding
        // the scroll.
        val x = event.x - totalPaddingLeft + scrollX
        val y = event.y - totalPaddingTop + scrollY
        val line = layout.getLineForVertical(y.toInt())
        // Touches past either end of the line's text are not on the toggle.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return false
        val offset = layout.getOffsetForHorizontal(line, x)
        // A touch on the right half of the last character can return the offset after it, which
        // counts only when the toggle ends the text. Example: with length 50 and the toggle at
        // 48..50, offset 50 is accepted.
        return offset in toggleStart until toggleEnd || (offset == toggleEnd && offset == text.length)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A down anywhere else goes to super, so the parent's click still works.
                toggleDown = isOnToggle(event)
                if (toggleDown) return true
            }
            MotionEvent.ACTION_MOVE -> if (toggleDown) return true
            MotionEvent.ACTION_UP -> if (toggleDown) {
                toggleDown = false
                // The toggle flips only when the finger also lifts on it.
                if (isOnToggle(event)) {
                    expanded = !expanded
                    render()
                }
                return true
            }
            // A cancelled gesture only forgets where it started.
            MotionEvent.ACTION_CANCEL -> if (toggleDown) {
                toggleDown = false
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
