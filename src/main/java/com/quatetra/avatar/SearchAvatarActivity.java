/*
 * Searches a remote avatar service for a query and shows the returned image URLs in a grid that
 * loads more when pulled up at the end. A search can start from the keyboard search action, the
 * search button, a tag button or a query passed in the launching intent. Each goes through
 * doSearch, which runs a SearchTask that fetches one page and streams each URL into both
 * avatarList and mAdapter. The tapped position, the current query and the page number are shared
 * by the task, the grid adapter, the save/shortcut dialog built in onCreate and the OK button.
 * What a tap does depends on mType: import mode opens a full preview, while the other modes enable
 * OK, which returns a saved file URI or a bitmap to the caller.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.GalleryImageView;
import com.quatetra.constant.RequestURLs;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAvatarActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher, TextView.OnEditorActionListener, PullToRefreshBase.OnRefreshListener2<GridView>{

	private final String TAG = SearchAvatarActivity.class.getName();
	
	/**
	 * Request codes for the two child screens the dialog can launch; onActivityResult tells their
	 * results apart by them.
	 */
	public static final int REQUEST_SELECT_APPICON = 1010;
	public static final int REQUEST_PICK = 1011;
	/**
	 * Intent extra holding a query; when it is non-empty, onCreate fills the search box and
	 * searches at once.
	 */
	public static final String EXTRA_QUERY = "query";
	
	EditText mSearch;
	View okBtn;
	View searchBtn;
	View searchCleanBtn;
	LinearLayout mTagList;
	GridView mGrid;
	View mProgPanel;
	
	PullToRefreshGridView mPullToRefreshGridView;
	
	ArrayAdapter<String> mAdapter; 
	
	AbsListView.LayoutParams lp;
	
	/**
	 * Grid position of the last tapped item, -1 until the first tap; the dialog, the OK button,
	 * the shortcut helpers and the adapter highlight all read it.
	 */
	int selected = -1;
	/**
	 * Taken from the "type" extra and compared with GalleryTabActivity's constants to choose
	 * between preview, returning a file URI and returning a bitmap.
	 */
	int mType = 0;
	
	AlertDialog ad = null;
	
	/**
	 * 1-based page of the current request: a new query resets it to 1, a pull-up adds one, and a
	 * failed fetch takes one back.
	 */
	int page = 1;
	
	// data
	String query;
	/**
	 * Kept in step with mAdapter so the preview screen can be given every URL loaded so far as one
	 * array.
	 */
	List<String> avatarList = new ArrayList<String>();
	
	ImageLoader imgLoader = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_avatar);
		
		mProgPanel = findViewById(R.id.prog_panel);
		// Hidden until a first-page search starts; SearchTask shows and hides it.
		mProgPanel.setVisibility(View.INVISIBLE);
		
		mSearch = (EditText) findViewById(R.id.search_text);
		mSearch.addTextChangedListener(this);
		mSearch.setOnEditorActionListener(this);
		
		searchCleanBtn = findViewById(R.id.search_clear);
		searchCleanBtn.setVisibility(View.INVISIBLE);
		searchCleanBtn.setOnClickListener(this);
		Intent intent = getIntent();
		mType = intent.getIntExtra("type", 0);
		
		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		
		btn = findViewById(R.id.search_btn);
		btn.setOnClickListener(this);
		
		okBtn = findViewById(R.id.ok_btn);
		// OK stays hidden and disabled here; doSearch shows it outside import mode, and a grid tap
		// enables it.
		okBtn.setEnabled(false);
		okBtn.setOnClickListener(this);
		okBtn.setVisibility(View.GONE);
		
		Global.init(this);
		// One layout shared by every cell that AvatarAdapter.getView creates.
		lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		
		imgLoader = ImageLoader.getInstance();
		// The text view id is 0 because AvatarAdapter overrides getView and builds its own image
		// views.
		mAdapter = new AvatarAdapter(this, 0);
		
		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		// Only pulling from the end is enabled, so onPullUpToRefresh is the only refresh callback
		// that does work.
		mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullToRefreshGridView.setOnRefreshListener(this);
		
		mGrid = mPullToRefreshGridView.getRefreshableView();
		mGrid.setOnItemClickListener(this);
		mGrid.setAdapter(mAdapter);
		// Image loading pauses while the grid flings but keeps going during a normal touch scroll.
		PauseOnScrollListener listener = new PauseOnScrollListener(imgLoader, false, true);
		mGrid.setOnScrollListener(listener);
		
		mTagList = (LinearLayout) findViewById(R.id.tag_list);
		int cnt = mTagList.getChildCount();
		// Tag buttons sit one level deep inside LinearLayout rows; each one gets this as its
		// listener, and onClick's default branch treats any Button as a tag search.
		for( int i=0;i<cnt;i++) {
			View v = mTagList.getChildAt(i);
			if(v instanceof LinearLayout ) {
				ViewGroup vg = (ViewGroup) v;
				int c = vg.getChildCount();
				for( int j=0;j<c;j++) {
					View tagBtn = vg.getChildAt(j);
					tagBtn.setOnClickListener(this);
				}
			}
		}
		
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		// The dialog positions 0 to 3 map to the switch below; position 3 (cancel) reaches the
		// default branch and only dismisses.
		String[] choices = {getString(R.string.save_to_album), "设为应用桌面图标", "设为联系人桌面图标", getString(R.string.cancel)};
		ListAdapter adapter = new ArrayAdapter<String>(this, R.layout.alert_choice_item, R.id.alert_choicd_item_tv, choices);
		ab.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
				{
					// Needs selected to be a valid grid position, so the dialog only makes sense
					// after a tap.
					String image_url = mAdapter.getItem(selected);
					String pic_save_file_name = Utils.getPicSaveFileName(image_url);
					boolean succ = false;
					// The image is only written when a save file name can be derived; otherwise
					// succ stays false and no toast appears, but the second analytics event is
					// still logged.
					if( pic_save_file_name != null ) {
						File tar_file = Utils.getTaoaoAlbumFile(pic_save_file_name);
						Bitmap bmp = Utils.getImage(image_url);
						succ = Utils.saveBitmap2file(bmp, tar_file);
					}
					if( succ ) {
						Utils.refreshAlbum(getApplicationContext());
						Toast.makeText(SearchAvatarActivity.this, "已存至sd卡中“头像淘淘”文件夹", Toast.LENGTH_SHORT).show();
						MobclickAgent.onEvent(SearchAvatarActivity.this, "SaveThemeAavtarToAlbum");
					}
					MobclickAgent.onEvent(SearchAvatarActivity.this, "search_savePicToLocal");
					break;
				}
				case 1:
				{
					// The chosen app comes back through onActivityResult under
					// REQUEST_SELECT_APPICON.
					Intent intent = new Intent(SearchAvatarActivity.this, SelectAppIconActivity.class);
					startActivityForResult(intent, REQUEST_SELECT_APPICON);
					overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					MobclickAgent.onEvent(SearchAvatarActivity.this, "search_clickSetAppShortcut");
				}
					break;
				case 2:
				{
					// Opens the system contact picker; the picked contact URI comes back under
					// REQUEST_PICK.
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, REQUEST_PICK);
					overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					MobclickAgent.onEvent(SearchAvatarActivity.this, "search_clickContactShortcut");
				}
					break;
				default:
					break;
				}
			}
		});
		ad = ab.create();
		
		String extra_query = getIntent().getStringExtra(EXTRA_QUERY);
		
		// A non-empty query from the launching intent starts a search straight away.
		if(!TextUtils.isEmpty(extra_query)) {
			mSearch.setText(extra_query);
			doSearch(extra_query);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The position is stored first so both branches and the adapter's highlight see it.
		selected = pos;
		if(mType == GalleryTabActivity.TYPE_IMPORT ) {
			// The preview gets the whole loaded list together with the page and query, so it has
			// the same results the grid shows.
			String[] avatarArr = avatarList.toArray(new String[0]);
			
			Intent intent = new Intent(this, GalleryPreviewSingleActivity.class);
			intent.putExtra("pos", pos);
			intent.putExtra("theme_count", avatarArr.length );
			intent.putExtra("type", "search");
			intent.putExtra("avatar_arr", avatarArr);
			
			intent.putExtra("page", page);
			intent.putExtra("query", query);
			startActivity( intent );
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
		else {
			// Rebinds the visible cells so getView moves the highlight to the new selection.
			mGrid.invalidateViews();
			okBtn.setEnabled(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed child results are ignored.
		if( resultCode == RESULT_OK ) {
			String pName, short_cut_name;
			switch (requestCode) {
			case REQUEST_SELECT_APPICON:
				// The package and shortcut name from the app picker are passed to
				// doAddAppShortCut, which uses the selected avatar as the icon.
				pName = data.getStringExtra(ShortCutActivity.SHORT_CUT_PACKAGENAME);
				short_cut_name = data.getStringExtra(ShortCutActivity.SHORT_CUT_NAME);
				doAddAppShortCut(pName, short_cut_name);
				MobclickAgent.onEvent(SearchAvatarActivity.this, "search_clickSetAppShortcutOK");
				break;
			case REQUEST_PICK: {
				Uri contactData = data.getData();
				Bitmap bmp = getShortCutIcon();
				Utils.addPhoneShortCut(this, contactData, bmp);
				MobclickAgent.onEvent(SearchAvatarActivity.this, "search_clickContactShortcutOK");
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * 为桌面添加应用快捷方式
	 */
	private void doAddAppShortCut(String pName, String name)
	{
		// Does nothing unless a package name came back and an avatar has been tapped.
		if( !TextUtils.isEmpty(pName) && selected > -1 ) {
			Bitmap bmp = getShortCutIcon();
			sendBroadcast( Utils.addAppShortCut(pName, name, bmp));
			Toast.makeText(this, "创建成功，去桌面看看吧", Toast.LENGTH_SHORT).show();
		}
	}
	
	private Bitmap getShortCutIcon() {
		// Loads the selected avatar through Utils.getImage and scales it to a square of
		// Global.LAUNCHER_ICON_SIZE on each side.
		Bitmap orginBMP = Utils.getImage( mAdapter.getItem( selected ) );
		return Utils.resizeImage(orginBMP, Global.LAUNCHER_ICON_SIZE, Global.LAUNCHER_ICON_SIZE);
	}
	
	void back() {
		finish();
		this.overridePendingTransition(0, R.anim.push_right_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through back() so closing uses the same exit animation as the back
		// button.
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			back();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			back();
			break;
		case R.id.search_btn:
			doSearch(mSearch.getText());
			break;
		case R.id.search_clear:
			mSearch.setText("");
			// Calling afterTextChanged with null follows its empty-text path and hides the clear
			// button.
			afterTextChanged(null);
			break;
		case R.id.ok_btn:
		{
			String image_url = mAdapter.getItem(selected);
			// 通过图片路径加载
			if (mType == GalleryTabActivity.TYPE_GET_CONTENT){
				String pic_save_file_name = Utils.getPicSaveFileName(image_url);
				if( pic_save_file_name != null ) {
					File tar_file = Utils.getTaoaoAlbumFile(pic_save_file_name);
					Bitmap bmp = Utils.getImage(image_url);
					if( Utils.saveBitmap2file(bmp, tar_file)) {
						Uri uri = Uri.fromFile(tar_file);
						Intent intent = new Intent();
						intent.setData(uri);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
			// 通过图片url加载
			else if( mType == GalleryTabActivity.TYPE_PICK) {
				Intent intent = new Intent();
				Bitmap bmp = Utils.getImage(image_url);
				intent.putExtra("data", bmp);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
		default:
			// Any other Button is a tag button, and its label becomes the query.
			if(v instanceof Button ) {
				String tag = ((Button)v).getText().toString();
				mSearch.setText(tag);
				doSearch(tag); 
			}
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = false;
		// IME_NULL covers the Enter key; the return value marks the event as handled only when a
		// search actually started.
		if( actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL ) {
			ret = doSearch( v.getText() );
		}
		return ret;
	}
	
	private boolean doSearch(CharSequence text) {
		// The analytics event is chosen by mode before any check of the input.
		if (mType == GalleryTabActivity.TYPE_GET_CONTENT){
			MobclickAgent.onEvent(SearchAvatarActivity.this, "getContentClickSearchOK");
		}
		else{
			MobclickAgent.onEvent(SearchAvatarActivity.this, "ClickSearchOKBtn");
		}
		boolean ret = false;
		// OK becomes visible outside import mode but stays disabled until a grid tap.
		if(mType != GalleryTabActivity.TYPE_IMPORT)
			okBtn.setVisibility(View.VISIBLE);
		okBtn.setEnabled(false);
		
		if(!TextUtils.isEmpty(text)) {
			mTagList.setVisibility(View.GONE);
			String input = text.toString();
			if(!TextUtils.isEmpty(input)) {
				// Submitting the current query again starts no task and returns false, so "cat"
				// twice fetches only once; a new query resets page to 1 so onPreExecute clears the
				// old results.
				if(query == null || !query.equals(input)) {
					page = 1;
					query = input;
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard so the results are not covered.
					if (imm.isActive() && !TextUtils.isEmpty(mSearch.getText())) {
						imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
					}
					SearchTask task = new SearchTask();
					task.execute();
					ret = true;
				}
			}
		}else {
			Toast.makeText(this, "请输入头像名称", Toast.LENGTH_SHORT).show();
		}
		return ret;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = "";
		if(s != null ) {
			text = s.toString();
		}
		// The clear button is shown only while the box holds text.
		if(text.length()>0) {
			searchCleanBtn.setVisibility(View.VISIBLE);
		}
		else {
			searchCleanBtn.setVisibility(View.INVISIBLE);
		}
		text.trim();
		
	}
	
	/**
	 * Fetches one page of results for the query captured when the task is created; its UI
	 * callbacks run on the main thread, and doInBackground reads page and q.
	 */
	class SearchTask extends AsyncTask<Void, String, Void> {
		
		/**
		 * Set in doInBackground and read in onPostExecute to decide whether the fetch failed.
		 */
		boolean succ = false;
		// the query this task asks for; a newer search drops its results
		final String q = query;
		
		@Override
		protected void onProgressUpdate(String... values) {
			if( values != null  && values.length > 0 && q.equals(query) ) {
				// Each URL is added to both lists together so adapter positions and avatarList
				// indexes stay the same.
				String val = values[0]; 
				avatarList.add( val );
				mAdapter.add( val );
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Page 1 means a fresh query, so old results are cleared and the panel is shown; later
			// pages append to what is already there.
			if( page == 1 ) {
				mProgPanel.setVisibility(View.VISIBLE);
				mAdapter.clear();
				avatarList.clear();
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mPullToRefreshGridView.onRefreshComplete();
			mProgPanel.setVisibility(View.INVISIBLE);
			// Scrolls to the first item of the page just loaded, assuming 60 items per page: page
			// 3 scrolls to position 120.
			mGrid.smoothScrollToPosition( ( page -1 ) * 60 );
			if( !succ  ) {
				Toast.makeText(SearchAvatarActivity.this, "好像网络不给力哦，请稍后再试", Toast.LENGTH_SHORT).show();
				// the failed page is asked for again by the next pull
				page--;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The URL is the service base plus imei, the URL-encoded query and the page number,
			// for example ending in "&page=2" after one pull-up.
			StringBuilder urlSB = new StringBuilder(RequestURLs.getSearchAvatarURL(SearchAvatarActivity.this));
			urlSB.append("imei=").append(Global.IMEI);
			urlSB.append("&query=").append(URLEncoder.encode(q));
			urlSB.append("&page=").append(page);
			String url = urlSB.toString();
			String res = Utils.getUrl(url);
			// Any non-empty response counts as success, even if it cannot be parsed or has no
			// "data" array; only an empty response counts as failure.
			if( !TextUtils.isEmpty(res) ) {
				try {
					JSONObject obj = new JSONObject(res);
					if( obj.has("data")) {
						JSONArray arr = obj.getJSONArray("data");
						// Each string in "data" is published on its own, so cells appear one by
						// one through onProgressUpdate.
						for( int i=0 ; i< arr.length() ; i++ ) {
							String item = arr.getString(i);
							publishProgress(item);
						}
					}
				} catch (JSONException e) {
				}
				succ = true;
			}
			else {
				succ = false;
			}
			return null;
		}
		
	}

	class AvatarAdapter extends ArrayAdapter<String> {
		
		public AvatarAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Recycled cells are reused; new ones get the shared layout and the selector mask.
			GalleryImageView view = (GalleryImageView) convertView;
			if( view == null ) {
				view = new GalleryImageView(SearchAvatarActivity.this);
				view.setLayoutParams(lp);
				view.setMask(getResources().getDrawable(R.drawable.gallery_selector));
			}
			// Only the selected position is highlighted, and never in import mode.
			if( pos == selected && mType != GalleryTabActivity.TYPE_IMPORT ) {				
				view.isSelected = true;
			}
			else {
				view.isSelected = false;
			}
			final String image_url = getItem(pos);
			
			// The image is loaded asynchronously by ImageLoader into the cell using the shared
			// display options.
			imgLoader.displayImage(image_url, view, Global.displayOptions);
			
			view.setTag(pos);
			
			return view;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking is started in onResume and stopped in onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<GridView> refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		// Before any search there is no next page to load.
		if (query == null) {
			mPullToRefreshGridView.onRefreshComplete();
			return;
		}
		// Incremented before the task is created so doInBackground asks for the next page;
		// onPostExecute takes it back if the fetch fails.
		page += 1;
		SearchTask task = new SearchTask();
		task.execute();
	}
}
