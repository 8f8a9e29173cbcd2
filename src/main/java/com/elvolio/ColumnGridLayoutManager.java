/*
 * Grid layout manager that, on adaptive layouts, picks a column count from the RecyclerView's
 * actual width instead of using the requested count as is. The requested count is kept in the
 * spanCount field, while the count actually used is set through super.setSpanCount, so each
 * recalculation starts from the request. When the view has no width yet, a one-shot global layout
 * listener repeats the calculation once layout is done.
 */
package com.elvolio;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a RecyclerView alive; it holds null whenever the manager
     * is detached, and calculateSpanCount then returns the request unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;
    
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    
    /**
     * The target column width is the reference width divided by the requested count. Counts from
     * the request up to eight more are tried, and the one whose columns come closest to the target
     * wins; the search stops once the gap grows. Example: reference 1000 and request 2 give a
     * target of 500; at width 1600, 2 columns give 800 (gap 300), 3 give 533 (gap 33) and 4 give
     * 400 (gap 100), so 3 is chosen.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        
        if (recyclerView.getWidth() == 0) {
            // Recalculate span count when layout size is known and return current desired span count
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }
        
        int newSpanCount = spanCount;

        Context context = recyclerView.getContext();
        if (ScreenUtils.isAdaptiveLayout(context)) {
            int width = recyclerView.getWidth();
            int targetSpanWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
            int diff = Integer.MAX_VALUE;
            int numColumns = spanCount;
            int spanWidthDiff = Integer.MAX_VALUE;
            for (int numColumnsOffset = 0; numColumnsOffset < 9; numColumnsOffset++) {
                numColumns = spanCount + numColumnsOffset;
                spanWidthDiff = Math.abs((width / numColumns) - targetSpanWidth);

                // On an equal gap the loop keeps the smaller count and goes on.
                if (spanWidthDiff < diff) {
                    newSpanCount = numColumns;
                    diff = spanWidthDiff;
                } else if (spanWidthDiff > diff) {
                    break;
                }
            }
        } else {
            newSpanCount = spanCount;
        }

        return newSpanCount;
    }
    
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // super, so that spanCount keeps the asked count and a reattach starts again from it.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
    
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        /**
         * Removes itself first so it runs only once; the removal call has a different name before
         * Jelly Bean. It sets the count through super so the requested spanCount stays as it is.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
