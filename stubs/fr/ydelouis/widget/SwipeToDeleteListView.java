/*
 * Stand-in for fr.ydelouis.widget.SwipeToDeleteListView, a list library that no registry serves:
 * a small working replacement with only what the app calls, written from the app's calls.
 * A horizontal swipe across a row deletes it; when confirmation is needed the row shows the view
 * of the deleted-view adapter until confirmDeletion or cancelDeletion is called.
 */
package fr.ydelouis.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeToDeleteListView extends ListView {

	public interface OnItemDeletedListener {
		void onItemDeleted(SwipeToDeleteListView listView, int position);
	}

	public interface OnItemDeletionConfirmedListener {
		void onItemDeletionConfirmed(SwipeToDeleteListView listView, int position);
	}

	/** Gives the view that a swiped row shows while its deletion waits for confirmation. */
	public interface DeletedViewAdapter {
		View getView(int position, ViewGroup parent);
	}

	private OnItemDeletedListener onItemDeletedListener;
	private OnItemDeletionConfirmedListener onItemDeletionConfirmedListener;
	private DeletedViewAdapter deletedViewAdapter;
	private boolean confirmNeeded;
	private int deletedPosition = INVALID_POSITION;
	private BaseAdapter rows;
	private float downX, downY;
	private int downPosition = INVALID_POSITION;

	public SwipeToDeleteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemDeletedListener(OnItemDeletedListener listener) {
		onItemDeletedListener = listener;
	}

	public void setOnItemDeletionConfirmedListener(OnItemDeletionConfirmedListener listener) {
		onItemDeletionConfirmedListener = listener;
	}

	public void setConfirmNeeded(boolean confirmNeeded) {
		this.confirmNeeded = confirmNeeded;
	}

	public void setDeletedViewAdapter(DeletedViewAdapter adapter) {
		deletedViewAdapter = adapter;
	}

	/** Shows the adapter's rows, with the deleted view in place of the row waiting for confirmation. */
	@Override
	public void setAdapter(final ListAdapter adapter) {
		deletedPosition = INVALID_POSITION;
		rows = new BaseAdapter() {
			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (position == deletedPosition && deletedViewAdapter != null)
					return deletedViewAdapter.getView(position, parent);
				return adapter.getView(position, null, parent);
			}
		};
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				rows.notifyDataSetChanged();
			}
		});
		super.setAdapter(rows);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				downPosition = pointToPosition((int) downX, (int) downY);
				break;
			case MotionEvent.ACTION_UP:
				float dx = Math.abs(event.getX() - downX);
				if (downPosition != INVALID_POSITION && dx > getWidth() / 3f && dx > Math.abs(event.getY() - downY)) {
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					deleteItem(downPosition);
					return true;
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	private void deleteItem(int position) {
		if (onItemDeletedListener != null)
			onItemDeletedListener.onItemDeleted(this, position);
		if (confirmNeeded) {
			deletedPosition = position;
			rows.notifyDataSetChanged();
		} else {
			confirmDeletion(position);
		}
	}

	/** Ends the wait of the swiped row and hands its deletion on to the confirmation listener. */
	public void confirmDeletion(int position) {
		cancelDeletion(position);
		if (onItemDeletionConfirmedListener != null)
			onItemDeletionConfirmedListener.onItemDeletionConfirmed(this, position);
	}

	/** Shows the swiped row again as it was. */
	public void cancelDeletion(int position) {
		if (position == deletedPosition) {
			deletedPosition = INVALID_POSITION;
			rows.notifyDataSetChanged();
		}
	}
}
