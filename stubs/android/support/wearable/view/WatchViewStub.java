// Stand-in for the wearable support library's WatchViewStub (android.support.wearable.view), which
// no registry serves: once attached it inflates its roundLayout on a round screen, else its
// rectLayout, then tells its listener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
	public interface OnLayoutInflatedListener {
		void onLayoutInflated(WatchViewStub stub);
	}

	private int rectLayout, roundLayout;
	private OnLayoutInflatedListener listener;
	private boolean inflated;

	public WatchViewStub(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if (attrs.getAttributeName(i).equals("rectLayout")) rectLayout = attrs.getAttributeResourceValue(i, 0);
			if (attrs.getAttributeName(i).equals("roundLayout")) roundLayout = attrs.getAttributeResourceValue(i, 0);
		}
	}

	public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!inflated) {
			inflated = true;
			boolean round = getResources().getConfiguration().isScreenRound();
			LayoutInflater.from(getContext()).inflate(round ? roundLayout : rectLayout, this, true);
			if (listener != null) listener.onLayoutInflated(this);
		}
	}
}
