/*
 * Shows the ten pictures of the first built-in gallery in a grid and returns the tapped one to the
 * caller as the activity result. The back button closes without setting a result, so the caller
 * gets the default cancelled result.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Picks a picture of the first built-in gallery for EditAvatarActivity; returns it as "g_id"
 * ("g" + gallery id * 100 + position + 1, as GalleryPreviewActivity does).
 */
public class EditAvatarPickActiviy extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	static final int COUNT = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_avatar_pick);
		findViewById(R.id.back_btn).setOnClickListener(this);
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(new PickAdapter());
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// Gallery id 1 times 100, plus the position, plus 1: position 0 gives g101 and position 9
		// gives g110.
		data.putExtra("g_id", "g" + (100 + position + 1));
		setResult(RESULT_OK, data);
		finish();
	}

	class PickAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return COUNT;
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			ImageView iv = (ImageView) v;
			if (iv == null) {
				iv = new ImageView(EditAvatarPickActiviy.this);
				// 72 dp converted to pixels; only newly made cells get layout params, and recycled
				// ones keep theirs.
				int size = (int) (72 * getResources().getDisplayMetrics().density);
				iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
			}
			// The picture is found by adding pos to the resource id of a0101, so the ten drawables
			// need consecutive ids.
			iv.setImageResource(R.drawable.a0101 + pos);
			return iv;
		}
	}
}
