/*
 * Extends GridLayoutManager so that grid items stay close to a preferred width, which is
 * ScreenUtils.getReferenceWidth divided by the initial span count. The span count is recomputed
 * when the manager is attached to a RecyclerView. If the view has no width yet, a one-shot global
 * layout listener recomputes it after layout. The view is held weakly and cleared on detach.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given to the constructor, from which every adapted count is computed.
     */
    protected final int initialSpanCount;
    /**
     * A weak reference, so the manager does not keep the view alive; it is emptied on detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
        this.initialSpanCount = initialSpanCount;
    }

    /**
     * Returns the initial count when there is no view or ScreenUtils.shouldAdaptColumns says not
     * to adapt. Otherwise it tries counts from initial to initial+8 and keeps the one whose item
     * width is closest to the preferred width. The result is never below the initial count, and
     * the initial count must be above zero or the division fails.
     */
    protected final int computeSpanCount(int initialSpanCount) {
        final RecyclerView rv = this.recyclerView.get();
        if (rv == null) {
            return initialSpanCount;
        }
        // A width of 0 means the view has not been laid out yet. The initial count is used
        // meanwhile, and the listener recomputes the count after layout.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                new GlobalLayoutListener(rv));
            return initialSpanCount;
        }
        final Context context = rv.getContext();
        if (!ScreenUtils.shouldAdaptColumns(context)) {
            return initialSpanCount;
        }
        int bestSpanCount = initialSpanCount;
        final int width = rv.getWidth();
        final int prefItemWidth = ScreenUtils.getReferenceWidth(context) / initialSpanCount;
        int currentSpanCount = initialSpanCount,
            smallestDiff = Integer.MAX_VALUE,
            prevDiff = Integer.MAX_VALUE;

        // try up to 9 span counts, stopping once the item width moves away from the preferred one
        for (int i = 0; i < 9; i++) {
            currentSpanCount = initialSpanCount + i;
            final int currentItemWidth = width / currentSpanCount;
            final int diff = Math.abs(currentItemWidth - prefItemWidth);
            if (diff < smallestDiff) {
                smallestDiff = diff;
                bestSpanCount = currentSpanCount;
            } else if (diff > prevDiff) {
                return bestSpanCount;
            }
            prevDiff = diff;
        }
        return bestSpanCount;
    }

    @Override public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<RecyclerView>(view);
        // Starts from the initial count, not from the last applied one, which may already be
        // adapted.
        this.setSpanCount(this.computeSpanCount(this.initialSpanCount));
    }

    @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Overridden only to keep the spanCount field equal to the value set in the superclass.
     */
    @Override public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    final protected class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        @Override final public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(
                ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.initialSpanCount));
        }
    }
}
