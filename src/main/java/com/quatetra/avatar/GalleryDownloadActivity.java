/*
 * Downloads a gallery theme package and reports back once it is on the device. onNewIntent reads
 * the theme id and loads the theme's name, package URL and download_id from the theme content
 * provider. updateUIByStatus then decides whether to return the theme as installed, show the
 * progress of a running download, or start one. Running downloads are DownloadGalleryThread
 * instances kept in the static gDownloadThreads map, and their progress and status arrive as local
 * broadcasts handled by the receiver. DeleteTask removes the package file and the theme's gallery
 * folder, resets download_id in the database and re-evaluates status.
 */
package com.quatetra.avatar;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.ProgressDialogFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class GalleryDownloadActivity extends FragmentActivity implements
		View.OnClickListener {

	public static final String EXTRA_THEME_ID = "id";
	public static final int STATUS_NONE = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_INSTALLED = 2;
	private static final String TAG = GalleryDownloadActivity.class.getName();
	/**
	 * Static and keyed by theme id, so a running download outlives this activity. A reopened
	 * activity finds it here and shows progress instead of starting a second one. Entries are
	 * added in startDownload and removed in cancelDownload.
	 */
	public static SparseArray<DownloadGalleryThread> gDownloadThreads = new SparseArray<DownloadGalleryThread>();

	View download_panel, downloading_panel, open_panel, backBtn;
	ScrollView sv;

	int open_type = 0; // 0-default, 1-填头像 2-设置应用图标，
	int mType; // 逻辑类型。
	int theme_id = 0, status = STATUS_NONE;
	String url = null, theme_name = null;
	int download_id = 0;
	TextView mProgressTV;
	ProgressBar mProgressBar;
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.showImageOnLoading(R.drawable.detail_downloading).build();

	/**
	 * Registered in onCreate and unregistered in onDestroy. Broadcasts for other themes are
	 * ignored. A progress update only moves the bar, while any other status re-reads the theme row
	 * through updateUIByStatus, which may finish the activity or start a download.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int id = intent.getIntExtra("id", -1);
			if (id == theme_id) {
				if (intent.getIntExtra(DownloadGalleryThread.EXTRA_STATUS, -1) == DownloadGalleryThread.STATUS_UPDATE_PROGRESS) {
					int p = intent.getIntExtra(DownloadGalleryThread.EXTRA_PROGRESS, 0);
					updateProgress(p);
				} else {
					updateUIByStatus();
				}
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_download);
		Global.init(this);

		download_panel = findViewById(R.id.download_panel);
		downloading_panel = findViewById(R.id.downloading_panel);
		open_panel = findViewById(R.id.open_panel);

		View btn = findViewById(R.id.open_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.download_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.cancel_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.delete_btn);
		btn.setOnClickListener(this);

		mProgressTV = (TextView) findViewById(R.id.downloading_progress_text);
		mProgressBar = (ProgressBar) findViewById(R.id.downloading_progress_bar);

		// The receiver is registered before onNewIntent, which may already start a download.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter(DownloadGalleryThread.ACTION_DOWNLOAD_STATUS);
		lbm.registerReceiver(receiver, intentFilter);
		// The launch intent goes through the same path as later intents, so the first launch and
		// any relaunch both reload the theme row.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		open_type = intent.getIntExtra("open_type", 0);
		theme_id = intent.getIntExtra(EXTRA_THEME_ID, -1);
		// A missing id gives -1 and closes the activity; an id of zero passes this check.
		if (theme_id < 0) {
			finish();
		} else {
			mType = intent.getIntExtra("type", 0);
			Cursor c = getContentResolver().query(
					DBContentProvider.THEME_CONTENT_URI, new String[] {
							"download_id",
							"package_file",
							"theme_name" },
					"theme_id" + "=" + theme_id,
					null, null);
			// If no row matches, theme_name, url and download_id keep their earlier values, which
			// are null, null and 0 on first launch.
			if (c != null) {
				if (c.moveToFirst()) {
					theme_name = c.getString(c
							.getColumnIndex("theme_name"));
					download_id = c.getInt(c
							.getColumnIndex("download_id"));
					url = c.getString(c
							.getColumnIndex("package_file"));
					Log.e(TAG, "did:" + download_id + " url:" + url);
				}
				c.close();
			}
			updateUIByStatus();
		}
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

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(receiver);
		super.onDestroy();
	}

	void updateProgress(int progress) {
		mProgressBar.setProgress(progress);
		mProgressTV.setText(progress + "%");
	}

	/**
	 * Re-reads download_id and picks one of three states in priority order: a positive download_id
	 * means installed, else a registered thread means downloading, else none. For example,
	 * download_id 0 with a thread in gDownloadThreads shows the progress panel with that thread's
	 * current progress.
	 */
	void updateUIByStatus() {
		Cursor c = getContentResolver().query(DBContentProvider.THEME_CONTENT_URI, null,
				"theme_id" + "=" + theme_id, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				download_id = c.getInt(c
						.getColumnIndex("download_id"));
			}
			c.close();
		}
		if (download_id > 0) {
			status = STATUS_INSTALLED;
		} else if (gDownloadThreads.get(theme_id) != null) {
			status = STATUS_DOWNLOADING;
		} else {
			status = STATUS_NONE;
		}
		switch (status) {
		case STATUS_NONE:
			// startDownload registers a thread and then calls back into this method, which now
			// finds that thread and lands in the downloading case, so the recursion stops after
			// one level.
			startDownload();
			break;
		case STATUS_DOWNLOADING:
			downloading_panel.setVisibility(View.VISIBLE);
			open_panel.setVisibility(View.GONE);
			download_panel.setVisibility(View.GONE);
			DownloadGalleryThread t = gDownloadThreads.get(theme_id);
			if (t != null) {
				int p = t.progress;
				updateProgress(p);
			}
			break;
		case STATUS_INSTALLED:
			Toast.makeText(GalleryDownloadActivity.this, "已下载到本地",
					Toast.LENGTH_SHORT).show();
			// The result carries open_type and the theme id back to the starting activity; the
			// preview screen forwards it to its own caller.
			Intent intent = new Intent();
			intent.putExtra("open_type", open_type);
			intent.putExtra(EXTRA_THEME_ID, theme_id);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.cancel_btn:
			cancelDownload();
			break;
		case R.id.download_btn:
			startDownload();
			break;
		case R.id.delete_btn:
			deleteDownload();
			break;
		default:

		}
	}

	/**
	 * Removes the file named by the last path segment of url from the app's external downloads
	 * folder; a file that does not exist is skipped.
	 */
	void deleteDownloadFile() {
		Uri uri = Uri.parse(url);
		String fileName = uri.getLastPathSegment();
		File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File f = new File(dir, fileName);
		if (f.exists()) {
			f.delete();
		}
	}

	void deleteDownload() {
		MobclickAgent.onEvent(this, "DeleteDownloadGallery");
		new DeleteTask().execute();
	}

	void cancelDownload() {
		MobclickAgent.onEvent(this, "CancelDownloadGallery");
		// Interrupts the thread and drops it from the shared map, so updateUIByStatus no longer
		// treats this theme as downloading.
		DownloadGalleryThread t = gDownloadThreads.get(theme_id);
		if (t != null) {
			t.interrupt();
			gDownloadThreads.remove(theme_id);
		}
		finish();
	}

	void startDownload() {
		try {
			MobclickAgent.onEvent(this, "DownloadGallery");
			Uri uri = Uri.parse(url);
			String fileName = uri.getLastPathSegment();
			// Deletes any earlier copy at the target path before the new thread writes there.
			deleteDownloadFile();

			File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			downloadDir.mkdirs();
			File path = new File(downloadDir, fileName);
			DownloadGalleryThread t = new DownloadGalleryThread(this, theme_id,
					theme_name, url, path);
			// The thread is registered before start() and before updateUIByStatus, which must find
			// it to show the downloading panel.
			gDownloadThreads.append(theme_id, t);
			t.start();
			updateUIByStatus();
		} catch (Exception e) {
			Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes files off the UI thread behind a progress dialog, then clears download_id back on
	 * the UI thread.
	 */
	class DeleteTask extends AsyncTask<Void, Void, Void> {

		ProgressDialogFragment dialog = null;

		@Override
		protected Void doInBackground(Void... params) {
			deleteDownloadFile();
			// Also deletes this theme's gallery folder, whose name comes from Utils.makeIdTo4 of
			// the theme id.
			File dir = getExternalFilesDir("gallery");
			String dir_id = Utils.makeIdTo4(String.valueOf(theme_id));
			dir = new File(dir, dir_id);
			Utils.deleteFolder(dir);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialogFragment
					.newInstance(getString(R.string.gallery_deleting_dialog));
			dialog.show(getSupportFragmentManager(), "dialog");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ContentValues values = new ContentValues();
			// Resetting download_id to 0 makes the following updateUIByStatus stop treating the
			// theme as installed.
			values.put("download_id", 0);
			getContentResolver().update(DBContentProvider.THEME_CONTENT_URI, values,
					"theme_id" + "=" + theme_id, null);
			updateUIByStatus();
			// Failures from dismiss are ignored, such as when the activity state has already been
			// saved.
			try {
				dialog.dismiss();
			} catch (Exception e) {

			}
		}

	}
}
