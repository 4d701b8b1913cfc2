/*
 * Matches the device's contacts that have no photo against an avatar gallery on a server, shows
 * one proposed avatar per distinct display name in a grid, and then writes the chosen avatars into
 * the contacts. The flow runs from onCreate to a consent dialog, then to ImportTask. ImportTask
 * reads stored genders, groups photo-less contacts by name into contactNameMap, posts the names,
 * and fills genderFile and li from the reply before its UI-thread callback copies li into the
 * adapter. Taps toggle an item's gender and redraw it from genderFile. The OK button runs
 * ImportSetTask, which walks each name's contact chain. The setting flag blocks taps during that
 * write, and mBusy defers bitmap loading while the grid is flung.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.avatar.share.ShareActivity;
import com.quatetra.avatar.task.ImportGalleryTask;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.PeopleGenderView;
import com.quatetra.constant.RequestURLs;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three header buttons and as the grid's scroll listener.
 */
public class ImportGalleryActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener{
	
	private static final String TAG = ImportGalleryActivity.class.getName();
	
	public static final String EXTRA_GALLERY_ID = "gallery_id";
	
	TextView mMsg;
	TextView mProgText;
	View btnBack;
	View btnShare;
	View btnOK;
	View mProgressBar;
	
	/**
	 * Per-row view cache kept as the row's tag; busy marks a row drawn with the placeholder during
	 * a fling, which onScrollStateChanged later fills in.
	 */
	class Holder{
		public PeopleGenderView pgv;
		public View female;
		public View male;
		public TextView tv;
		public PeopleGender p;
		public boolean busy;
		
		public Holder(){
			busy = true;
		}
	}
	
	/**
	 * One grid entry per distinct display name; gender is -1 until set, a positive imgId means a
	 * bundled drawable, save_id names the gallery file, and empty means no avatar exists for the
	 * chosen gender.
	 */
	class PeopleGender{
		public static final int MALE = 1;
		public static final int FEMALE = 2;
		
		public String name;
		public int gender;
		public int imgId;
		public int save_id;
		public Bitmap bmp;
		public boolean empty; 
		
		public PeopleGender(String name){
			this.name = name;
			this.gender = -1;
			this.imgId = -1;
			this.save_id = -1;
			this.bmp = null;
			this.empty = false;
		}
		
		public PeopleGender(String name, int gender){
			this.name = name;
			this.gender = gender;
			this.imgId = -1;
			this.save_id = -1;
			this.bmp = null;
			this.empty = false;
		}
		
