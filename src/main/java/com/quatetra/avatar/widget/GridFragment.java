/*
 * Hosts a GridView inside a fragment, switches between a progress container and a grid container,
 * and forwards item clicks to an overridable hook. The adapter, empty text and shown state are
 * kept in fields, so calls made before the view exists take effect in onViewCreated. onDestroyView
 * drops the view references, so later calls only update those fields.
 */
package com.quatetra.avatar.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quatetra.avatar.R;

/**
 * ListFragment's pattern for a GridView. The subclass's layout holds a container with id
 * progressContainer, one with id gridContainer, android:id/list (the GridView) and
 * android:id/empty; the grid shows the empty view when its adapter is empty.
 */
public class GridFragment extends Fragment {

	protected GridView mGrid;
	ListAdapter mAdapter;
	View mProgressContainer;
	View mGridContainer;
	View mEmptyView;
	CharSequence mEmptyText;
	/**
	 * Starts true, so the grid container is visible unless setListShown(false) is called first.
	 */
	boolean mGridShown = true;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mProgressContainer = view.findViewById(R.id.progressContainer);
		mGridContainer = view.findViewById(R.id.gridContainer);
		mEmptyView = view.findViewById(android.R.id.empty);
		mGrid = (GridView) view.findViewById(android.R.id.list);
		mGrid.setEmptyView(mEmptyView);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The parent is the grid this listener was set on, so the cast holds.
				onGridItemClick((GridView) parent, v, position, id);
			}
		});
		if (mEmptyText != null) {
			setEmptyText(mEmptyText);
		}
		if (mAdapter != null) {
			mGrid.setAdapter(mAdapter);
		}
		// Reapplies the stored state without animation, because these views have just been
		// created.
		setListShownNoAnimation(mGridShown);
	}

	@Override
	public void onDestroyView() {
		mGrid = null;
		// With these null, setListShown returns early after the view is gone instead of touching
		// the destroyed hierarchy.
		mProgressContainer = mGridContainer = mEmptyView = null;
		super.onDestroyView();
	}

	public void onGridItemClick(GridView g, View v, int position, long id) {
	}

	public void setListAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		if (mGrid != null) {
			mGrid.setAdapter(adapter);
		}
	}

	public void setEmptyText(CharSequence text) {
		mEmptyText = text;
		if (mEmptyView instanceof TextView) {
			((TextView) mEmptyView).setText(text);
		}
	}

	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	void setListShown(boolean shown, boolean animate) {
		// Computed before the field is overwritten. For example, setListShown(true) while already
		// shown gives changed false, so no fade runs, but the visibilities are still set.
		boolean changed = mGridShown != shown;
		mGridShown = shown;
		if (mProgressContainer == null || mGridContainer == null) {
			return;
		}
		View in = shown ? mGridContainer : mProgressContainer;
		View out = shown ? mProgressContainer : mGridContainer;
		if (animate && changed) {
			out.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			in.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		}
		out.setVisibility(View.GONE);
		in.setVisibility(View.VISIBLE);
	}
}
