/*
 * Shows the pictures of one avatar gallery in a grid and passes the user's choice on. The gallery
 * id from the intent picks the source. Ids up to the length of Global.LOCAL_AVATARS take their
 * count from that array and draw from resources through LocalPreviewAdapter. Higher ids read
 * count, name and package URL from the theme table and draw from a per-gallery folder through
 * DownloadPreviewAdapter. A tap records the position; the bottom button then, by the "type" extra,
 * starts an import, returns a "g"-prefixed id or returns a file URI. mBusy, set by the scroll
 * listener, makes both adapters show a placeholder while flinging and load real bitmaps once
 * scrolling slows.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.GalleryImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class GalleryPreviewActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	public static final String TAG = GalleryPreviewActivity.class.getSimpleName();
	public static final String DATA_ID = "g_id";
	public static final String EXTRA_ID = "id";
	public static final int REQUEST_SELECT_APPICON = 1010;
	public static final int REQUEST_PICK = 1011;
	/**
	 * Gallery id from the intent; also copied into theme_id, which the delete and undownload paths
	 * use.
	 */
	int id = 0;
	int mType = 0;
	GridView mGrid;
	BaseAdapter mAdapter;
	int amount = 0;
	/**
	 * Grid position of the last tapped picture, -1 until a tap; the pick and get-content branches
	 * of onClick act only once it is set.
	 */
	int selected = -1;
	int theme_id;
	int sel_pic_id = -1;
	int open_type = 0;
	/**
	 * One layout params object shared by every grid cell the adapters create.
	 */
	AbsListView.LayoutParams lp;
	Button bottomBtn = null, appiconBtn = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives -1, so the check below closes the screen before any layout is set.
		id = getIntent().getIntExtra(EXTRA_ID, -1);
		theme_id = id;
		if (id < 1) {
			finish();
			return;
		}
		setContentView(R.layout.activity_gallery_preview);		
		Global.init(this);

		View btn = findViewById(R.id.back_btn);		
		btn.setOnClickListener(this);
		delBtn = findViewById(R.id.title_btn);
		delBtn.setOnClickListener(this);
		lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView tv = (TextView) findViewById(R.id.header_text);
		mGrid = (GridView) findViewById(android.R.id.list);
		mGrid.setOnItemClickListener(this);
		bottomBtn = (Button)findViewById(R.id.import_btn);
		bottomBtn.setOnClickListener(this);
		appiconBtn = (Button)findViewById(R.id.appicon_btn);
		appiconBtn.setOnClickListener(this);
		
		String tname = null;
		mType = getIntent().getIntExtra("type", 0);
		// Ids 1 to LOCAL_AVATARS.length are bundled galleries: LOCAL_AVATARS[id-1] is the picture
		// count, e.g. id 1 reads index 0. They have no delete button, and only id 1 gets a title.
		if (id <= Global.LOCAL_AVATARS.length) {
			delBtn.setVisibility(View.GONE);
			amount = Global.LOCAL_AVATARS[id - 1];
			switch (id) {
			case 1:
				tname = getString(R.string.gallery_local_1);
				break;
			}

			mAdapter = new LocalPreviewAdapter();
		}else{
			// A downloaded theme counts only if its row has download_id above 0; with no row,
			// amount stays 0 and the check further down closes the screen.
			Cursor c = getContentResolver().query(DBContentProvider.THEME_CONTENT_URI,
					null, "download_id>0 AND theme_id="+id, null, null);
			if(c != null){
				if(c.moveToFirst()){
					amount = c.getInt(c.getColumnIndex("amount"));
					tname = c.getString(c.getColumnIndex("theme_name"));
					url = c.getString(c.getColumnIndex("package_file"));
				}
				c.close();
			}
			// The constructor zeroes amount when the gallery folder is missing, so the adapter has
			// to be built before the amount check below.
			mAdapter = new DownloadPreviewAdapter();
		}
		
		// These open types go straight on to the import or app-icon screen, and each of those
		// calls finishes this activity.
		open_type = getIntent().getIntExtra(GalleryTabActivity.OPEN_TYPE, 0);
		switch(open_type){
		case GalleryTabActivity.OPEN_SET_CONTACT:
			if(!Global.getImportGender(this)){
				startOldImport();
			}else{
				startImport();
			}
			break;
		case GalleryTabActivity.OPEN_SET_APP_ICON:
			startAppIcon();
			break;
		}
		tv.setText(tname);
		// Outside import mode the bottom button becomes an OK button, enabled by the first tap in
		// onItemClick; in import mode the app-icon button is shown instead.
		if(mType != GalleryTabActivity.TYPE_IMPORT){
			bottomBtn.setText(getString(android.R.string.ok));
			bottomBtn.setEnabled(false);
		}else{
			appiconBtn.setVisibility(View.VISIBLE);
		}
		mGrid.setOnScrollListener(this);
		// An empty gallery, local or downloaded, is marked not downloaded in the theme table, a
		// toast is shown and the screen closes.
		if(amount == 0){
			setUnDown();
			Toast.makeText(this, "此包需要重新下载", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mGrid.setAdapter(mAdapter);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Drawable callbacks are detached and child views removed, so drawables no longer reach
		// the view tree after the activity ends. A screen closed before its layout was set has none.
		View root = findViewById(R.id.rootview);
		if (root != null)
			unbindDrawables(root);
		System.gc();
		super.onDestroy();
	}

	/**
	 * Depth-first: children are unbound first, then a group's children are removed. AdapterView
	 * subclasses such as the grid refuse removeAllViews, hence the empty catch.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception e) {

			}

		}
	}

	void back() {
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs back() so the slide-out animation plays.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Title button, hidden for local galleries; a click runs DeleteTask.
	 */
	View delBtn = null;
	/**
	 * package_file of the theme row, set only for downloaded galleries; getPicFile uses its last
	 * path segment.
	 */
	String url = null;
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			back();
			break;
			case R.id.title_btn: {
				MobclickAgent.onEvent(this, "DeleteDownloadGallery");

				new DeleteTask().execute();
			}
				break;
			case R.id.import_btn:{
				if(mType == GalleryTabActivity.TYPE_IMPORT){
					postContacts();
					if(!Global.getImportGender(this)){
						startOldImport();
					}else{
						startImport();
					}
				} else if(mType == GalleryTabActivity.TYPE_PICK){
					if(selected >= 0){
						Intent intent = new Intent();
						// The result id holds the gallery and the 1-based position: local
						// galleries use id*100+n, e.g. gallery 1 position 4 gives 105; downloaded
						// ones use id*10000+n, e.g. gallery 12 position 0 gives 120001.
						int g_id = id * 100 + selected + 1;
						if(id > Global.LOCAL_AVATARS.length){
							g_id = id * 10000 + selected + 1;
						}
						String g_id_str = "g"+g_id;
						intent.putExtra(DATA_ID, g_id_str);
						setResult(RESULT_OK, intent);
						finish();
					}
				} else if(mType == GalleryTabActivity.TYPE_GET_CONTENT){
					Log.e(TAG, "get_content");
					MobclickAgent.onEvent(this, "ClickPickOutsideOk");
					// Local ids other than 1 leave rId at 0.
					int rId = 0;
					if(id <= Global.LOCAL_AVATARS.length){
						switch(id){
						case 1:
							// Picture n of gallery 1 is taken as the drawable whose resource id is
							// n above a0101.
							rId = R.drawable.a0101 + selected;
							break;
						}
					}
					// The returned file is gallery/<dir_id>/<pic_id>.jpg under the app's external
					// files folder, both ids passed through Utils.makeIdTo4. For downloaded
					// galleries this is the folder DownloadPreviewAdapter checks, and nothing is
					// written here.
					String pic_id = Utils.makeIdTo4(String.valueOf(selected+1));
					File dir = getExternalFilesDir("gallery");
					String dir_id = Utils.makeIdTo4(String.valueOf(id));
					File dir1 = new File(dir,dir_id);
					if(!dir1.exists()){
						dir1.mkdirs();
					}
					File f = new File(dir1, pic_id+".jpg");
					
					if(id <= Global.LOCAL_AVATARS.length){
						//本地图库从资源中写出一份
						Utils.copyResouceToFile(this, rId,f);
					}
					
					// The caller gets the file URI as the result data.
					Uri uri = Uri.fromFile(f);
					Intent intent = new Intent();
					intent.setData(uri);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			}
		case R.id.appicon_btn:
			startAppIcon();
			break;
		}
	}
	
	private void postContacts(){
		
	}

	
	/**
	 * Starts LoadingActivity with type 100 and the gallery id, then sets RESULT_OK and finishes at
	 * once.
	 */
	private void startOldImport(){
        Intent intent = new Intent(this, LoadingActivity.class);
        intent.putExtra("type", 100);
        intent.putExtra("gallery_id", id);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * The app-icon screen gets the gallery id and picture count.
	 */
	private void startAppIcon(){
		MobclickAgent.onEvent(this, "AppiconSetBtn");
		Intent intent = new Intent(this, SelectAppIconActivity.class);
		intent.putExtra("gallery_id", id);
		intent.putExtra("gallery_amount", amount);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		finish();
	}
	
	private void startImport(){
		MobclickAgent.onEvent(this, "ClickImportBtn");
		Intent intent = new Intent(this, ImportGalleryActivity.class);
		intent.putExtra("gallery_id", id);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Shows a spinner dialog, deletes the package file and the gallery folder on a worker thread,
	 * then on the UI thread marks the theme not downloaded, dismisses the dialog and closes the
	 * screen.
	 */
	class DeleteTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog = null;
		Context mContext = null;

		@Override
		protected Void doInBackground(Void... params) {
			deleteDownloadFile();
			File dir = getExternalFilesDir("gallery");
			String dir_id = Utils.makeIdTo4(String.valueOf(theme_id));
			File dir1 = new File(dir, dir_id);
			Utils.deleteFolder(dir1);
			return null;
		}

		@Override
		protected void onPreExecute() {
			mContext = GalleryPreviewActivity.this;
			dialog = new ProgressDialog(mContext);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(R.string.dialog_warning_title);
			dialog.setMessage(getText(R.string.gallery_deleting_dialog));
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setUnDown();
			// Errors from dismiss are ignored so that finish() still runs.
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {

			}
			finish();
		}

	}

	void deleteDownloadFile() {
		File f = getPicFile(url);
		if (f != null && f.exists()) {
			f.delete();
		}
	}

	/**
	 * The file name is the URL's last path segment in the app's Downloads folder, e.g. "a/b/p.zip"
	 * maps to Downloads/p.zip.
	 */
	File getPicFile(String url) {
		Uri uri = Uri.parse(url);
		String fileName = uri.getLastPathSegment();
		File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		return new File(dir, fileName);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long itemId) {
		// sel_pic_id uses the downloaded-id formula id*10000+position+1 even for local galleries.
		// Import mode opens the single-picture preview; other modes redraw the grid so the
		// highlight moves to the new cell.
		selected = position;
		bottomBtn.setEnabled(true);
		sel_pic_id = id * 10000 + position + 1;
		Global.selGalleryImgId = sel_pic_id;
		if(mType == GalleryTabActivity.TYPE_IMPORT){
			Intent intent = new Intent(this, GalleryPreviewSingleActivity.class);
			intent.putExtra("theme_id", theme_id);
			intent.putExtra("theme_count", amount);
			intent.putExtra("pos", position);
			intent.putExtra("downloaded", true);
			intent.putExtra("type", "theme");
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}else{
			mGrid.invalidateViews();
		}
	}
	
	/**
	 * Serves amount cells for a downloaded gallery from its folder under the external "gallery"
	 * directory.
	 */
	class DownloadPreviewAdapter extends BaseAdapter {
		File dir = null;

		public DownloadPreviewAdapter() {
			dir = getExternalFilesDir("gallery");
			String dir_id = Utils.makeIdTo4(String.valueOf(id));
			dir = new File(dir, dir_id);
			if(!dir.exists()){
				amount = 0;
			}
		}

		@Override
		public int getCount() {
			return amount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells keep their mask; it is set only when a cell is created.
			GalleryImageView view = (GalleryImageView) convertView;
			if (view == null) {
				view = new GalleryImageView(GalleryPreviewActivity.this);
				view.setLayoutParams(lp);
				view.setMask(getResources().getDrawable(
						R.drawable.gallery_selector));
			}

			// The selection highlight is shown only outside import mode.
			if (position == selected && mType != GalleryTabActivity.TYPE_IMPORT) {
				view.isSelected = true;
			} else {
				view.isSelected = false;
			}

			// While flinging, the id is kept as a tag so onScrollStateChanged can load the picture
			// later; otherwise the tag is cleared so that no stale id is reloaded.
			int pic_id = id * 10000 + position + 1;
			if (mBusy) {
				view.setTag(pic_id);
				view.setImageResource(R.drawable.downloading_gallery);				
			} else {
				view.setTag(null);
				Bitmap bmp = Utils.getDownloadGallery(getApplicationContext(), pic_id, true);
				view.setImageBitmap(bmp);
			}

			return view;
		}
	}

	/**
	 * Writes download_id 0 to the theme row, so the query in onCreate no longer finds this theme.
	 */
	public void setUnDown(){
		ContentValues values = new ContentValues();
		values.put("download_id", 0);
		getContentResolver().update(DBContentProvider.THEME_CONTENT_URI, values, "theme_id="+theme_id, null);
	}
	
	class LocalPreviewAdapter extends BaseAdapter {

		public LocalPreviewAdapter() {
		}

		@Override
		public int getCount() {
			return amount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * Local picture ids: gallery 1 gives 101+position, gallery 2 gives 201+position, any other
		 * gallery gives 0.
		 */
		@Override
		public long getItemId(int position) {
			long pic_id = 0;
			switch(id){
			case 1:
				pic_id = position+101;
				break;
			case 2:
				pic_id = position+201;
				break;
			}
			return pic_id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GalleryImageView view = (GalleryImageView) convertView;
			if (view == null) {
				view = new GalleryImageView(GalleryPreviewActivity.this);
				view.setLayoutParams(lp);
				
				view.setMask(getResources().getDrawable(
						R.drawable.gallery_selector));
			}
			if (position == selected && mType != GalleryTabActivity.TYPE_IMPORT) {
				view.isSelected = true;
			} else {
				view.isSelected = false;
			}

			int pic_id = (int) getItemId(position);
			if (mBusy) {
				view.setTag(pic_id);
				view.setImageResource(R.drawable.downloading_gallery);
			} else {
				view.setTag(null);
				Bitmap bmp = Utils.getResourceImage(getApplicationContext(), pic_id, true);
				view.setImageBitmap(bmp);
			}

			return view;
		}
	}

	/**
	 * True while the grid flings; both adapters then set the placeholder image and skip decoding.
	 */
	boolean mBusy = false;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Idle and touch scrolling both end the busy state. Every visible cell still tagged with a
		// pending id gets its bitmap, e.g. 120001 from the downloads and 105 from resources.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = false;
			int count = view.getChildCount();
			for (int i = 0; i < count; i++) {
				GalleryImageView t = (GalleryImageView) view.getChildAt(i);
				if (t.getTag() != null) {
					int pic_id = (Integer) t.getTag();
					Bitmap bmp = null;
					// downloaded pictures have ids above 1000, local ones below
					if(pic_id > 1000){
						bmp = Utils.getDownloadGallery(getApplicationContext(),
								pic_id, true);
					}else{
						bmp = Utils.getResourceImage(getApplicationContext(),
								pic_id, true);
					}
					t.setImageBitmap(bmp);
				}
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		}
	}

}
