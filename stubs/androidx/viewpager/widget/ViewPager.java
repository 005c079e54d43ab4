/* Stand-in for androidx's ViewPager (not served by Maven Central): holds pages as child views and shows one at a
   time. */
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

	public interface OnPageChangeListener {
		void onPageSelected(int position);
	}

	private int currentItem = 0;
	private OnPageChangeListener listener;

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addOnPageChangeListener(OnPageChangeListener listener) {
		// This replaces any earlier listener, unlike androidx, which keeps a list and calls each
		// one.
		this.listener = listener;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int item) {
		currentItem = item;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == item ? VISIBLE : GONE);
		}
		if (listener != null) {
			listener.onPageSelected(item);
		}
	}
}
