// Stand-in for the wearable support library's GridViewPager (android.support.wearable.view): shows
// one page of its adapter at a time, keeps all the pages of its row made, and pages sideways with a
// swipe. It reads the adapter's column count when it gets the adapter and when the adapter says that
// its data changed.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class GridViewPager extends FrameLayout {
	public interface OnPageChangeListener {
		void onPageScrolled(int row, int col, float rowOffset, float colOffset, int rowPixelOffset, int colPixelOffset);

		void onPageSelected(int row, int col);

		void onPageScrollStateChanged(int state);
	}

	private GridPagerAdapter adapter;
	private OnPageChangeListener listener;
	private final Map<Integer, Object> pages = new HashMap<Integer, Object>();
	private int col;
	private int count;
	private float downX;

	public GridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(GridPagerAdapter adapter) {
		this.adapter = adapter;
		adapter.pager = this;
		count = adapter.getColumnCount(0);
		showPage(0);
	}

	void dataSetChanged() {
		count = adapter.getColumnCount(0);
		showPage(col);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	private void showPage(int newCol) {
		col = Math.max(0, Math.min(count - 1, newCol));
		for (Integer c : new HashMap<Integer, Object>(pages).keySet()) {
			if (c >= count) adapter.destroyItem(this, 0, c, pages.remove(c));
		}
		for (int c = 0; c < count; c++) {
			if (!pages.containsKey(c)) pages.put(c, adapter.instantiateItem(this, 0, c));
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(adapter.isViewFromObject(child, pages.get(col)) ? VISIBLE : INVISIBLE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) downX = event.getX();
		return event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > getWidth() / 4;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) downX = event.getX();
		if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > getWidth() / 4) {
			showPage(event.getX() < downX ? col + 1 : col - 1);
			if (listener != null) listener.onPageSelected(0, col);
		}
		return true;
	}
}
