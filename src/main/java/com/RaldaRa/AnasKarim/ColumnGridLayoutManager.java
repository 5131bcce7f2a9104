package com.RaldaRa.AnasKarim;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** A {@link GridLayoutManager} that adapts its span count to the width
 *  of the attached {@link RecyclerView}. The span count last set
 *  serves as the minimum number of columns. */
public class ColumnGridLayoutManager extends GridLayoutManager {
	
	/** The span count last set; the minimum used when recomputing. */
	protected int columnCount;

	/**
	 * Weak, so the manager does not keep a detached view alive; empty while detached, when
	 * computeSpanCount returns the minimum unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
	
	/**
	 * One-shot: removes itself before recomputing, since setSpanCount triggers another layout
	 * pass.
	 */
	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView view) {
			this.recyclerView = view;
		}

		// Recomputes the span count once the view has been laid out
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// Before JELLY_BEAN only the older method name exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(columnCount));
		}
	}

	/** @param context The current context.
	 *  @param columnCount the initial span count, later used as the minimum. */
	public ColumnGridLayoutManager(Context context, int columnCount) {
		// The superclass constructor calls the overridden setSpanCount, which fills columnCount.
		// It has no initializer, so that value is kept.
		super(context, columnCount);
	}

	/** Computes the desired column count. Where
	 *  {@link DisplayUtils#isLargeScreen(Context)} holds, tries
	 *  <em>minColumnCount</em> up to <em>minColumnCount</em> + 8 columns and
	 *  picks the count whose column width is closest to the screen width
	 *  divided by <em>minColumnCount</em>.
	 *  @param minColumnCount the minimum number of columns.
	 *  @return the desired value for {@link GridLayoutManager#setSpanCount(int)}. */
	protected final int computeSpanCount(int minColumnCount) {
		// On large screens minColumnCount must be positive; it divides the screen width.
		int spanCount = minColumnCount;
		RecyclerView r = recyclerRef.get();
		if (r != null) {
			if (r.getWidth() == 0) {
				// not measured yet: recompute after the next layout pass
				r.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(r));
				return minColumnCount;
			}
			else {
				Context context = r.getContext();
				if (DisplayUtils.isLargeScreen(context)) {
					// Example: screen width 1200, min 2, target 600, view width 1800. Two columns
					// give 900 (diff 300), three 600 (diff 0), four 450 (diff 150, worse), so 3.
					int viewWidth = r.getWidth(),
							targetColumnWidth = DisplayUtils.getScreenWidth(context) / minColumnCount;
					int bestColumnCount, minDifference;
					bestColumnCount = minColumnCount;
					minDifference = Integer.MAX_VALUE;
					int difference, previousDifference;
					previousDifference = minDifference;
					int extraColumns = 0;
					// try up to eight extra columns, stop once the fit gets worse
					while (extraColumns < 9) {
						spanCount = minColumnCount + extraColumns;
						difference = Math.abs(viewWidth/spanCount
								- targetColumnWidth);
						if (difference < minDifference) {
							minDifference = difference;
							bestColumnCount = spanCount;
						} else if (difference > previousDifference) {
							break;
						}
						extraColumns++;
						previousDifference = difference;
					} // while
					spanCount = bestColumnCount;
				} else {
					spanCount = minColumnCount;
				}
			}
		}
		return spanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<>(view);
		// May return the minimum and defer the real count to SpanCountListener when the view is
		// not yet measured.
		super.setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Only counts set from outside are stored. Computed counts go to the superclass alone, so
		// the minimum stays the same across reattaches.
		this.columnCount = spanCount;
	}
}
