/*
 * Shows a theme's images as a grid of thumbnails loaded from the network and lets the user act on
 * them according to the type extra. onCreate reads the theme's amount, name, author and size from
 * the theme content provider and builds one thumbnail URL per image. Tapping an image records it
 * and, in import mode, opens a single-image preview. The bottom button then opens
 * GalleryDownloadActivity, hands the full-size image over through Global.designBmp, or saves it to
 * a file and returns its Uri. OK results from the download screen are passed through to this
 * activity's caller.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.GalleryImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class GalleryOnlinePreviewActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String DATA_ID = "g_id";
	public static final String EXTRA_ID = "id";

	/**
	 * Request code shared by all three buttons that open GalleryDownloadActivity; onActivityResult
	 * forwards its OK result.
	 */
	public static final int REQUEST_DOWNLOAD = 1111;
	public static final String TAG = GalleryOnlinePreviewActivity.class.getSimpleName();

	ArrayAdapter<String> mAdapter;
	GridView mGrid;
	int id = 0, theme_id, amount;
	int mType = 0; // 逻辑类型。
	/**
	 * Grid position of the chosen image, -1 until an item is tapped; the adapter reads it to draw
	 * the highlight.
	 */
	int selected = -1;
	Button bottomBtn = null;
	Button appiconBtn = null;
	AbsListView.LayoutParams lp;
	String sel_image_url = null;
	Bitmap selBmp = null;
	String strTid = null;

	ImageLoader imgLoader = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_preview);
		Global.init(this);

		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.title_btn);
		btn.setOnClickListener(this);
		((TextView) btn).setText("下载");
		findViewById(R.id.detail_bar).setVisibility(View.VISIBLE);

		id = getIntent().getIntExtra(EXTRA_ID, -1);
		// The intent id is copied into theme_id. Ids below 1, including the missing-extra default
		// of -1, close the activity.
		if ((theme_id = id) < 1) {
			finish();
		} else {
			strTid = Utils.makeIdTo4(String.valueOf(theme_id));
			Cursor c = getContentResolver()
					.query(DBContentProvider.THEME_CONTENT_URI, null,
							"theme_id" + "="
									+ theme_id, null, null);
			// If no theme row exists, amount stays 0, the grid stays empty and the header texts
			// keep their layout defaults.
			if (c != null) {
				if (c.moveToFirst()) {
					amount = c.getInt(c
							.getColumnIndex("amount"));
					String theme_name = c
							.getString(c
									.getColumnIndex("theme_name"));
					TextView tv = (TextView) findViewById(R.id.header_text);
					tv.setText(theme_name);
					TextView tv1 = (TextView) findViewById(R.id.detail_1);
					String text = c
							.getString(c
									.getColumnIndex("author"));
					tv1.setText(getString(R.string.gallery_detail_1, text));
					TextView tv2 = (TextView) findViewById(R.id.detail_3);
					text = c.getString(c
							.getColumnIndex("size"));
					tv2.setText(getString(R.string.gallery_detail_3, text));
				}
				c.close();
			}
			lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			imgLoader = ImageLoader.getInstance();
			mGrid = (GridView) findViewById(android.R.id.list);
			mGrid.setOnItemClickListener(this);
			bottomBtn = (Button) findViewById(R.id.import_btn);
			bottomBtn.setOnClickListener(this);
			appiconBtn = (Button) findViewById(R.id.appicon_btn);
			appiconBtn.setOnClickListener(this);
			mType = getIntent().getIntExtra("type", 0);
			// Outside import mode, the bottom button confirms a pick and stays disabled until
			// onItemClick records a selection. Only import mode shows the app-icon button.
			if (mType != GalleryTabActivity.TYPE_IMPORT) {
				bottomBtn.setText(getString(android.R.string.ok));
				bottomBtn.setEnabled(false);
			} else {
				appiconBtn.setVisibility(View.VISIBLE);
			}

			mAdapter = new AvatarAdapter(this, 0);
			// Thumbnail URLs are numbered from 1 to amount, each number passed through
			// Utils.makeIdTo4. With amount 3, the grid gets three entries under the strTid folder.
			for (int i = 1; i <= amount; i++) {
				StringBuilder sb = new StringBuilder(
						"http://img.example/avatar_theme/web_img12/");
				sb.append(strTid).append("/");
				sb.append(Utils.makeIdTo4(String.valueOf(i))).append(".jpg");
				mAdapter.add(sb.toString());
			}
			mGrid.setAdapter(mAdapter);
			// With pauseOnScroll false and pauseOnFling true, image loading pauses only during
			// flings.
			PauseOnScrollListener listener = new PauseOnScrollListener(
					imgLoader, false, true);
			mGrid.setOnScrollListener(listener);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();

			break;
		// The title button opens the download screen with the default open_type of 0; the import
		// and app-icon buttons below send 1 and 2.
		case R.id.title_btn:
			intent = new Intent(this, GalleryDownloadActivity.class);
			intent.putExtra("type", mType);
			intent.putExtra(EXTRA_ID, id);
			startActivityForResult(intent, REQUEST_DOWNLOAD);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.import_btn:
			if (mType == GalleryTabActivity.TYPE_IMPORT) {
				intent = new Intent(this, GalleryDownloadActivity.class);
				intent.putExtra("type", mType);
				intent.putExtra("open_type", 1);
				intent.putExtra(EXTRA_ID, id);
				startActivityForResult(intent, REQUEST_DOWNLOAD);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			} else if (mType == GalleryTabActivity.TYPE_PICK){
				intent= new Intent();
				// Loads the full-size image from sel_image_url, not the thumbnail, and hands it
				// over through the shared Global.designBmp field rather than the result intent.
				Global.designBmp = Utils.getImage(sel_image_url);
				setResult(RESULT_OK, intent);
				finish();
						
			} else if (mType == GalleryTabActivity.TYPE_GET_CONTENT) {
				// 下载选中的图片, 保存后把文件 Uri 返回给调用方
				MobclickAgent.onEvent(GalleryOnlinePreviewActivity.this, "ClickPickOutsideOk");
				
				String pic_save_file_name=Utils.getPicSaveFileName(sel_image_url);
				// If no file name can be derived or saving fails, no result is set and the
				// activity stays open.
				if(pic_save_file_name != null) {
					File tar_file = Utils.getTaoaoAlbumFile(pic_save_file_name);
					
					Bitmap bmp = Utils.getImage(sel_image_url);
					boolean ret=Utils.saveBitmap2file(bmp, tar_file);
					if(ret) {
						Uri uri = Uri.fromFile(tar_file);
						Intent result = new Intent();
						result.setData(uri);
						setResult(RESULT_OK, result);
						finish();
					}
				}
			}
			break;
		case R.id.appicon_btn:
			intent = new Intent(this, GalleryDownloadActivity.class);
			intent.putExtra("type", mType);
			intent.putExtra("open_type", 2);
			intent.putExtra(EXTRA_ID, id);
			startActivityForResult(intent, REQUEST_DOWNLOAD);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		default:
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the download screen is passed on, with its open_type and theme id
		// extras, and it closes this screen too. A cancelled download leaves the preview open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_DOWNLOAD:
				setResult(resultCode, data);
				finish();
				break;
			default:

			}
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long lid) {
		selected = position;
		sel_image_url = getOrigImageUrl(selected);
		bottomBtn.setEnabled(true);

		// Import mode opens a single-image preview at the tapped position. Other modes only redraw
		// the grid so the adapter moves the highlight.
		if (mType == GalleryTabActivity.TYPE_IMPORT) {
			Intent intent = new Intent(this, GalleryPreviewSingleActivity.class);
			intent.putExtra("theme_id", theme_id);
			intent.putExtra("theme_count", amount);
			intent.putExtra("pos", position);
			intent.putExtra("downloaded", false);
			intent.putExtra("type", "theme");
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		} else {
			mGrid.invalidateViews();
		}
	}

	/**
	 * Builds the full-size URL for a grid position. Positions are 0-based but file numbers start
	 * at 1, so position 0 maps to Utils.makeIdTo4("1").
	 */
	private String getOrigImageUrl(int pos){
		StringBuilder sb = new StringBuilder(
				"http://img.example/avatar_theme/package/");
		sb.append(strTid).append("/");
		sb.append(
				Utils.makeIdTo4(String.valueOf(pos + 1)))
				.append(".jpg");
		return sb.toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Detaches drawable callbacks and child views before destruction so drawables no longer
		// reference the view tree; System.gc is only a request to the VM.
		unbindDrawables(findViewById(R.id.rootview));
		System.gc();
		super.onDestroy();
	}

	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// AdapterView subclasses such as GridView throw UnsupportedOperationException from
			// removeAllViews, so that exception is swallowed.
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Built with resource id 0 because getView creates each item view itself instead of inflating
	 * a layout.
	 */
	class AvatarAdapter extends ArrayAdapter<String> {

		public AvatarAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			// Recycled views keep their mask and layout params, so those are set only on new
			// views. isSelected is set on every bind so a reused view drops a stale highlight.
			GalleryImageView view = (GalleryImageView) convertView;
			if (view == null) {
				view = new GalleryImageView(GalleryOnlinePreviewActivity.this);
				view.setLayoutParams(lp);
                view.setMask(getResources().getDrawable(R.drawable.gallery_selector));
			}
			if (pos == selected && mType != GalleryTabActivity.TYPE_IMPORT) {
				view.isSelected = true;
			} else {
				view.isSelected = false;
			}
			String image_url = getItem(pos);
			imgLoader.displayImage(image_url, view, Global.displayOptions);
			view.setTag(pos);
			
			return view;
		}

	}
}
