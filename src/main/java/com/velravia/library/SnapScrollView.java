/*
 * A HorizontalScrollView whose first child is a row of pages. onMeasure gives each page pageWidth
 * pixels, and when a touch gesture ends the view snaps to the nearest page. scrollToPage clamps
 * the page into 0 to pages - 1, smooth-scrolls to it, stores it in activeItem and tells the
 * listener. It does the same whether a swipe or a direct call triggers it.
 */
package com.velravia.library;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Horizontal pager: every page of its content row gets the page width, and a released swipe snaps
 * to the nearest whole page, which is reported to the listener.
 */
public class SnapScrollView extends HorizontalScrollView {
	public interface OnScrollListener {
		void scrolledToPage(int page);
	}

	public OnScrollListener listener;
	public int activeItem;
	private final int pages;
	private final int pageWidth;

	public SnapScrollView(Context context, int pages, int pageWidth) {
		super(context);
		this.pages = pages;
		this.pageWidth = pageWidth;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
			ViewGroup row = (ViewGroup) getChildAt(0);
			for (int i = 0; i < row.getChildCount(); i++) {
				row.getChildAt(i).getLayoutParams().width = pageWidth;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void scrollToPage(int page) {
		activeItem = Math.max(0, Math.min(pages - 1, page));
		smoothScrollTo(activeItem * pageWidth, 0);
		if (listener != null) {
			listener.scrolledToPage(activeItem);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Adding half a page rounds to the nearest page: with a pageWidth of 300, a scrollX of
			// 449 snaps to page 1 and a scrollX of 450 snaps to page 2.
			scrollToPage((getScrollX() + pageWidth / 2) / pageWidth);
		}
		return handled;
	}
}
