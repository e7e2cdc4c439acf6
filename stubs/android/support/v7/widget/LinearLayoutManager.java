// Stand-in for the support library's LinearLayoutManager (not served by any registry here):
// finds and scrolls to the rows of the RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	public int findFirstCompletelyVisibleItemPosition() {
		for (int i = 0; view != null && i < view.rows.getChildCount(); i++)
			if (view.rows.getChildAt(i).getTop() >= view.getScrollY())
				return i;
		return -1;
	}

	public void scrollToPosition(final int position) {
		if (view != null)
			view.post(new Runnable() {
				@Override
				public void run() {
					if (position >= 0 && position < view.rows.getChildCount())
						view.scrollTo(0, view.rows.getChildAt(position).getTop());
				}
			});
	}
}
