/*
 * Grid layout manager that can widen the requested column count to suit the width of the
 * RecyclerView it is attached to. The count set from outside is kept in columns, while adapted
 * counts go straight to the superclass. On attach the view is held weakly and a span count is
 * calculated; if the view has no width yet, a one-time layout listener repeats the calculation
 * after layout. Detaching clears the reference, so a calculation made then returns the set count
 * unchanged.
 */
package com.ixbemex.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columns;
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        // The superclass constructor passes the count through the overridden setSpanCount, which
        // fills columns.
        super(context, columns);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // columns follows the counts set from outside. Adapted counts go to super.setSpanCount, so a
        // later recalculation starts from the set count, not from the last result.
        this.columns = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(calculateSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Tries span counts from columns up to columns + 8 and keeps the one whose column width is
     * closest to the base grid width divided by columns. It stops once the difference grows again.
     * For example, with width 1080, base 600 and columns 2, the target is 300: span 2 gives 540
     * (diff 240), 3 gives 360 (60), 4 gives 270 (30), and 5 gives 216 (84), so it stops and
     * returns 4. The result is never below columns.
     */
    protected final int calculateSpanCount(int columns) {
        RecyclerView view = this.recyclerViewRef.get();
        if (view == null) return columns;

        // A zero width means the view has not been laid out, so the set count is used until the
        // listener recalculates.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(view));
            return columns;
        }

        Context context = view.getContext();
        if (!DisplayUtils.useAdaptiveColumns(context)) {
            return columns;
        }

        int viewWidth = view.getWidth();
        int targetColumnWidth = DisplayUtils.getBaseGridWidth(context) / columns;
        int bestColumnWidthDiff = Integer.MAX_VALUE;
        int bestResult = columns;
        int previousDiff = Integer.MAX_VALUE;
        for (int i = 0; i < 9; i++) {
            int spanCount = columns + i;
            int columnWidthDiff = Math.abs((viewWidth / spanCount) - targetColumnWidth);
            if (columnWidthDiff < bestColumnWidthDiff) {
                bestColumnWidthDiff = columnWidthDiff;
                bestResult = spanCount;
            } else if (columnWidthDiff > previousDiff) {
                break;
            }
            previousDiff = columnWidthDiff;
        }

        return bestResult;
    }

    protected final class SpanCountListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; older API levels use the
            // older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The adapted count leaves columns as it was set, as in onAttachedToWindow.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columns));
        }
    }
}
