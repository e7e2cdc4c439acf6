// Stand-in for the support library's RecyclerView (not served by any registry here): a scrolling
// column that makes and binds a row for each of its adapter's items, again on each change.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
	public static final int NO_POSITION = -1;

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		private RecyclerView view;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (view != null)
				view.bindRows();
		}
	}

	public abstract static class LayoutManager {
		RecyclerView view;
	}

	final LinearLayout rows;
	private Adapter adapter;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		layoutManager.view = this;
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null)
			this.adapter.view = null;
		this.adapter = adapter;
		adapter.view = this;
		bindRows();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	@SuppressWarnings("unchecked")
	private void bindRows() {
		// Rebuilds every row, making and binding a new holder for each item, on each set or
		// change; the support library lays out only the visible rows and recycles holders.
		rows.removeAllViews();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
			adapter.onBindViewHolder(holder, i);
			rows.addView(holder.itemView);
		}
	}
}
