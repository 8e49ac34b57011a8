/*
 * Places visible children left to right and starts a new line when the next one would pass the
 * width inside the padding, then right-aligns every line. onMeasure and onLayout apply the same
 * wrapping rule, so layout depends on the widths from the preceding measure pass. Height is the
 * sum of each line's tallest child plus vertical padding.
 */
package org.velneto.foodjis

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * A row that wraps onto further lines as needed.
 */
class FlowRow(context: Context) : ViewGroup(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val childWidth = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
        var lineWidth = 0
        var lineHeight = 0
        var height = 0
        for (child in shown()) {
            child.measure(childWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // lineWidth > 0 keeps a child wider than the row on its own line rather than leaving
            // an empty line first; with maxWidth 100 and widths 60 and 50, the second child wraps.
            if (lineWidth > 0 && lineWidth + child.measuredWidth > maxWidth) {
                height += lineHeight
                lineWidth = 0
                lineHeight = 0
            }
            lineWidth += child.measuredWidth
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
        height += lineHeight + paddingTop + paddingBottom
        // Width always takes the full spec size, whatever the lines use.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val maxWidth = right - left - paddingLeft - paddingRight
        val lines = mutableListOf(mutableListOf<View>())
        var lineWidth = 0
        for (child in shown()) {
            if (lineWidth > 0 && lineWidth + child.measuredWidth > maxWidth) {
                lines.add(mutableListOf())
                lineWidth = 0
            }
            lines.last().add(child)
            lineWidth += child.measuredWidth
        }
        // Chaque ligne s'aligne à droite.
        var y = paddingTop
        for (line in lines) {
            // Starts each line at the right edge minus its total width; maxWidth 100 and a 70 wide
            // line give x = paddingLeft + 30.
            var x = paddingLeft + maxWidth - line.sumOf { it.measuredWidth }
            val lineHeight = line.maxOfOrNull { it.measuredHeight } ?: 0
            for (child in line) {
                child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
                x += child.measuredWidth
            }
            y += lineHeight
        }
    }

    /**
     * GONE children are skipped in both passes, while INVISIBLE ones still take room.
     */
    private fun shown() = (0 until childCount).map(::getChildAt).filter { it.visibility != GONE }
}
