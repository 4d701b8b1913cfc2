/*
 * Runs one contact-avatar import job and shows its progress, its result and an optional share
 * request. onCreate picks the job from the "type" extra. The three social types build an
 * ImportAvatarTask that starts only after the user accepts the upload dialog. Type 100 builds an
 * ImportGalleryTask for the given gallery id and starts it at once. Any other type finishes the
 * screen. The task reports back through the LoaderListener callbacks: onProgressUpdate feeds the
 * grid and the bar, onNewBasePeople collects matching uids, and onPostExecute swaps the progress
 * panel for a result panel.
 */
package com.quatetra.avatar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.avatar.task.ImportAvatarTask;
import com.quatetra.avatar.task.ImportGalleryTask;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.LoadingProgressBar;
import com.quatetra.avatar.widget.PeopleView;
import com.quatetra.constant.RequestURLs;
import com.quatetra.model.PublishStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends Activity implements View.OnClickListener, ImportAvatarTask.LoaderListener, AdapterView.OnItemClickListener {
	
	/**
	 * Intent extra keys read in onCreate; a missing type defaults to -1, which lands in the error
	 * branch, and a missing gallery id defaults to 0.
	 */
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_GALLERY_ID = "gallery_id";
	
	
	public static final String TAG = "LoadingActivity";
	
	LoadingProgressBar bar;
	GridView mGrid;
	View panel1,panel2,panel3,cb_share;
	Button cancelBtn;
	int mType=-1;
	int gallery_id = 0;
	MyArrayAdapter mGridAdapter;
	
	/**
	 * The running job, shared by the lifecycle and button handlers; null before a job is chosen,
	 * after onPostExecute, and after back or destroy has cancelled it.
	 */
	ImportAvatarTask currentTask = null;
	
	TextView status_text=null,grid_label=null,done_text=null,msg2_text=null;

	ContactThumbnailPhotoLoader mPhotoLoader = null;
	
	/**
	 * True only for the three social types; it gates the upload prompt and the share box being
	 * ticked in advance.
	 */
	boolean importSNS = false;
	boolean needShare = false;
	/**
	 * Read from Global per type in onCreate, before the task runs, so onPostExecute uses the
	 * setting as it stood on entry.
	 */
	boolean needFirstShare=false;
	/**
	 * Final count from onPostExecute, sent by ShareTask as the amount parameter.
	 */
	int amount = 0;
	/**
	 * Filled by onNewBasePeople with people of mType only; ShareTask posts these uids.
	 */
	List<String> uids = new ArrayList<String>();
	List<String> urls = new ArrayList<String>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		Global.init(this);
		
		mType = getIntent().getIntExtra(EXTRA_TYPE, -1);

		
		
        
        Button btn = (Button) findViewById(R.id.cancel_btn);
        btn.setOnClickListener(this);
        cancelBtn = btn;
        
        btn = (Button)findViewById(R.id.done_btn);
        btn.setOnClickListener(this);
        btn = (Button)findViewById(R.id.done_btn2);
        btn.setOnClickListener(this);
        
        Global.disableCheck();
        
        needFirstShare = Global.getNeedImportShare(this, mType);
        
        cb_share = findViewById(R.id.cb_share);
        cb_share.setOnClickListener(this);
        
		panel1 = findViewById(R.id.process_panel);
		panel2 = findViewById(R.id.done_panel);
		panel3 = findViewById(R.id.gallery_panel);
		bar = (LoadingProgressBar)findViewById(R.id.loading_bar);
		status_text = (TextView)findViewById(R.id.progress_text);
		done_text = (TextView)findViewById(R.id.done_text);
		msg2_text = (TextView)findViewById(R.id.msg2);
		grid_label = (TextView)findViewById(R.id.loading_grid_label);
		
		mGrid = (GridView)findViewById(R.id.loading_grid);
		
		mPhotoLoader = new ContactThumbnailPhotoLoader(this, R.drawable.default_contact);
		// The resource id 0 is never inflated, because getView builds its own PeopleView.
		mGridAdapter = new MyArrayAdapter(this, 0);
		mGrid.setAdapter(mGridAdapter);
		mGrid.setOnItemClickListener(this);

		
        currentTask = null;
        TextView header = (TextView)findViewById(R.id.header_text);
        switch(mType){
        case BasePeople.TYPE_WEIBO:
        case BasePeople.TYPE_QQ:
        case BasePeople.TYPE_RENREN:
        	Global.setNotFirstLaunch(this);
        	importSNS = true;
        	currentTask = new ImportAvatarTask(this, mType, this);
        	break;
        case 100:
        	header.setText("批量添加");
        	// A missing gallery id falls back to 0 and is passed to the task as is.
        	gallery_id = getIntent().getIntExtra(EXTRA_GALLERY_ID, 0);
        	currentTask = new ImportGalleryTask(this, this, gallery_id);
        	startTask();
        	break;
        // An unknown or missing type (mType -1) shows an error toast and finishes; the return
        // skips the prompt below.
        default:
        	Toast.makeText(this, "错误的入口", Toast.LENGTH_SHORT).show();
        	this.finish();
        	return;
        }
        
        // Only the social types wait for the prompt; type 100 has started already.
        if(importSNS) promptUploadContacts();
        
		
		
    }

    /**
     * Cancel finishes the activity without starting anything, and OK calls startTask, so for
     * social types this dialog is the only path that starts the import.
     */
    public void promptUploadContacts(){
    	new AlertDialog.Builder(this)
        .setTitle("提示")
        .setMessage("将会上传通讯录以进行云端匹配")
        .setNegativeButton(android.R.string.cancel,
        		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoadingActivity.this.finish();
					}
				})
        .setPositiveButton(android.R.string.ok,
        		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startTask();
					}
				})
        .create().show();

    }
    @SuppressLint("NewApi")
	public void startTask(){
    	if(currentTask != null){
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null );
    		}
    		else {
    			currentTask.execute();
    		}
    	}
    }
	
    
    @Override
    public void onResume(){
    	super.onResume();
		MobclickAgent.onResume(this);
		// The photo loader is paused and resumed together with the activity.
		mPhotoLoader.resume();
    }
    @Override
    public void onPause(){
    	super.onPause();
		MobclickAgent.onPause(this);
		mPhotoLoader.pause();
    }
    
    @Override
    public void onBackPressed(){
    	// cancel(true) may interrupt the background thread; setting the field to null makes the
    	// later onDestroy skip it.
    	if(currentTask!=null){
    		currentTask.cancel(true);
    		currentTask = null;
    	}
    	super.onBackPressed();
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	if(currentTask!=null){
    		currentTask.cancel(true);
    		currentTask = null;
    	}
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cb_share:
			// Unticking also stores false for this type in Global, so later imports of that type
			// do not start ticked; ticking stores nothing.
			if(cb_share.isSelected()){
				cb_share.setSelected(false);
				Global.setNeedImportShare(this, mType, false);
			}
			else{
				cb_share.setSelected(true);
			}
			break;
		case R.id.cancel_btn:
			MobclickAgent.onEvent(this, "CancelLoad");
			if(currentTask!=null){
				currentTask.cancel(true);
			}
			this.finish();
			break;
		case R.id.done_btn:
			// This case falls through into done_btn2, so after ShareTask is started the DoneLoad
			// event is logged and the activity finishes.
			if( cb_share.isSelected() ){
				new ShareTask(this).execute();
			}
		case R.id.done_btn2:
			MobclickAgent.onEvent(this, "DoneLoad");
			this.finish();
			break;
		}
	}

	@Override
	public void onProgressUpdate(PublishStatus status, String gridMsg) {
		// A status that carries a person appends it and scrolls to the newest cell; the bar and
		// text update in either case, e.g. text "X" at progress 42 shows "X...42%".
		if(status.p!=null){
			mGridAdapter.add(status.p);
			int pos = mGridAdapter.getCount() - 1;
			mGrid.smoothScrollToPosition(pos);
			grid_label.setText(gridMsg);
		}
		bar.setData(status.progress);
		String text = status.text + "..."+status.progress+"%";
		status_text.setText(text);
	}

	@Override
	public void onPostExecute(int result, String msg, String gridMsg, int setAmount,int warn) {
		// Warn 0 shows the share box, but the zero-amount check below may hide it again.
		if(warn == 0) cb_share.setVisibility(View.VISIBLE);
        currentTask = null;
		setResult(result);
		grid_label.setText(gridMsg);
		done_text.setText(msg);
		msg2_text.setText(msg);
		panel1.setVisibility(View.GONE);
		// Results 2 to 10 show the gallery panel and any other result shows the done panel, e.g. 5
		// goes to panel3 while 1 or 11 goes to panel2.
		if(result > 1 && result < 11){
			panel3.setVisibility(View.VISIBLE);
		}
		else{
			panel2.setVisibility(View.VISIBLE);
		}
		amount = setAmount;
		// Reset, then tick in advance only for a social import of at least 50 with the stored flag
		// set, e.g. 60 people via Weibo is ticked while 49, or any gallery import, stays unticked.
		cb_share.setSelected(false);
		if(setAmount >= 50 && importSNS && needFirstShare){
			cb_share.setSelected(true);
		}
		// No people and warn other than 1: the share box is hidden, the label and done text are
		// replaced with permission hints, and the cancel button is relabelled.
		if(amount == 0 && warn !=1 ) {
			cb_share.setVisibility(View.GONE);
			grid_label.setText("请检查网络连接或打开权限：\n\n360卫士>隐私行为监控>访问联系人>头像淘淘>允许\n\n腾讯管家>安全防护>软件权限管理>获取联系人>头像淘淘>打开");
			done_text.setText("未找到联系人，设置不了头像哦");
			cancelBtn.setText("确定");
		}
		
	}
	
	
	/**
	 * Grid of imported people, filled only through add in onProgressUpdate.
	 */
	class MyArrayAdapter extends ArrayAdapter<PublishStatus.PeopleWithAvatar>{

		Drawable mask_drawable = null;
		Drawable mask_drawable2 = null;
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		public MyArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mask_drawable = context.getResources().getDrawable(R.drawable.round_mask);
			mask_drawable2 = context.getResources().getDrawable(R.drawable.selector);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			PeopleView view = null;
			// Recycled views are already set up; only new ones get layout params, the grey
			// background and the masks.
			if(convertView!=null){
				view = (PeopleView)convertView;
			}
			else{
				view = new PeopleView(getContext());
				view.setLayoutParams(lp);
				view.setBackgroundColor(Color.rgb(236, 236, 236));
				view.setMaskDrawable(mask_drawable,mask_drawable2);
			}
			
    		PublishStatus.PeopleWithAvatar p = getItem(position);
    		view.setText(p.name);
    		// Photo id 0 is looked up from the contact and stored back on the item, so later binds
    		// skip the lookup when it found one.
    		if(p.photo_id==0) p.photo_id = Utils.getPhotoIdFromContact(getContentResolver(), p.id);
    		mPhotoLoader.loadPhoto(view, p.photo_id);
    		
			return view;
		}
		
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
    		long id) {
    	PublishStatus.PeopleWithAvatar p = mGridAdapter.getItem(position);
    	
    	// Clears this photo id from the loader, then opens the contact screen with the contact id
    	// under "contact_id".
    	mPhotoLoader.removeIdFromCache(p.photo_id);
    	
    	Intent intent = new Intent(this, ViewContactActivity.class);
    	intent.putExtra("contact_id", p.id);
    	startActivity(intent);
    }

	@Override
	public void onNewBasePeople(BasePeople p) {
		// People of other types are ignored, so only the job's own network contributes uids.
		if(p.type == mType){
			uids.add(p.uid);
			urls.add(p.url);
		}
	}
	
	/**
	 * Posts the final amount and the collected uids with the current network's credentials; a
	 * result of 0 clears the stored share flag for this type.
	 */
	class ShareTask extends AsyncTask<Void, Void, Void>{
    	Context mContext = null;
    	public ShareTask(Context context){
    		mContext = context;
    	}
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}

    	protected void onPostExecute(Void w) {
    		super.onPostExecute(w);
    	}
    	
    	protected Void doInBackground(Void... params) {
    		// The query holds imei and amount, then type, uid and token for the social types, plus
    		// openid for QQ; a gallery import adds no network fields.
    		StringBuilder sbURL = new StringBuilder(RequestURLs.getShareImportURL(LoadingActivity.this));
    		sbURL.append("imei="+Global.IMEI);
    		sbURL.append("&amount="+String.valueOf(amount));
    		if(mType == BasePeople.TYPE_WEIBO){
	    		sbURL.append("&type=").append(BasePeople.TYPE_WEIBO);
	    		sbURL.append("&uid=").append(Global.gWeiboToken.uid);
	    		sbURL.append("&token=").append(Global.gWeiboToken.token.getToken());
    		}
    		else if(mType == BasePeople.TYPE_QQ){
	    		sbURL.append("&type=").append(BasePeople.TYPE_QQ);
	    		sbURL.append("&uid=").append(Global.gTencentToken.uid);
	    		sbURL.append("&token=").append(Global.gTencentToken.token.getToken());
	    		sbURL.append("&openid=").append(Global.gTencentToken.openid);
    		}
    		else if(mType == BasePeople.TYPE_RENREN){
    			sbURL.append("&type=").append(BasePeople.TYPE_RENREN);
    			
    			// The Renren token is read first from the prefs file suffixed with the user id,
    			// then from the unsuffixed file, and is empty if neither holds one.
    			String token = mContext.getSharedPreferences("renren_sdk_config_2_" + Global.gRenren.getUserId(),
    					Context.MODE_PRIVATE).getString("access_token", "");

    			if (TextUtils.isEmpty(token)) {
    				token = mContext.getSharedPreferences("renren_sdk_config_2_", Context.MODE_PRIVATE).getString("access_token", "");
    			}
    			sbURL.append("&uid=").append(Global.gRenren.getUserId());
    			sbURL.append("&token=").append(token);
    		}
    		
			// The body is {"uids":[...]}; if the put throws, the body stays {}.
			JSONArray jsonArr = new JSONArray();
			for(String uid : uids){
				jsonArr.put(uid);
			}
			JSONObject jsonObj = new JSONObject();
			try{
				jsonObj.put("uids", jsonArr);
			}catch(JSONException e){
			}
			
    		// An unparseable reply or a nonzero result leaves the flag set, so the next import of
    		// this type can start ticked again.
    		String res = Utils.doJSONLPost(sbURL.toString(), jsonObj.toString());
    		try{
    			Log.e(TAG,res);
    			JSONObject json = new JSONObject(res);
    			int ret = json.getInt("result");
    			if(ret == 0){
    				Global.setNeedImportShare(LoadingActivity.this, mType, false);
    			}
    		}catch(JSONException e){
    		}
    		return null;
    	}
    }

}
