/*
 * Grid layout manager that picks its column count from the RecyclerView's width each time it is
 * attached. The spanCount field mirrors the value last passed to setSpanCount and serves as the
 * base count for the next computation. When the view has no width yet, the work is deferred to a
 * one-shot global layout listener, which recomputes the count after layout and sets it on the
 * view's layout manager.
 */
package com.sollania.laguupinipinmp3cover;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so a detached view is not kept alive; it is set on attach and cleared on detach, and
     * while it is empty computeSpanCount returns the base count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * Computes the span count from the given base count and the view
     * width: among the base count and the next eight counts, picks the
     * one whose tile width comes closest to the screen width divided
     * by the base count.
     */
    protected final int computeSpanCount(int tilesCountRatio)
    {
        int tilesCountResult = tilesCountRatio;

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView != null)
        {
            // A width of 0 means the view has not been laid out, so the base count is returned now
            // and the listener recomputes the count later.
            if (recyclerView.getWidth() == 0)
            {
                ViewTreeObserver vto = recyclerView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            }
            else
            {
                Context context = recyclerView.getContext();

                // Only landscape changes the count; in portrait the base count is returned as is.
                if (ScreenUtils.isLandscape(context))
                {
                    int recyclerViewWidth = recyclerView.getWidth();

                    // For example, a 1920-pixel screen with a base of 3 gives an ideal tile width
                    // of 640; in an 1800-pixel view, 3 tiles give 600 (off by 40) and 4 give 450
                    // (off by 190), so the loop stops and 3 is kept.
                    int tilesCountIdeal = ScreenUtils.getScreenWidth(context) / tilesCountRatio;

                    int tileCountMin = tilesCountRatio;
                    int tileCountMax =  tilesCountRatio + 9;

                    int tilesCountDifferenceIdealBest = Integer.MAX_VALUE;
                    int tilesCountDifferenceIdealLast = Integer.MAX_VALUE;

                    for (int tilesCountCandidate = tileCountMin; tilesCountCandidate < tileCountMax; tilesCountCandidate++)
                    {
                        int itemWidth = recyclerViewWidth / tilesCountCandidate;
                        int tilesCountDifferenceIdealCandidate = Math.abs(itemWidth - tilesCountIdeal);

                        if (tilesCountDifferenceIdealCandidate < tilesCountDifferenceIdealBest)
                        {
                            tilesCountDifferenceIdealBest = tilesCountDifferenceIdealCandidate;
                            tilesCountResult = tilesCountCandidate;
                        }
                        else
                        {
                            // Tile widths only shrink as the count grows, so the loop stops at the
                            // first candidate that is worse than both the best and the previous
                            // one.
                            if (tilesCountDifferenceIdealCandidate > tilesCountDifferenceIdealLast)
                            {
                                break;
                            }
                        }

                        tilesCountDifferenceIdealLast = tilesCountDifferenceIdealCandidate;
                    }
                }
                else
                {
                    int itemWidth = recyclerView.getWidth();
                }
            }
        }

        return tilesCountResult;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        int tilesCountResult = computeSpanCount(spanCount);
        setSpanCount(tilesCountResult);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Recorded so that the next attach and the layout listener both compute from this count.
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                // The listener removes itself first so that it runs once; before Jelly Bean the
                // removal method had a different name.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Casts whatever layout manager the view holds now and computes from the outer
            // spanCount.
            GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            int oldTileCountRange = spanCount;
            int tilesCountResult = computeSpanCount(oldTileCountRange);
            gridLayoutManager.setSpanCount(tilesCountResult);
        }
    }
}
