package com.ci.videoplayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.ydelouis.widget.SwipeToDeleteListView;

/**
 * The view a swiped playlist row shows: Remove confirms the deletion and Cancel brings the row back,
 * both through the list view.
 */
public class MyDeletedViewAdapter implements SwipeToDeleteListView.DeletedViewAdapter {
	private final SwipeToDeleteListView listView;

	public MyDeletedViewAdapter(SwipeToDeleteListView listView) {
		this.listView = listView;
	}

	@Override
	public View getView(final int position, ViewGroup parent) {
		View view = LayoutInflater.from(listView.getContext()).inflate(R.layout.deleted_listitem, parent, false);
		view.findViewById(R.id.btnConfirmDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.confirmDeletion(position);
			}
		});
		view.findViewById(R.id.btnCancelDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.cancelDeletion(position);
			}
		});
		return view;
	}
}
