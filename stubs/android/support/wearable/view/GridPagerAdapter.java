// Stand-in for the wearable support library's GridPagerAdapter (android.support.wearable.view):
// makes and drops the pages of a GridViewPager, and tells it when its data changed.
package android.support.wearable.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class GridPagerAdapter {
	GridViewPager pager;

	public void notifyDataSetChanged() {
		if (pager != null) pager.dataSetChanged();
	}

	public abstract int getRowCount();

	public abstract int getColumnCount(int row);

	protected abstract Object instantiateItem(ViewGroup container, int row, int col);

	protected abstract void destroyItem(ViewGroup container, int row, int col, Object object);

	public abstract boolean isViewFromObject(View view, Object object);
}
