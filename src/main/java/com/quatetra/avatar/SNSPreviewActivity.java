/*
 * Shows a grid of friend avatar images cached on external storage for one social network, and lets
 * the user pick one. On creation the grid is filled from the cache. If the cache is empty, or when
 * the title button is pressed, GetFriUrls asks a server for avatar URLs using the logged-in user's
 * id. It downloads each image, saves it under a name derived from the MD5 of its URL, then reloads
 * the grid from the cache. The "type" extra sets the mode: a tap either opens a single-image
 * preview or selects a file that the OK button returns to the caller.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.GalleryImageView;
import com.quatetra.constant.SNSType;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNSPreviewActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	GridView mGrid;
	MyAdapter mAdapter;
	AbsListView.LayoutParams lp;
    /**
     * Adapter position of the last tapped cell; -1 means none, so no cell is drawn selected before
     * the first tap.
     */
    int selected = -1;
    int mType = 0;
    Button bottomBtn = null;
    /**
     * True only while the grid flings; MyAdapter then shows a placeholder and tags the view with
     * its file so onScrollStateChanged can decode it once scrolling settles.
     */
    boolean mBusy = false;
    ImageLoader imgLoader = null;
    /**
     * File of the last tapped cell, read by the OK button and by onActivityResult.
     */
    File sel_fn;
    CRC32 mCRC32;
    /**
     * Shared digest that getMD5 resets before each use, so one URL's bytes never carry into the
     * next hash.
     */
    MessageDigest algorithm = null;

    /**
     * Network id from the "snstype" extra; it picks the cache folder, the login token and the id
     * prefix used by GetFriUrls.
     */
    int snstype;
    View prog_panel;
    TextView prog_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_gallery_preview);
        Global.init(this);
        
        View btn;
        btn = findViewById(R.id.back_btn);
        btn.setOnClickListener(this);

        btn = findViewById(R.id.title_btn);
        btn.setOnClickListener(this);
        ((Button)btn).setText("刷新");
        
        mType = getIntent().getIntExtra("type", 0);
        
        prog_panel = findViewById(R.id.prog_panel);
        prog_panel.setVisibility(View.GONE);
        prog_text = (TextView)findViewById(R.id.prog_text);
        
        lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        imgLoader = ImageLoader.getInstance();
        mGrid = (GridView)findViewById(android.R.id.list);
        mGrid.setOnScrollListener(this);
        mGrid.setOnItemClickListener(this);
        mAdapter = new MyAdapter(this, 0);
        bottomBtn = (Button)findViewById(R.id.import_btn);
        bottomBtn.setVisibility(View.GONE);
        // In import mode the OK button stays hidden because taps open a preview instead; in other
        // modes it starts disabled until onItemClick records a selection.
        if (mType != GalleryTabActivity.TYPE_IMPORT) {
        	bottomBtn.setOnClickListener(this);
        	bottomBtn.setText(getString(android.R.string.ok));
        	bottomBtn.setVisibility(View.VISIBLE);
        	bottomBtn.setEnabled(false);
        }
        try {
			algorithm = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		
		}
        
        TextView tv = (TextView) findViewById(R.id.header_text);
        String str =getIntent().getExtras().getString("title");
        tv.setText(str);
        snstype = getIntent().getExtras().getInt("snstype",0);
        
        // The server is contacted only when the cache holds nothing; otherwise only the refresh
        // button starts a download.
        boolean load = LoadFromSD();
        if (!load) {
        	new GetFriUrls().execute();
        }

        mGrid.setAdapter(mAdapter);
    }
    
    /**
     * Hex MD5 of the string's default-charset bytes, so each image URL maps to one stable file
     * name and a repeated download overwrites the same file.
     */
    private String getMD5(String str) {
        algorithm.reset();
        algorithm.update(str.getBytes());
        return Utils.toHexString(algorithm.digest());
    }
   
    /**
     * Replaces the adapter contents with the files Utils returns for snstype and reports true only
     * when at least one file was added.
     */
    private boolean LoadFromSD() {
    	
    	mAdapter.clear();
    	List<File> li =  Utils.LoadSNSAvatarFromSD(this,snstype);
		if (li.size() > 0) {
			for (File fn : li) {
				mAdapter.add(fn);
			}
		}
		
		return mAdapter.getCount() > 0;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_btn: {
            onBackPressed();
            break;
        }
        case R.id.title_btn: {
        	new GetFriUrls().execute();
            break;
        }
        case R.id.import_btn: {
            // Pick mode hands the decoded bitmap back through the shared Global.designBmp field
            // with an empty result intent; get-content mode returns the file as a file URI
            // instead.
            if (mType == GalleryTabActivity.TYPE_PICK) {
                Intent intent = new Intent();
                Bitmap bmp = Utils.getLocalImage(this, sel_fn, false);
                Global.designBmp = bmp;
                setResult(RESULT_OK, intent);
                finish();
            } else if (mType == GalleryTabActivity.TYPE_GET_CONTENT) {
                Uri uri = Uri.fromFile(sel_fn);
                Intent intent = new Intent();
                intent.setData(uri);
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
        }
        }
		
	}
	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Both idle and touch-scroll end the busy period: each visible cell still tagged with a
        // file during a fling gets its bitmap decoded here.
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
            mBusy = false;
            int count = view.getChildCount();
            for(int i = 0; i < count; i++) {
            	GalleryImageView t = (GalleryImageView)view.getChildAt(i);
            	if (t.getTag() != null){
                    File image_fn = (File)t.getTag();
                    Bitmap bmp = Utils.getLocalImage(this, image_fn, false);
                    t.setImageBitmap(bmp);
            	}
            }
            break;
        }
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
            mBusy = true;
            break;
        }
        }
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // invalidateViews makes getView run again for the visible cells, moving the selection mark
        // to pos.
        selected = pos;
        mGrid.invalidateViews();
        bottomBtn.setEnabled(true);
        sel_fn = mAdapter.getItem(pos);
        if (mType == GalleryTabActivity.TYPE_IMPORT) {
        	Intent intent = new Intent(this, GalleryPreviewSingleActivity.class);
        	intent.putExtra("pos", pos);
        	intent.putExtra("theme_count", mAdapter.getCount());
        	intent.putExtra("type","sns");
        	intent.putExtra("sns_type",snstype);
        	startActivity(intent);
        }
	}
	
	public final static int REQUEST_SELECT_APPICON = 1010;	
	public final static int REQUEST_PICK = 1011;	
	/**
	 * On an OK result the selected file is decoded and scaled to launcher icon size. The request
	 * code then decides between an app shortcut, using the package and name extras, and a contact
	 * shortcut, using the contact URI in the result data.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
        	Bitmap orginBMP = Utils.getLocalImage(this, sel_fn, false);
        	Bitmap bmp = Utils.resizeImage(orginBMP, Global.LAUNCHER_ICON_SIZE, Global.LAUNCHER_ICON_SIZE);

            switch (requestCode) {
            case (REQUEST_SELECT_APPICON): {
            	String pName = data.getStringExtra(ShortCutActivity.SHORT_CUT_PACKAGENAME);
            	String short_cut_name =data.getStringExtra(ShortCutActivity.SHORT_CUT_NAME);
            	doAddAppShortCut(pName, short_cut_name, bmp);
                break;
            }
            case (REQUEST_PICK): {
                Uri contactData = data.getData();
                Utils.addPhoneShortCut(this, contactData, bmp);
                MobclickAgent.onEvent(this, "search_clickContactShortcutOK");
                break;
            }
            default:
                break;
            }
        }
    }
	
	/**
	 * An empty package name means no shortcut is added.
	 */
	private void doAddAppShortCut(String pName ,String name, Bitmap bmp){
		if(!TextUtils.isEmpty(pName)){
			Utils.addAppShortCut(this, pName, name, bmp);
		}
	}

	class MyAdapter extends ArrayAdapter<File> {
		public MyAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Recycled views are reused as they are; only new views get layout params and the
			// selector mask.
			GalleryImageView view = (GalleryImageView)convertView;
			if (view == null) {
				view = new GalleryImageView(SNSPreviewActivity.this);
				view.setLayoutParams(lp);
				view.setMask(getResources().getDrawable(R.drawable.gallery_selector));
			}
			// The selection mark is drawn only outside import mode, matching the OK button being
			// hidden there.
			if (pos == selected  && mType != GalleryTabActivity.TYPE_IMPORT){
				view.isSelected = true;
			} else {
				view.isSelected = false;
			}
			
            File image_fn = getItem(pos);
            // During a fling the file is kept in the tag and a placeholder shown; otherwise the
            // bitmap is decoded now and the tag cleared so the idle pass does not decode it twice.
            if (mBusy) {
                view.setTag(image_fn);
                view.setImageResource(R.drawable.downloading_gallery);
            } else {
                Bitmap bmp = Utils.getLocalImage(SNSPreviewActivity.this, image_fn, false);
                view.setImageBitmap(bmp);
                view.setTag(null);
            }
			return view;
		}
	}
	
	/**
	 * Three stages: onPreExecute on the UI thread builds tuid, doInBackground downloads and saves
	 * the images, and onPostExecute either reloads the grid or closes the screen.
	 */
	class GetFriUrls extends AsyncTask <Void, Integer ,Void>{
		String tuid ="";
		int total_cnt = 0;
		List<String> items = new ArrayList<String>();
		/**
		 * An analytics event is logged for the chosen network, and uid is set only when that
		 * network has a valid login; otherwise tuid stays empty, doInBackground does nothing, and
		 * onPostExecute sees zero items.
		 */
		protected void onPreExecute() {
			prog_panel.setVisibility(View.VISIBLE);
			mCRC32 = new CRC32();
			String uid = null;
			if(snstype == SNSType.TYPE_WEIBO) {
				// Weibo
				MobclickAgent.onEvent(SNSPreviewActivity.this, "snsPackWeibo");
				if(!Global.weiboNotLogin()){
					uid = Global.gWeiboToken.uid;
				}
			} else if (snstype == SNSType.TYPE_QQ) {
				// QQ
				MobclickAgent.onEvent(SNSPreviewActivity.this, "snsPackQQ");
				if (Global.gTencentToken != null && Global.gTencentToken.token.isSessionValid()) {
					uid = Global.gTencentToken.uid;
				}
			} else if (snstype == SNSType.TYPE_RENREN) {
				// Renren
				MobclickAgent.onEvent(SNSPreviewActivity.this, "snsPackRenren");
				if(Global.gRenren.hasLogin()){
					uid = String.valueOf(Global.gRenren.getUserId());
				}
			}
			if (!TextUtils.isEmpty(uid)) {
				tuid = SNSType.getPrefix(snstype) + uid;
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// With no user id all network work is skipped.
			if (!TextUtils.isEmpty(tuid)) {
				String url = "https://open.example/avatar/v1/get_fri_image_url?imei=" + Global.IMEI;
				// Uri.encode percent-escapes the id so it cannot break the query string.
				url += "&tuid=" + Uri.encode(tuid);
				String resp = Utils.getUrl(url);
				if (!TextUtils.isEmpty(resp)) {
					try {
						JSONObject root = new JSONObject(resp);
						JSONArray arr = root.getJSONArray("urls");
						// A JSONException ends parsing but keeps the URLs added before it.
						for(int i = 0; i < arr.length(); ++i) { 		
							String item = arr.getString(i);
							items.add(item);
						}
						
					} catch (JSONException e) {
					}
					
				}
				// Set before any download so the progress text has its denominator from the first
				// update.
				total_cnt = items.size();
				// Cache folder "gallery/<snstype>" under the app's external files directory,
				// created if missing; for example snstype 2 gives "gallery/2".
				File f = getExternalFilesDir("gallery/" + snstype);
				if (!f.exists()) {
					f.mkdirs();
				}
				for (int i=0; i<total_cnt; i++) {
					String item = items.get(i);
					String md5 = getMD5(item) + ".jpg";
					boolean emptyFlag = false;
					byte[] data = Utils.getImageRawByte(item);
					if (data != null) {
						// The cheap length test gates the checksum, so only images of exactly
						// these two sizes are hashed.
						if (data.length == 9638 || data.length == 7121) {
							mCRC32.reset();
							mCRC32.update(data);
							long crc32 = mCRC32.getValue();
							if (crc32 == 1996907636 || crc32 == 982132640) {
								// known placeholder avatar images are skipped
								emptyFlag = true;
							}
						}
					}

					// Progress is published for each image that arrived and was not flagged, even
					// if decoding fails; the text shows the index i, so the last of 10 images
					// reads "9/10".
					if (!emptyFlag && data != null ) {
						Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (bmp != null) {
							if (snstype == SNSType.TYPE_RENREN) {
								// crop Renren avatars to a square
								bmp = Utils.makeBitmapSquare(bmp);	
							}
							// Saved as the URL's MD5 plus ".jpg", so LoadFromSD later finds it in
							// the same folder.
							Utils.saveBitmap2file(bmp, new File(f,md5));
						}
						publishProgress(i);
					}
				}
			}
			return null;
		}
		
		protected void onProgressUpdate(Integer... values) {
			final Integer i = values[0];
			if (i != null ) {
				prog_text.setText("加载中 " + i + "/" + total_cnt);	
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			prog_panel.setVisibility(View.GONE);
			// With no URLs the screen closes with a message; otherwise the grid is rebuilt from
			// the cache, which now includes the files just saved.
			if (items.size() == 0) {
				finish();
				Toast.makeText(SNSPreviewActivity.this, "无法读取好友列表，请稍后重试", Toast.LENGTH_SHORT).show();
			} else {
				LoadFromSD();
			}
		}
	}
	
}
