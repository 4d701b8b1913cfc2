/*
 * Shows one gallery category as a grid of themes read from the gallery content provider, with
 * thumbnails loaded through Universal Image Loader. The category number arrives in the fragment
 * arguments and picks which cateN_id column filters and orders the rows. Each onStart opens a
 * fresh cursor and adapter, and onStop closes that cursor, so the grid is backed by live data only
 * between the two. Tapping a cell opens a preview for a theme that is already downloaded, or the
 * download screen otherwise, and both are started through the hosting GalleryTabActivity.
 */
package com.quatetra.avatar;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.widget.GallerySummaryImageView;

public class OnlineGalleryCategoryFragment  extends Fragment {

	public static final String EXTRA_CATEGORY_ID = "category_id";

	/**
	 * Replaced on every onStart and closed on every onStop; the fragment closes it, not the
	 * adapter.
	 */
	Cursor cursor = null;
	MyAdapter mAdapter;
	GridView mGrid = null;
	ImageLoader imgLoader = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gallery_grid, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mGrid = (GridView)view.findViewById(R.id.grid);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		imgLoader = ImageLoader.getInstance();
		
		// Builds the column from the number. For example, category 2 gives "cate2_id", the
		// selection "cate2_id>0" and the order "download_id DESC, cate2_id DESC", so rows with a
		// larger download_id come first and ties follow the category value from highest down.
		int cate_id = getArguments().getInt(EXTRA_CATEGORY_ID);
		String colName = "cate" + cate_id + "_id";

		cursor = getActivity().getContentResolver().query(DBContentProvider.GALLERY_CONTENT_URI, null,
					colName + ">0", null, "download_id DESC, " + colName + " DESC");
		
		mAdapter = new MyAdapter(getActivity(), cursor, true);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(mAdapter);
		
		// Keeps loading images while the grid scrolls slowly, but pauses loading during a fling.
		PauseOnScrollListener listener = new PauseOnScrollListener(imgLoader, false, true);
		mGrid.setOnScrollListener(listener);
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (cursor !=null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	class MyAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {
		
		LayoutInflater mInflater = null;
		public MyAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv = (TextView)view.findViewById(R.id.gallery_name);
			tv.setText(cursor.getString(cursor.getColumnIndex("theme_name")));

			GallerySummaryImageView iv = (GallerySummaryImageView)view.findViewById(R.id.gallery_img);
			String image_url = cursor.getString(cursor.getColumnIndex("thumbnail_img"));
			int download_id = cursor.getInt(cursor.getColumnIndex("download_id"));
			// A positive download_id marks the theme as downloaded; onItemClick reads this flag
			// back to choose between preview and download.
			iv.isSelected = download_id > 0;
			imgLoader.displayImage(image_url, iv, Global.displayOptions);

			int theme_id = cursor.getInt(cursor.getColumnIndex("theme_id"));
			// The tag carries theme_id to onItemClick, because getItemId below returns the
			// position rather than a row id.
			view.setTag(theme_id);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.gallery_item, parent, false);
			GallerySummaryImageView iv = (GallerySummaryImageView)view.findViewById(R.id.gallery_img);
			// Set once per inflated cell; recycled cells keep the mask and are only rebound
			// through bindView.
			iv.setMask(getResources().getDrawable(R.drawable.download_mask));
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			GallerySummaryImageView iv = (GallerySummaryImageView)view.findViewById(R.id.gallery_img);
			// The cast requires the host activity to be a GalleryTabActivity, which also supplies
			// the mType passed to both screens.
			GalleryTabActivity activity = (GalleryTabActivity) getActivity();
			
			Integer theme_id = (Integer) view.getTag();
			Intent intent;
			// Both results go to GalleryTabActivity, which started them: REQUEST_PREVIEW for preview,
			// 101 for download.
			if (iv.isSelected) {//已经下载了，
				intent = new Intent(getActivity(), GalleryPreviewActivity.class);
				intent.putExtra("id", theme_id.intValue());
				intent.putExtra("type", activity.mType);
				activity.startActivityForResult(intent, GalleryTabActivity.REQUEST_PREVIEW);
			} else {
				intent = new Intent(getActivity(), GalleryDownloadActivity.class);
				intent.putExtra("type", activity.mType);
				intent.putExtra("id", theme_id.intValue());
				activity.startActivityForResult(intent, 101);
			}
		}
	
	}
}
