package com.dralalin.keyboard.service

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout

/**
 * Host for the keyboard sheet that answers layout requests of its single child locally while
 * the child's measured size stays the same, and forwards them to the window otherwise.
 */
class KeyboardHostLayout(context: Context) : FrameLayout(context) {

    private var lastWidthSpec = -1
    private var lastHeightSpec = -1
    private var pendingLocal = false

    init { setWillNotDraw(false) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        lastWidthSpec = widthMeasureSpec
        lastHeightSpec = heightMeasureSpec
        // A real measure pass supersedes any pending local re-measure.
        pendingLocal = false
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Before the first measure, during layout, or with a window pass already requested, the
     * request goes up unchanged.
     */
    override fun requestLayout() {
        // One laid-out child and a known width spec: handle the request locally on the next draw.
        // Anything else still goes to the window.
        if (childCount == 1 &&
            lastWidthSpec != -1 &&
            isLaidOut && !isInLayout && !isLayoutRequested
        ) {
            // Several requests before the next frame collapse into one re-measure.
            if (!pendingLocal) {
                pendingLocal = true
                invalidate()   // get a dispatchDraw to happen; the re-measure runs there
            }
            return
        }
        windowRelayouts++
        super.requestLayout()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Re-measure the child; if its size is unchanged, lay it out in place,
        // otherwise forward the request to the window.
        if (pendingLocal) {
            pendingLocal = false
            val child = getChildAt(0)
            val oldW = child.measuredWidth
            val oldH = child.measuredHeight
            val lp = child.layoutParams
            // Width reuses the last parent spec; height is capped at the display height, so a
            // taller child is still held to the screen.
            child.measure(
                getChildMeasureSpec(lastWidthSpec, paddingLeft + paddingRight, lp.width),
                // Bounded by the screen height, not the available height.
                MeasureSpec.makeMeasureSpec(resources.displayMetrics.heightPixels, MeasureSpec.AT_MOST),
            )
            if (child.measuredWidth == oldW && child.measuredHeight == oldH) {
                // Same size: re-layout at the current bounds, so descendants update without a
                // window pass.
                child.layout(child.left, child.top, child.right, child.bottom)
                localRelayouts++
            } else {
                // Size changed, so the parent and window must measure again.
                windowRelayouts++
                super.requestLayout()
            }
        }
        super.dispatchDraw(canvas)
    }

    /** Layout requests answered locally. */
    var localRelayouts = 0
        private set

    /** Layout requests forwarded to the window. */
    var windowRelayouts = 0
        private set
}
