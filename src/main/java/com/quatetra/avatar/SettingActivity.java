/*
 * Shows the app's settings screen: onCreate binds every row's views, onResume redraws each
 * account, phone and toggle row from Global state, and one onClick switch handles all buttons.
 * Logging out of a social account clears its credentials, deletes that service's downloaded
 * gallery folder and drops the shown account uid if that service owns it. Confirmed contact-photo
 * actions run as AsyncTasks that read and rewrite contact photos through the ContentResolver off
 * the main thread, show a dialog meanwhile and set Global.needRefreshList when done. The avatar
 * visibility toggle is saved locally and also sent to a server by a background request whose
 * result is ignored.
 */
package com.quatetra.avatar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.avatar.notice.NoticeSwitchActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.ProgressDialogFragment;
import com.quatetra.constant.PhoneConstant;
import com.quatetra.constant.SNSType;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Serves as the single click listener for every button wired in onCreate, so each clickable id
 * needs a case in onClick or its click does nothing.
 */
public class SettingActivity extends BaseLoginActivity implements View.OnClickListener{
	public static final String TAG = SettingActivity.class.getSimpleName();
	
	TextView weibo_label, renren_label, tencent_label, phone_label, show_label;
	Button weibo_login, weibo_logout, weibo_refresh, renren_login, renren_logout, renren_refresh, show_logout;
	Button tencent_login, tencent_logout, tencent_refresh;
	View gender_on_btn,gender_off_btn, show_my_set_avatar_on_btn, show_my_set_avatar_off_btn;
	View phone_valid_lable;
	/**
	 * Read from Global once in onCreate and later sent as setter_id whenever the avatar visibility
	 * toggle changes.
	 */
	int local_setter_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting);
		// Runs before the id is read here and before onResume's update methods read the global
		// tokens.
		Global.init(this);
		local_setter_id = Global.getTaotaoId(this);
		
		weibo_label = (TextView)findViewById(R.id.weibo_label);
		renren_label = (TextView)findViewById(R.id.renren_label);
		tencent_label = (TextView)findViewById(R.id.tencent_label);
		phone_label = (TextView)findViewById(R.id.phone_label);
		weibo_login = (Button)findViewById(R.id.weibo_login_btn);
		weibo_logout = (Button)findViewById(R.id.weibo_logout_btn);
		weibo_refresh = (Button)findViewById(R.id.weibo_refresh_btn);
		renren_login = (Button)findViewById(R.id.renren_login_btn);
		renren_logout = (Button)findViewById(R.id.renren_logout_btn);
		renren_refresh = (Button)findViewById(R.id.renren_refresh_btn);
		tencent_login = (Button)findViewById(R.id.tencent_login_btn);
		tencent_logout = (Button)findViewById(R.id.tencent_logout_btn);
		tencent_refresh = (Button)findViewById(R.id.tencent_refresh_btn);
		show_label = (TextView)findViewById(R.id.show_account_label);
		show_logout = (Button)findViewById(R.id.show_logout_btn);
		weibo_login.setOnClickListener(this);
		weibo_logout.setOnClickListener(this);
		weibo_refresh.setOnClickListener(this);
		renren_login.setOnClickListener(this);
		renren_logout.setOnClickListener(this);
		renren_refresh.setOnClickListener(this);
		tencent_login.setOnClickListener(this);
		tencent_logout.setOnClickListener(this);
		tencent_refresh.setOnClickListener(this);
		show_logout.setOnClickListener(this);
		
		// These views matter only for their clicks, so one local variable is reused for each.
		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.reset_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.clear_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.clear_gallery_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.set_phone_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.fb_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.about_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.rec_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.help_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.notice_switch_btn);
		btn.setOnClickListener(this);
		
		// Kept as fields because updateShowLine swaps which view of each on/off pair is visible.
		gender_on_btn = findViewById(R.id.gender_on_btn);
		gender_on_btn.setOnClickListener(this);
		gender_off_btn = findViewById(R.id.gender_off_btn);
		gender_off_btn.setOnClickListener(this);

		show_my_set_avatar_on_btn = findViewById(R.id.show_my_set_avatar_on_btn);
		show_my_set_avatar_on_btn.setOnClickListener(this);
		show_my_set_avatar_off_btn = findViewById(R.id.show_my_set_avatar_off_btn); 
		show_my_set_avatar_off_btn.setOnClickListener(this);
		
		phone_valid_lable = findViewById(R.id.phone_valid_lable);
	}
	
	@Override
	protected void onResume() {		
		// Every row is redrawn on each resume, so changes made on other screens (logins, phone
		// setup) appear when the user comes back.
		updateWeiboLine();
		updateRenrenLine();
		updateTencentLine();
		updatePhoneLine();
		updateShowAccountLine();
		updateShowLine();
		super.onResume();
	}

	void updatePhoneLine() {
		phone_label.setText("手机号: " + Global.getPrefPhone(this));
		// The warning label is hidden only when the phone valid flag is exactly VALID.
		if(Global.getPhoneValid(this) == PhoneConstant.VALID)	phone_valid_lable.setVisibility(View.GONE);
		else	phone_valid_lable.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Each setting is shown as two views of which exactly one is visible: the on view when the
	 * stored flag is true, the off view otherwise.
	 */
	void updateShowLine() {
		if(Global.getImportGender(this)) {
			gender_on_btn.setVisibility(View.VISIBLE);
			gender_off_btn.setVisibility(View.GONE);
		}else {
			gender_on_btn.setVisibility(View.GONE);
			gender_off_btn.setVisibility(View.VISIBLE);
		}
		
		if(Global.getShowMySetAvatar(this)) {
			show_my_set_avatar_on_btn.setVisibility(View.VISIBLE);
			show_my_set_avatar_off_btn.setVisibility(View.GONE);
		}else {
			show_my_set_avatar_on_btn.setVisibility(View.GONE);
			show_my_set_avatar_off_btn.setVisibility(View.VISIBLE);
		}
	}
	
	void updateShowAccountLine() {
		String showUid = Global.getShowUid(this);
		String name = null;
		// Picks the display name of the service the uid belongs to; a type matching none of the
		// three cases leaves name null.
		switch(SNSType.getSnsType(showUid)) {
			case SNSType.TYPE_WEIBO:
				name = Global.gWeiboToken.username;
				break;
			case SNSType.TYPE_QQ:
				name = Global.gTencentToken.username;
				break;
			case SNSType.TYPE_RENREN:
				name = Global.gRenren.getUsername();
				break;
		}
		// Falls back to the raw uid, e.g. a Weibo-type uid whose stored username is empty is shown
		// as the uid itself.
		if(TextUtils.isEmpty(name))	name = showUid;
		if(TextUtils.isEmpty(showUid)) {
			show_label.setText("帐号: 未登录拍秀");
			// INVISIBLE rather than GONE keeps the button's space, so the row layout does not
			// shift.
			show_logout.setVisibility(View.INVISIBLE);
		}else {
			show_label.setText("帐号: " + name);
			show_logout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The logged-out state shows only the login button; the logged-in state shows logout and
	 * refresh and names the account by username, or by uid if the username is empty.
	 */
	void updateWeiboLine() {
		if(Global.weiboNotLogin()) {
			weibo_label.setText("新浪微博: 未导入好友头像");
			weibo_login.setVisibility(View.VISIBLE);
			weibo_logout.setVisibility(View.GONE);
			weibo_refresh.setVisibility(View.GONE);
		}else {
			String name = Global.gWeiboToken.username;
			if(TextUtils.isEmpty(name))	name = Global.gWeiboToken.uid;
			weibo_label.setText("新浪微博: " + name);
			weibo_login.setVisibility(View.GONE);
			weibo_logout.setVisibility(View.VISIBLE);
			weibo_refresh.setVisibility(View.VISIBLE);
		}
	}
	
	void updateRenrenLine() {
		if(Global.gRenren.hasLogin()) {
			renren_label.setText("人人账号: " + Global.gRenren.getUsername());
			renren_login.setVisibility(View.GONE);
			renren_logout.setVisibility(View.VISIBLE);	
			renren_refresh.setVisibility(View.VISIBLE);
		}else {
			renren_label.setText("人人账号: 未导入好友头像");
			renren_login.setVisibility(View.VISIBLE);
			renren_logout.setVisibility(View.GONE);
			renren_refresh.setVisibility(View.GONE);
		}
	}
	
	void updateTencentLine() {		
		// Counts as logged in only when the token object exists and its session is still valid; an
		// expired session brings back the login button.
		if(Global.gTencentToken != null && Global.gTencentToken.token.isSessionValid()) {
			String name = Global.gTencentToken.username; 
			// Keeps the label from reading "null" when no username is stored.
			if(TextUtils.isEmpty(name))	name = "";			
			tencent_label.setText("腾讯微博: " + name);
			tencent_login.setVisibility(View.GONE);
			tencent_logout.setVisibility(View.VISIBLE);	
			tencent_refresh.setVisibility(View.VISIBLE);
		}else {
			tencent_label.setText("腾讯微博: 未导入好友头像");
			tencent_login.setVisibility(View.VISIBLE);
			tencent_logout.setVisibility(View.GONE);
			tencent_refresh.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.weibo_login_btn:
				MobclickAgent.onEvent(this, "LoginWeibo");
				loginWeibo();
				break;
			case R.id.weibo_logout_btn:
				// Each logout case runs in the same order: clear credentials, redraw the row,
				// delete that service's avatar folder, then clear the shown uid if it came from
				// that service.
				Global.gWeiboToken.clear(this);	
				updateWeiboLine();
				clearSNSavatar(SNSType.TYPE_WEIBO);
				clearShowUid(SNSType.TYPE_WEIBO);
				break;
			case R.id.renren_login_btn:
				MobclickAgent.onEvent(this, "LoginRenren");
				loginRenren();
				break;
			case R.id.renren_logout_btn:
				Global.gRenren.logout();
				updateRenrenLine();
				clearSNSavatar(SNSType.TYPE_RENREN);
				clearShowUid(SNSType.TYPE_RENREN);
				break;
			case R.id.tencent_login_btn:
				MobclickAgent.onEvent(this, "LoginTencent");
				loginTencent();
				break;
			case R.id.tencent_logout_btn:
				Global.gTencentToken.clear(this);
				// Tencent logout clears the saved token and the SDK session and also resets
				// Global.inited_qq_info.
				mTencent.logout(this);
				Global.inited_qq_info = false;
				updateTencentLine();
				clearSNSavatar(SNSType.TYPE_QQ);
				clearShowUid(SNSType.TYPE_QQ);
				break;
			// The three data actions share one pattern: a warning dialog whose OK dismisses it and
			// starts a new task, while cancel does nothing. A fresh task is created each time
			// because an AsyncTask instance can execute only once.
			case R.id.reset_btn:{
				MobclickAgent.onEvent(this, "setting_reset");
				android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(this);
				ab.setTitle(R.string.dialog_warning_title);
				ab.setMessage(R.string.setting_reset_warning);
				ab.setNegativeButton(android.R.string.cancel, null);
				ab.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {					
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						dialog.dismiss();
						new RestoreTask().execute();
					}
				});
				ab.show();
				}break;
			case R.id.clear_btn:{
				MobclickAgent.onEvent(this, "setting_clear");
				android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(this);
				ab.setTitle(R.string.dialog_warning2_title);
				ab.setMessage(R.string.setting_clear_warning);
				ab.setNegativeButton(android.R.string.cancel, null);
				ab.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {					
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						dialog.dismiss();
						new ClearTask().execute();
					}
				});
				ab.show();
				}break;
			case R.id.clear_gallery_btn:{
				MobclickAgent.onEvent(this, "setting_clear_gallery");
				android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(this);
				ab.setTitle(R.string.dialog_warning_title);
				ab.setMessage(R.string.setting_clear_gallery_prompt);
				ab.setNegativeButton(android.R.string.cancel, null);
				ab.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {					
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						dialog.dismiss();
						new ClearGalleryTask().execute();
					}
				});
				ab.show();
				}break;
			// Only the visible view of a pair can be tapped, so tapping the on view turns the
			// setting off and tapping the off view turns it on.
			case R.id.gender_on_btn:
				genderSwitch(false);
				break;
			case R.id.gender_off_btn:
				genderSwitch(true);
				break;
			case R.id.show_my_set_avatar_on_btn:
				showMySetAvatar(false);
				break;
			case R.id.show_my_set_avatar_off_btn:
				showMySetAvatar(true);
				break;
			case R.id.set_phone_btn:
				MobclickAgent.onEvent(this, "EditPhone");
				Intent intent = new Intent(this, PhoneSetCheckActivity.class);
				startActivity(intent);
				break;
			case R.id.tencent_refresh_btn:
			case R.id.weibo_refresh_btn:
			case R.id.renren_refresh_btn:{
				Intent i = new Intent(this, LoadingActivity.class);
				// The -1 stays only if the id matches none of the three checks, which the case
				// labels above rule out.
				int snsType = -1;
				if(v.getId() == R.id.weibo_refresh_btn) snsType = SNSType.TYPE_WEIBO;
				else if(v.getId() == R.id.renren_refresh_btn) snsType = SNSType.TYPE_RENREN;
				else if(v.getId() == R.id.tencent_refresh_btn) snsType = SNSType.TYPE_QQ;
				i.putExtra("type", snsType);
				// REQUEST_LOADING must match the case in onActivityResult.
				startActivityForResult(i, REQUEST_LOADING);
				}break;
			case R.id.fb_btn:{
				// Existing feedback user info and its contact map are reused when present; the
				// three account ids are then written under fixed keys before the feedback screen
				// opens.
				FeedbackAgent agent = new FeedbackAgent(this);
		        UserInfo info = agent.getUserInfo();
		        if(info == null)	info = new UserInfo();
		        Map<String, String> contact = info.getContact();
		        if(contact == null)	contact = new HashMap<String, String>();
		        contact.put("weibo", Global.gWeiboToken.uid);
		        contact.put("renren", String.valueOf(Global.gRenren.getUserId()));
		        contact.put("qq", Global.gTencentToken.uid);
		        info.setContact(contact);
		        agent.setUserInfo(info);
		        agent.startFeedbackActivity();
				}break;
			case R.id.notice_switch_btn: 		
				// The next screen and its transition are started on the parent activity when this
				// screen sits in a tab, else (opened on its own) on this screen.
				host().startActivity(new Intent(this, NoticeSwitchActivity.class));
			    host().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				break;
			case R.id.help_btn: 	
				host().startActivity(new Intent(this, HelpActivity.class));
			    host().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			    break;
			case R.id.rec_btn:
				host().startActivity(new Intent(this, RecAppActivity.class));
				host().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				break;	
			case R.id.about_btn:
				host().startActivity(new Intent(this, AboutActivity.class));
				host().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);  
				break;
			case R.id.show_logout_btn:
				// A zero type matches any service in clearShowUid, so the shown account is cleared
				// whichever service owns it.
				clearShowUid(0);
				break;
		}
	}
	
	/**
	 * Returns the parent activity when this one is embedded in another activity, else this
	 * activity itself.
	 */
	private android.app.Activity host() {
		return getParent() != null ? getParent() : this;
	}
	
	/**
	 * Clears the stored show uid only when it is set and either snsId is 0 or the uid's type
	 * equals snsId; e.g. logging out of Renren leaves a Weibo show uid as it is. The account label
	 * is redrawn in every case.
	 */
	private void clearShowUid(int snsId){
		String showUid = Global.getShowUid(this);
		if(!TextUtils.isEmpty(showUid) && (snsId == 0 || SNSType.getSnsType(showUid) == snsId)) {
			Global.setShowUid(this, null);
		}
		updateShowAccountLine();
	}
	
	/**
	 * Deletes the direct children of the external gallery/<type> folder and then the folder
	 * itself. Any exception while listing or deleting is ignored, and needRefreshSnsPack is set
	 * either way.
	 */
	private void clearSNSavatar(int snstype){
		try{
			File f = getExternalFilesDir("gallery/" + snstype);
			if(f.isDirectory()){
				File fs[] = f.listFiles();
				for(File fi : fs)	fi.delete();
				f.delete();
			}
		}catch (Exception e) {
		}
		Global.needRefreshSnsPack = true;
	}
	
	/**
	 * Saves the flag first so the redraw below reads the new value.
	 */
	void genderSwitch(boolean val) {
		Global.setImportGender(this, val);
		updateShowLine();
	}
	
	/**
	 * The local flag is saved and the row redrawn at once; the server call runs in the background
	 * and its outcome is never checked, so the screen does not wait on the network.
	 */
	void showMySetAvatar(boolean val) {
		Global.setShowMySetAvatar(this, val);
		new ShowMySetAvatarSwitch(val, local_setter_id).execute();
		updateShowLine();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case REQUEST_LOADING:{
				updateRenrenLine();
				updateWeiboLine();
				updateTencentLine();
				}break;
		}
	}
	
	/**
	 * Removes contact photos only for contacts this app matched to a gallery image: it first
	 * collects lookup keys from its own match table where gallery_id>0, then scans device contacts
	 * that have a photo and deletes the photo data rows of those whose lookup key is in that set.
	 */
	class ClearGalleryTask extends AsyncTask<Void, Integer, Void>{
		ProgressDialogFragment dialog = null;
		@Override
		protected Void doInBackground(Void... params) {
			ContentResolver cr = getContentResolver();
			HashSet<String> lookupKeySet = new HashSet<String>();
			// A null cursor or an empty result leaves the set empty, and then the second pass
			// deletes nothing.
			Cursor c = cr.query(DBContentProvider.MATCH_CONTENT_URI, new String[]{"lookupKey"}, "gallery_id>0", null, null);
			if(c != null && c.moveToFirst()){
				while(!c.isAfterLast()){
					String key = c.getString(0);
					lookupKeySet.add(key);
					c.moveToNext();
				}
			}
			if(c != null)	c.close();
			
			c = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY}, 
					ContactsContract.Contacts.PHOTO_ID + ">0", null, null);
			if(c != null && c.moveToFirst()){			
				do{
					String lookupKey = c.getString(1);
					// Contacts without a lookup key are skipped.
					if(!TextUtils.isEmpty(lookupKey) && lookupKeySet.contains(lookupKey)){
						long contact_id = c.getLong(0);
						cr.delete(ContactsContract.Data.CONTENT_URI, 
			            		ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE 
			            		+ "' AND " + ContactsContract.Data.CONTACT_ID + "=" + contact_id, null);
					}
				}while(c.moveToNext());
			}
			if(c != null)	try{c.close();}catch(Exception e) {}
			
			// Set after all deletes so other screens reload their contact list.
			Global.needRefreshList  = true;	
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before doInBackground starts and dismissed in onPostExecute;
			// an exception from dismiss is ignored and the toast is still shown.
			dialog = ProgressDialogFragment.newInstance("正在清除");
			dialog.show(getSupportFragmentManager(), "dialog");
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				dialog.dismiss();
			}catch (Exception e) {
				
			}
			Toast.makeText(SettingActivity.this, "清除完毕", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Deletes every photo data row in the device's contacts, not only those this app set; the
	 * selection binds the photo MIME type through a ? argument.
	 */
	class ClearTask extends AsyncTask<Void, Integer, Void>{
		ProgressDialogFragment dialog = null;
		@Override
		protected Void doInBackground(Void... params) {
			ContentResolver cr = getContentResolver();
			cr.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.MIMETYPE + " = ?", new String[] {ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
			Global.needRefreshList  = true;	
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialogFragment.newInstance("正在清空");
			dialog.show(getSupportFragmentManager(), "dialog");
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				dialog.dismiss();
			}catch (Exception e) {
				
			}
			Toast.makeText(SettingActivity.this, "清空完毕", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * For each contact with a photo id, asks Utils.getOrigPhoto for the original photo by lookup
	 * key. With no data the contact's current photo rows are deleted; otherwise the original bytes
	 * are written back to the contact's raw contact. Progress is a percentage of all contacts,
	 * including those without a photo.
	 */
	class RestoreTask extends AsyncTask<Void, Integer, Void>{
		ProgressDialog dialog = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			ContentResolver cr = getContentResolver();
	        Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, 
	        		new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_ID, 
	        		ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY}, 
	                null, null, null);
	        if(c != null){
	            // contactsAmount is at least 1 whenever the loop body runs, because moveToFirst
	            // returns false on an empty cursor, so the division below never gets zero.
	            int count = 0, contactsAmount = c.getCount();
	            if(c.moveToFirst())
	                do{
	                	long contactId = c.getLong(0);
	                	String photo_id = c.getString(1);
	                	String lookupKey = c.getString(3);
	                	if(!TextUtils.isEmpty(photo_id)){
	                		byte[] data = Utils.getOrigPhoto(cr, lookupKey);
	                		if(data == null){
	                			cr.delete(ContactsContract.Data.CONTENT_URI, 
	    	                		ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE 
	    	                		+ "' AND " + ContactsContract.Data.CONTACT_ID + "=" + contactId, null);
	                		}else{
	                			Uri pUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
		                		long rId = Utils.getRawContactId(cr, pUri);
		                		// A negative raw contact id means none was found, and that contact
		                		// is left unchanged.
		                		if(rId >= 0)Utils.savePhotoToContacts(cr, rId, data, null);
	                		}
	                	}
	                	count++;
	                	// Integer percent: contact 3 of 8 gives 3*100/8 = 37, and the last contact
	                	// always gives 100.
	                	int progress = count * 100 / contactsAmount; 
	                	publishProgress(progress);
	                }while (c.moveToNext());
	            c.close();
	        }
	        Global.needRefreshList  = true;	
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(SettingActivity.this);
			// The dialog cannot be cancelled, so the user waits for the whole restore; each
			// progress update replaces its message.
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("开始恢复");
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				dialog.dismiss();
			}catch (Exception e) {
				
			}
			Toast.makeText(SettingActivity.this, "恢复完毕", Toast.LENGTH_SHORT).show();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// values[0] is the percentage passed to publishProgress in doInBackground.
			dialog.setMessage("正在恢复..." + values[0] + "%");
		}
	}
	
	/**
	 * Sends the avatar visibility flag and the setter id to the server as query parameters, e.g.
	 * val true and setter_id 42 build a path ending in /switch?val=1&setter_id=42. The response is
	 * not read and any exception is swallowed, so a failed request leaves the server out of step
	 * with the flag already saved locally.
	 */
	class ShowMySetAvatarSwitch extends AsyncTask<Void, Void, Void> {
		boolean val = true;
		int setter_id = 0;
		public ShowMySetAvatarSwitch(boolean val, int setter_id) {
			this.val = val;
			this.setter_id = setter_id;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				StringBuilder sb = new StringBuilder("http://open.example/app/v1/contact_avatar");
				sb.append("/switch?");
				
				if(val) sb.append("val=1");
				else sb.append("val=0");
				sb.append("&setter_id=").append(setter_id);
				String url = sb.toString();
				Utils.getUrl(url);
			} catch (Exception e) {
			}
			return null;
		}
	}
}