		/**
		 * Checks empty first, then a positive imgId, and otherwise loads the gallery file by
		 * save_id; the grid passes preview true and the write task passes false.
		 */
		public Bitmap getAvatarBmp(Context context, boolean preview){
			Bitmap bmp;
			if(empty){
				bmp = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.default_contact)).getBitmap();
			}else if(imgId > 0){
				bmp = ((BitmapDrawable)context.getResources().getDrawable(imgId)).getBitmap();
			}else{
				bmp = Utils.getDownloadGallery(context, save_id, preview);
			}
			return bmp;
		}
	}
	
	class ImportGalleryAdapter extends ArrayAdapter<PeopleGender> implements AdapterView.OnItemClickListener{
		
		public ImportGalleryAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		private Context mContext;
		
		LayoutInflater mInflater = null;

		/**
		 * Reuses convertView and its Holder; while flinging it only shows a placeholder and marks
		 * the row busy, so decoding is left for when scrolling settles.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				v = mInflater.inflate(R.layout.import_gallery_item, parent, false);
			}
			Holder holder;
			if(v.getTag() != null){
				holder = (Holder)v.getTag();
			}else{
				holder = new Holder();
				holder.pgv = (PeopleGenderView)v.findViewById(R.id.item_avatar);
				holder.female = v.findViewById(R.id.female_mask);
				holder.male = v.findViewById(R.id.male_mask);
				holder.tv = (TextView)v.findViewById(R.id.name);
				
				v.setTag(holder);
			}
			
			PeopleGender p = getItem(pos);
			holder.p = p;
			
			if(mBusy){
				holder.busy = true;
				
				holder.pgv.setImageResource(R.drawable.downloading_gallery);
				holder.tv.setText("加载中...");
				
			}else{
				holder.busy = false;
				
				// Both masks are shown and then the opposite one is hidden, so a gender other than
				// 1 or 2 leaves both visible.
				holder.female.setVisibility(View.VISIBLE);
				holder.male.setVisibility(View.VISIBLE);
				
				holder.tv.setText(p.name);
				if(p.gender == PeopleGender.FEMALE){
					holder.male.setVisibility(View.INVISIBLE);
				}else if(p.gender == PeopleGender.MALE){
					holder.female.setVisibility(View.INVISIBLE);
				}
				
				holder.pgv.setImageBitmap(p.getAvatarBmp(mContext, true));
			}
			return v;
		}

		/**
		 * Does nothing while ImportSetTask is writing; MALE becomes FEMALE and any other value,
		 * including -1, becomes MALE, and then a random file of the new gender is chosen.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			if(setting){
				return;
			}
			
			Holder holder = (Holder)v.getTag();
			PeopleGender p = getItem(pos);
			
			if(p.gender == PeopleGender.MALE){
				p.gender = PeopleGender.FEMALE;
				
				holder.female.setVisibility(View.VISIBLE);
				holder.male.setVisibility(View.INVISIBLE);
			}else{
				p.gender = PeopleGender.MALE;
				
				holder.female.setVisibility(View.INVISIBLE);
				holder.male.setVisibility(View.VISIBLE);
			}
			
			// With no file for that gender the item turns empty and the default contact picture is
			// drawn below, so the toast only informs.
			boolean ret = setBmpId(p);
			if(!ret){
				Toast.makeText(mContext, "本头像包无此性别头像，暂不添加", Toast.LENGTH_SHORT).show();
			}
			
			holder.pgv.setImageBitmap(p.getAvatarBmp(mContext, true));
		}
	}
	
	/**
	 * Builds the match list off the UI thread and hands each matched name to the UI thread through
	 * publishProgress.
	 */
	class ImportTask extends AsyncTask<Void, PeopleGender, Void>{
        Context mContext;
        /**
         * Set to 1 when cancelled and to 2 when the reply is missing, empty or fails to parse.
         */
        int error = 0;
        /**
         * Filled by onPreExecute and sent as the amount parameter.
         */
        int gallery_amount = 0;
        /**
         * Counts queried contacts, not distinct names; 0 selects the failure message in
         * onPostExecute.
         */
        int post_data_len = 0;
        
        ImportTask(Context context){
            mContext = context;
        }
        
        /**
         * Set when the post returned null, so the no-match dialog shows the network message
         * instead.
         */
        boolean ret_null = false;
        
        @Override
        protected Void doInBackground(Void... params) {
            // Loads the stored gender per lookup key from the app's own match table, so names sent
            // to the server can carry a known gender.
            Cursor c1 = cr.query(DBContentProvider.MATCH_CONTENT_URI, new String[]{ 
            		"_id", "lookupKey", "gender" }, 
            		null, null, null);
            if(c1 != null){
            	while(c1.moveToNext()){
            		String lookupKey = c1.getString(1);
            		int gender = c1.getInt(2);
            		if(lookupKey != null){
            			genderMap.put(lookupKey, gender);
            		}
            	}
            	try{
            		c1.close();
            	}catch(Exception e){
            	}
            }
            
            // The selection keeps only contacts whose PHOTO_ID is null or 0.
            Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY }, 
            		"(" + ContactsContract.Contacts.PHOTO_ID + " ISNULL OR " + ContactsContract.Contacts.PHOTO_ID + "=0)", 
                    null, null);
            JSONArray nameJson = new JSONArray();
            int contactsAmount = 0;
            // Cancellation is checked once here and then again per reply entry.
            if(isCancelled()){
                error = 1;
            }else {
                if (c != null) {
                    while (c.moveToNext()) {
                        long contactId = c.getLong(0);
                        String name = c.getString(1);
                        String lookupKey = c.getString(2);
                        
                        contactsAmount++;
                        
                        ImportGalleryTask.ContactItem newContact = new ImportGalleryTask.ContactItem();
                        newContact.id = contactId;
                        newContact.lookupKey = lookupKey;
                        
                        // Contacts with the same display name are chained newest first, and only
                        // the first one adds a JSON object; for example, three contacts with one
                        // name give one object and a chain of three, with the gender taken from
                        // the first contact's lookup key.
                        ImportGalleryTask.ContactItem existContact = contactNameMap.get(name);
                        if (existContact != null) {
                            newContact.next = existContact;
                        }else {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("name", name);
                                Integer g = genderMap.get(lookupKey);
                                if (g != null) {
                                    obj.put("gender", g);
                                }
                            }catch(JSONException ex) {
                            }
                            nameJson.put(obj);
                        }
                        
                        contactNameMap.put(name, newContact);
                    }
                    try{
	                    c.close();
                    }catch(Exception e){
                    	Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
                
                // The query string is appended directly to the base URL returned by RequestURLs.
                StringBuilder urlSB = new StringBuilder(RequestURLs.getThemeAvatarGenderURL(mContext));
                urlSB.append("tid=").append(gallery_id);
                urlSB.append("&amount=").append(gallery_amount);
                urlSB.append("&imei=").append(Global.IMEI);
                String ret = null;
                
                post_data_len = contactsAmount;
                // With no contacts no request is made, and an empty array is parsed, so no items
                // are produced.
                if(contactsAmount > 0){
                    ret = Utils.doJSONLPost(urlSB.toString(), nameJson.toString());
                    if(ret == null) ret_null = true;
                }else
                    ret = new JSONArray().toString();
                
                if(!TextUtils.isEmpty(ret)){
                    try {
                        JSONArray arr = new JSONArray(ret);
                        for(int i=0; i<arr.length(); i++){
                            if(isCancelled()){
                                error = 1;
                                return null;
                            }
                            
                            // Each entry gives a name, a file position and a gender; an optional
                            // file2 is pooled under the opposite gender, so a later gender toggle
                            // can pick it.
                            JSONObject jo = arr.getJSONObject(i);
                            String name = jo.getString("name");
                            int pos = jo.getInt("file");
                            int gender = jo.getInt("gender");
                            
                            addGenderFile(gender, pos);
                            if(jo.has("file2")){
                                int pos2 = jo.getInt("file2");
                                if(gender == PeopleGender.FEMALE){
                                    addGenderFile(PeopleGender.MALE, pos2);
                                }else{
                                    addGenderFile(PeopleGender.FEMALE, pos2);
                                }
                            }
                            
                            retNames.add(name);
                            PeopleGender p = new PeopleGender(name, gender);
                            // The first image comes from the exact file returned, while later
                            // toggles pick at random from the pools.
                            setBmpIdByPos(p, pos);
                            publishProgress(p);
                        }
                    }catch(Exception e){
                        Log.e(TAG, Log.getStackTraceString(e));
                        error = 2;
                    }
                }else
                    error = 2;
            }
            
            return null;
        }

		@Override
		protected void onProgressUpdate(PeopleGender... values) {
			if(values != null && values.length > 0){
				PeopleGender p = values[0];
				li.add(p);
			}
			
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
		    mProgressBar.setVisibility(View.INVISIBLE);
		    
			if(post_data_len == 0){
			    btnShare.setVisibility(View.GONE);
			    // With nothing to match, the OK button only closes the activity.
			    okBtnFinish = true;
			    
			    String failMsg = "无法批量设头像，可能原因：\n" +
			            "\n" +
			            "1.全部头像已设完\n" +
			            "如需更换头像包，请先到设置>清除批量添加的主题头像\n" +
			            "\n" +
			            " 2.未找到联系人\n" +
			            "a.请到360卫士/腾讯管家等打开头像淘淘的【访问联系人】权限\n" +
			            "b.如联系人保存在sim卡，需先导入sim卡联系人到手机再设头像\n";
			    
			    mMsg.setText(failMsg);
			}else if(li.isEmpty()){
			    AlertDialog.Builder ab = new AlertDialog.Builder(ImportGalleryActivity.this);
	            ab.setTitle("提示");
	            ab.setMessage("主题性别不相符，建议另选性别或混合头像包添加");
	            if(ret_null){
	                ab.setMessage("无法匹配头像，请检查网络后重试");
	            }
	            ab.setPositiveButton("确定", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ImportGalleryActivity.this.finish();
                    }
                });
	            // Skips the dialog when the activity is already finishing.
	            if(!ImportGalleryActivity.this.isFinishing()){
	                ab.create().show();
	            }
			}else{
				// Replaces any adapter content with li and returns the grid to the top.
				mAdapter.clear();
				for(PeopleGender p : li){
					mAdapter.add(p);
				}
				mGrid.smoothScrollToPosition(0);
			}
		}

		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    mProgText.setText("正在匹配...");
            mProgressBar.setVisibility(View.VISIBLE);
            
            if(gallery_id <= Global.LOCAL_AVATARS.length){
                gallery_amount = Global.LOCAL_AVATARS[gallery_id-1];
            }else{
                ContentResolver cr = mContext.getContentResolver();
                Cursor c = cr.query(DBContentProvider.THEME_CONTENT_URI, null, "download_id>0 AND theme_id=" + gallery_id, null, null);
                if(c != null){
                    if(c.moveToFirst()){
                        gallery_amount = c.getInt(c.getColumnIndex("amount"));
                    }
                    
                    c.close();
                }
            }
		}
	}
	
	/**
	 * Writes the chosen gallery id, gender and photo into every contact behind each grid item.
	 */
	class ImportSetTask extends AsyncTask<Void, Integer, Void>{
        Context mContext;
        int total_cnt = 0;
        
        ImportSetTask(Context context){
            mContext = context;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
        	int cnt = mAdapter.getCount();
        	if(cnt <= 0) return null;
        	
        	// Cancellation is checked between items only, so the current name's whole chain is
        	// finished first.
        	for(int i=0; i<cnt && !isCancelled(); i++){
        		PeopleGender p = mAdapter.getItem(i);
        		ImportGalleryTask.ContactItem contact = contactNameMap.get(p.name);
        		// Counts non-empty items; contacts of empty items still get their gallery id and
        		// gender recorded below, but no photo.
        		if(!p.empty) succ_set_cnt++;
        		while(contact != null){
        			Uri pUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);
    				long rId = Utils.getRawContactId(cr, pUri);
    				// Contacts without a raw contact id are skipped.
    				if(rId >= 0){
						Utils.setGalleryId(cr, contact.id, contact.lookupKey, p.save_id, p.gender);
						if(!p.empty) Utils.savePhotoToContacts(cr, rId, null, p.getAvatarBmp(mContext, false));
    				}
        			contact = contact.next;
        		}
        		
        		publishProgress(i);
        	}
        	
            return null;
        }
        
        /**
         * The index is zero-based, so for five items the last report reads 4/5.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            Integer i = values[0];
            if(i != null){
                mProgText.setText("已处理 " + i + "/" + total_cnt);
            }
            super.onProgressUpdate(values);
        }

        /**
         * Blocks grid taps and the buttons, and fixes total_cnt before the background loop starts.
         */
        @Override
        protected void onPreExecute() {
            setting = true;
            mProgressBar.setVisibility(View.VISIBLE);

            btnBack.setClickable(false);
            btnOK.setClickable(false);
            btnShare.setClickable(false);
            
            total_cnt = mAdapter.getCount();
            
            super.onPreExecute();
        }

        /**
         * AsyncTask skips this after a cancel; onKeyDown finishes the activity in that case.
         */
        @Override
        protected void onPostExecute(Void result) {
            setting = false;
            
            if(total_cnt > 0){
                // The count shown is every grid item, including empty ones.
                Toast.makeText(mContext, "成功处理" + total_cnt + "人，请换主题设剩余联系人头像", Toast.LENGTH_SHORT).show();
                
                Global.needRefreshList = true;
                
                share();
                
                ImportGalleryActivity.this.finish();
            }
            
            btnBack.setClickable(true);
            btnOK.setClickable(true);
            btnShare.setClickable(true);
            mProgressBar.setVisibility(View.INVISIBLE);
            
            super.onPostExecute(result);
        }
	}
	
	/**
	 * Filled on the UI thread by ImportTask progress updates and copied into the adapter when that
	 * task ends.
	 */
	private List<PeopleGender> li = new ArrayList<PeopleGender>();
	GridView mGrid = null;
	ImportGalleryAdapter mAdapter = null;
	
	/**
	 * Taken from EXTRA_GALLERY_ID, defaulting to 0; it selects the branch in setBmpIdByPos and the
	 * amount lookup.
	 */
	int gallery_id = 0;
	int end = 0;
	int start = 0;
	int succ_set_cnt = 0;
	
	/**
	 * True while the grid is flinging, telling getView to draw placeholders.
	 */
	boolean mBusy = false;
	/**
	 * True while ImportSetTask runs, which makes onItemClick ignore taps.
	 */
	boolean setting = false;
	boolean okBtnFinish = false;
	
	ContentResolver cr = null;
	/**
	 * Held so the back key can cancel a running write.
	 */
	ImportSetTask importSetTask = null;
	
	/**
	 * Wires the buttons and grid, with the adapter also serving as the item click listener; no
	 * contacts are read until the prompt at the end is confirmed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_import);
		
		btnBack = findViewById(R.id.back_btn);
		btnBack.setOnClickListener(this);
		btnShare = findViewById(R.id.share_btn);
		btnShare.setOnClickListener(this);
		btnOK = findViewById(R.id.ok_btn);
		btnOK.setOnClickListener(this);
		
		gallery_id = getIntent().getIntExtra(EXTRA_GALLERY_ID, 0);
		
		mProgressBar = findViewById(R.id.prog_panel);
		mMsg = (TextView)findViewById(R.id.msg);
		mProgText = (TextView)findViewById(R.id.prog_text);
		
		mGrid = (GridView)findViewById(android.R.id.list);
		mAdapter = new ImportGalleryAdapter(this, 0);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(mAdapter);
		mGrid.setOnScrollListener(this);
		mGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		cr = getContentResolver();
		promptUploadContacts();
	}
	
	/**
	 * Cancel closes the activity; OK starts ImportTask.
	 */
	public void promptUploadContacts() {
	        AlertDialog ad = new AlertDialog.Builder(this)
	                .setTitle("提示")
	                .setMessage("将会上传通讯录以进行云端匹配")
	                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        ImportGalleryActivity.this.finish();
	                    }
	                })
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        new ImportTask(ImportGalleryActivity.this).execute();
	                    }
	                })
	                .create();
	        ad.show();
	    }
    
	/**
	 * Maps a lookup key to its stored gender, filled by ImportTask.
	 */
	private Map<String, Integer> genderMap = new HashMap<String, Integer>();
	/**
	 * Maps a gender to the file positions from the server reply; duplicates are kept, so a
	 * position listed twice is twice as likely to be picked.
	 */
	private SparseArray<List<Integer>> genderFile = new SparseArray<List<Integer>>();
	/**
	 * Maps a display name to the newest contact in its chain, followed through next.
	 */
	private HashMap<String, ImportGalleryTask.ContactItem> contactNameMap = new HashMap<String, ImportGalleryTask.ContactItem>();
	private Random rand = new Random();
	private Set<String> retNames = new HashSet<String>();
	
	/**
	 * Creates the list on first use, so a list stored here never ends up empty.
	 */
	private void addGenderFile(int gender, int pos){
		List<Integer> l = genderFile.get(gender);
		if(l == null){
			l = new ArrayList<Integer>();
			genderFile.put(gender, l);
		}
		l.add(pos);
	}
	
	/**
	 * Picks uniformly from the gender's pool; for example, with pool [3, 7, 12], nextInt(3)
	 * returning 1 gives position 7. A missing pool sets save_id 0, marks the item empty and
	 * returns false.
	 */
	private boolean setBmpId(PeopleGender p){
		boolean ret = true;
		
		List<Integer> l = genderFile.get(p.gender);
		if(l != null){
			int r = rand.nextInt(l.size());
			int pos = l.get(r);
			setBmpIdByPos(p, pos);
			p.empty = false;
		}else{
			p.save_id = 0;
			p.empty = true;
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Returns the stored gender only when it is positive, otherwise 0; a null contact or lookup
	 * key also gives 0.
	 */
	public int getGender(ImportGalleryTask.ContactItem contact){
	    int gender = 0;
	    if(contact != null && contact.lookupKey != null){
	        Integer g = genderMap.get(contact.lookupKey);
	        if(g != null && g > 0){
	            gender = g;
	        }
	    }
	    return gender;
	}
	
	/**
	 * Gallery 1 uses a bundled drawable and save_id 100+pos, so pos 5 gives 105; other galleries
	 * leave imgId 0 so the file is loaded by save_id, for example gallery 12 with pos 5 gives
	 * 120005.
	 */
	private void setBmpIdByPos(PeopleGender p, int pos){
        int imgId = 0;
        int save_id;
        switch(gallery_id){
        case 1:
            // built-in gallery: its drawables have consecutive resource ids
            imgId = 2130837504 + pos - 1;
            save_id = 100 + pos;
            break;
        default:
            save_id = gallery_id * 10000 + pos;
            break;
        }
        p.imgId = imgId;
        p.save_id = save_id;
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
	
	/**
	 * Back cancels a running write with interrupt, sets the refresh flag because some contacts may
	 * already be written, and closes; other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
		    if(importSetTask != null){
		        boolean r = importSetTask.cancel(true);
		        if(r){
		            Toast.makeText(ImportGalleryActivity.this, "已停止处理", Toast.LENGTH_SHORT).show();
		        }
		        importSetTask = null;
		    }
		    Global.needRefreshList = true;
			back();
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Closes with a slide-out exit animation and no enter animation.
	 */
	void back(){
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			back();
			break;
		case R.id.share_btn:
			share();
			break;
		// Each press that is not a plain close starts a new ImportSetTask and keeps it for the
		// back key.
		case R.id.ok_btn:
		    MobclickAgent.onEvent(this, "ClickImportOkBtn");
		    if(okBtnFinish){
		        finish();
		    }else{
			    importSetTask = new ImportSetTask(this);
	            importSetTask.execute();
		    }
			break;
		}
	}
	
	/**
	 * Opens the share screen for this gallery with fixed type extras and id -1.
	 */
	private void share() {
		Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra(ShareActivity.EXTRA_GALLERY_ID, gallery_id);
        intent.putExtra(ShareActivity.EXTRA_ID, -1);
        intent.putExtra(ShareActivity.EXTRA_TYPE, ShareActivity.TYPE_THEME_AVATAR);
        intent.putExtra(ShareActivity.EXTRA_WX_TYPE, ShareActivity.TYPE_APPICON);
        startActivity(intent);
	}

	/**
	 * Only scroll state changes are used, so this stays empty.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * Idle and touch scrolling clear mBusy and redraw rows left busy during a fling from their
	 * stored item, while a fling sets mBusy so that new rows skip decoding.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch(scrollState){
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = false;
			int count = view.getChildCount();
			
			for(int i=0; i<count; i++){
				View v = view.getChildAt(i);
				if(v.getTag() == null) continue;
				
				Holder holder = (Holder)v.getTag();
				if(!holder.busy) continue;
				
				PeopleGender p = holder.p;
				holder.female.setVisibility(View.VISIBLE);
				holder.male.setVisibility(View.VISIBLE);
				holder.tv.setText(p.name);
				if(p.gender == PeopleGender.FEMALE){
					holder.male.setVisibility(View.INVISIBLE);
				}else if(p.gender == PeopleGender.MALE){
					holder.female.setVisibility(View.INVISIBLE);
				}
				holder.pgv.setImageBitmap(p.getAvatarBmp(this, true));
			}
			
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		}
		
	}

}
