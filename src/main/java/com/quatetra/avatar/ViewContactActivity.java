/*
 * Shows one contact's caller avatar, or the user's own when the contact id is -1, and lets the
 * user choose a new picture. Choices come from a popup grid of candidates: the current photo,
 * social-network avatars, gallery images and stored photos. Below it, a feed of avatar events from
 * the server is listed. Candidates are string keys whose first letter gives the source: w, r, q
 * and z are network avatars, g is a gallery id, p is a stored photo, and "default" is the current
 * photo. The activity fields are shared state. setAvatar versus defaultAvatar tells whether there
 * is an unsaved change, lookupKey selects the DBContentProvider rows, and the network ids come
 * from updateButtons. Background work runs in AsyncTask inner classes that read and write these
 * fields, and onActivityResult and each task's onPostExecute refresh the grid and buttons.
 */
package com.quatetra.avatar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.user.GetUserInfoRequest;
import com.renren.mobile.rmsdk.user.GetUserInfoResponse;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.quatetra.avatar.share.ShareActivity;
import com.quatetra.avatar.ui.design.DesignActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.HttpManager;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.PeopleView;
import com.quatetra.constant.FeedShareType;
import com.quatetra.constant.FeedSupType;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every view on this screen, in the popup menu, in grid cells and in feed rows registers this
 * activity as its click or long-click listener, so onClick and onLongClick dispatch on the view
 * id.
 */
public class ViewContactActivity extends BaseLoginActivity implements OnClickListener, OnLongClickListener{
	public static final String TAG = ViewContactActivity.class.getName();
	
	View avatar_grid;
	View   avatar_feed_switch;
	public static final String EXTRA_FROM = "from";
	public static final String EXTRA_PHONE = "phone";
	View set_avatar;
	Button btn_qq,btn_renren,btn_weibo;
	/**
	 * Replaced in onCreate by the intent extra. That extra defaults to -1, which selects the
	 * user's own avatar, and any value below -1 closes the screen.
	 */
	long contact_id = -2;
	
	String contact_name;
	
	View back_btn = null;
	GridAdapter mAdapter = null;
	public static final String EXTRA_CONTACT_ID = "contact_id";
	GridView mGrid;
	
	private LayoutInflater inflater;
	
	/**
	 * Takes three values in order: how many people imported the avatar, the contact's name and the
	 * network's label; buildSnsCntFeedInfo fills it.
	 */
	public static final String SNS_IMPORT_AVATAR = "已有%s人导入了%s的%s";
	public static final String EXTRA_NEWTA = "newta";
	
	ListView mList;
	FeedAdapter mFAdapter = null;
	
	private View pop_layout;
	private PopupWindow pop_win;
	
	public static final String TAG_WEIBO = "weibo";
	public static final String TAG_QQ = "qq";
	public static final String TAG_RENREN = "renren";
	public static final String SHORTCUT ="shortcut";
	
	/**
	 * setAvatar is the picture currently chosen and defaultAvatar is the one last stored. save,
	 * onBackPressed and SaveTask compare the two by reference, so a change exists exactly when
	 * they are different objects, null included.
	 */
	Bitmap setAvatar = null;
	Bitmap defaultAvatar;

	PeopleView contactImage = null;
	String mobile_phone;
	String lookupKey = null;
	/**
	 * Bare account ids on each network, without the one-letter prefix that getSnsID adds;
	 * updateButtons fills them, and SetTaotaoIdTask fills taotao_id.
	 */
	String taotao_id, renren_id,qq_id, weibo_id;
	String qq_nick, weibo_nick, renren_nick;
	String name = null;
	
	public static final int PHONE_VALID = 1009;
	public static final int REQUEST_CONNECT = 1008;
	public static final int REQUEST_PICK_GALLERY = 1007;
	public static final int REQUEST_DESIGN = 1010;
	public static final String EXTRA_FROM_NOTICE = "from_notice";
	
	List<Feed> rand_feed = new ArrayList<ViewContactActivity.Feed>();
	
	/**
	 * The feed whose setter_id equals local_setter_id, picked out while FetchFeedTask parses; its
	 * id is what clickAvatarFeedSwitch sends to SwitchShare.
	 */
	Feed meFeed = null;

	View progress = null;
	
	/**
	 * While true, grid cells show their corner refresh or remove button. onLongClick sets it;
	 * closePopWin, GridAdapter.notifyDataSetChanged and most clicks in onClick clear it.
	 */
	boolean longPressed = false;
	
	Drawable mask_drawable;
	Drawable mask_drawable2;
	
	/**
	 * The user's own server id; feeds whose setter_id matches it count as set by the user.
	 */
	int local_setter_id;
	
	boolean from_notice = false;
	boolean newta = false;
	/**
	 * "z" plus taotao_id, which is the grid key of the avatar held on this app's server; getSnsID
	 * and SetTaotaoIdTask keep it in step with taotao_id.
	 */
	String z_taotao_id = null;
	ImageLoader imgLoader = null;
	String phoneNumber = null;
	
	/**
	 * Chooses between the own-avatar screen and a contact screen, loads the current photo, wires
	 * the buttons and starts the feed fetch. The popup is set up either here or, when a notice
	 * arrives before the server id is known, after SetTaotaoIdTask.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_view_contact);
		Global.init(this);
		local_setter_id = Global.getTaotaoId(this);
		
		progress = findViewById(R.id.progress_container);
		mContext = this;
		mask_drawable = getResources().getDrawable(R.drawable.round_mask_0);
		mask_drawable2 = getResources().getDrawable(R.drawable.selector);
		
		from_notice = getIntent().getBooleanExtra(EXTRA_FROM_NOTICE, false);
		
		// An intent without this extra gets -1 and so opens the user's own avatar.
		contact_id = getIntent().getLongExtra(EXTRA_CONTACT_ID, -1);
		back_btn = findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.header_text);
		tv.setOnClickListener(this);
		// Only values below -1 leave; -1 and real contact ids carry on.
		if(contact_id < -1){
			finish();
		}else{
			imgLoader = ImageLoader.getInstance();
			
			set_avatar = findViewById(R.id.set_avatar);
			set_avatar.setOnClickListener(this);
			View btn = findViewById(R.id.btn_phone);
			btn.setOnClickListener(this);
			btn = findViewById(R.id.btn_sms);
			btn.setOnClickListener(this);
			
			title_btn = (Button) findViewById(R.id.title_btn);
			title_btn.setOnClickListener(this);
			
			btn_weibo = (Button) findViewById(R.id.btn_weibo);
			btn_qq =  (Button) findViewById(R.id.btn_qq);
			btn_renren = (Button) findViewById(R.id.btn_renren);
			btn_weibo.setOnClickListener(this);
			btn_qq.setOnClickListener(this);
			btn_renren.setOnClickListener(this);
			
			mobile_phone = Utils.getPhoneNum(this);
			
			// Own avatar: the title button becomes the save button and lookupKey is the fixed
			// "my_avatar", so the provider tables hold the user's candidates under that key.
			if(contact_id == -1){
				title_btn.setText("保存");
				title_btn.setBackgroundResource(R.drawable.green_btn);
				is_mine = true;
				name = "我";
				lookupKey = "my_avatar";
				defaultAvatar = Utils.getMyAvatar(this);
				
				// btn still refers to the SMS button found above.
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(this);
				tv.setText(R.string.my_avatar);
				MobclickAgent.onEvent(this, "EnterMyAvatar");
				
				new UpdateInfoTask(this).execute();
			}else{
				// Column 1 of the cursor is the display name and column 2 the lookup key.
				Uri pUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact_id));
				Cursor c = getContentResolver().query(pUri, new String[]{Contacts.PHOTO_ID, Contacts.DISPLAY_NAME,Contacts.LOOKUP_KEY}, 
						null, null, null);
				if(c != null){
					if(c.moveToFirst()){
						name = c.getString(1);
						contact_name = name;
						tv.setText(name);
						lookupKey = c.getString(2);
					}
					try {
						c.close();
					} catch (Exception e) {
						
					}
				}
				// Without a lookup key no provider row can be matched; this covers an empty
				// cursor, such as when the contact no longer exists.
				if(TextUtils.isEmpty(lookupKey)){
					finish();
					return;
				}
				defaultAvatar = Utils.openContactPhoto(getContentResolver(), pUri);
				MobclickAgent.onEvent(this, "ViewContact");
			}
			
			contactImage = (PeopleView) findViewById(R.id.contact_image);
			contactImage.setMaskDrawable(null, null);
			

			// default_avatar records whether the placeholder is shown; clickDesignBtn refuses to
			// open the editor while it is true.
			if(defaultAvatar != null){
				default_avatar = false;
				contactImage.setImageBitmap(defaultAvatar);
				set_avatar.setVisibility(View.VISIBLE);
			}else{
				default_avatar = true;
				set_avatar.setVisibility(View.INVISIBLE);
				contactImage.setImageResource(R.drawable.n_default_contact);
			}
			contactImage.setOnClickListener(this);
			// The two start as the same object, so nothing counts as changed until a new picture
			// is applied.
			setAvatar = defaultAvatar;
			
			round_avatar = (ImageView) findViewById(R.id.round_avatar);
			round_avatar.setVisibility(View.INVISIBLE);
			
			rou_ava_text = (TextView) findViewById(R.id.rou_ava_text);
			rou_ava_text.setVisibility(View.INVISIBLE);
			
			mList = (ListView) findViewById(android.R.id.list);
			
			avatar_feed_switch = findViewById(R.id.avatar_feed_switch);
			avatar_feed_switch.setOnClickListener(this);
			 
			if(is_mine){
				View v = findViewById(R.id.switch_bar);
				if(v != null){
					v.setVisibility(View.GONE);
				}
			}
			mFAdapter = new FeedAdapter(this);
			mList.setAdapter(mFAdapter);
			mList.setDivider(null);
			mList.setVerticalScrollBarEnabled(false);
			
			newta = getIntent().getBooleanExtra(EXTRA_NEWTA, false);
			if(newta){
				MobclickAgent.onEvent(this, "ClickChangeAvatarNotification");
			}
			
			// From a new-avatar notice with no known server id but a phone extra, SetTaotaoIdTask
			// first resolves the id and then does the popup setup and refresh itself. Otherwise
			// the setup happens here, and a notice also opens the popup and refreshes the "z"
			// avatar.
			String phone = getIntent().getStringExtra(EXTRA_PHONE);
			if(newta && TextUtils.isEmpty(z_taotao_id) && !TextUtils.isEmpty(phone)){
				new SetTaotaoIdTask().execute(phone);
			}else{
				initPopWin();
				updateButtons();
				if(newta){
					showPopWin();
					new RefreshAvatarTask().execute(z_taotao_id);
				}
			}
			// The feed is fetched in every case, independent of the popup setup above.
			new FetchFeedTask().execute();  
		}
	}
	
	

	/**
	 * Looks up the contact's server id by phone number. It stores the id in the match table under
	 * lookupKey, updating an existing row or inserting a new one. Back on the UI thread it runs
	 * the popup setup that onCreate deferred and refreshes the "z" avatar.
	 */
	class SetTaotaoIdTask extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPostExecute(Void result) {
			initPopWin();
    		updateButtons();
    		showPopWin();
    		Log.e(TAG, "ztid:"+z_taotao_id);
    		new RefreshAvatarTask().execute(z_taotao_id);
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... vals) {
			// Exactly one phone argument is accepted; anything else skips the lookup, and
			// onPostExecute still runs with whatever z_taotao_id holds.
			if(vals != null && vals.length == 1){
				String phone = vals[0];
				try {
					String response = Utils.getUrl("http://open.avatar.example/taotao/v1/get_u_a_info?phone="+phone);
					if(response != null){
						JSONObject root = new JSONObject(response);
						if(root.has("id")){
							int id = root.getInt("id");
							taotao_id = String.valueOf(id);
							z_taotao_id = "z"+taotao_id;
							boolean update = false;
							ContentValues values = new ContentValues();
							values.put("taotao_id", taotao_id);
							ContentResolver cr = getContentResolver();
							Uri uri = DBContentProvider.MATCH_CONTENT_URI;
							Cursor c = cr.query(uri, null, "lookupKey=?", new String[]{lookupKey}, null);
							if(c !=null ){//存在记录
								if(c.moveToFirst()){
									cr.update(uri, values, "lookupKey=?", new String[]{lookupKey});
									update = true;
								}
								try {
									c.close();
								} catch (Exception e) {}
							}
							if(!update){//插入一条新记录
								values.put("lookupKey", lookupKey);
								values.put("contact_id", contact_id);
								cr.insert(uri, values);
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
			return null;
		}
		
	}
	
	/**
	 * Resets longPressed even when the popup is not showing, so corner buttons are hidden on the
	 * next grid redraw.
	 */
	private void closePopWin() {
		longPressed = false;
		if(pop_win != null && pop_win.isShowing()){
			pop_win.dismiss();
		}
	}
	/**
	 * Builds the popup menu and its avatar grid. It has to run before updateButtons, which
	 * notifies mAdapter, and before showPopWin, which uses pop_win.
	 */
	private void initPopWin(){
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pop_layout = inflater.inflate(R.layout.menu, null);
		
		View btn = pop_layout.findViewById(R.id.btn_gallery);
		btn.setOnClickListener(this);
		btn = pop_layout.findViewById(R.id.btn_take_photo);
		btn.setOnClickListener(this);
		btn = pop_layout.findViewById(R.id.btn_design);
		btn.setOnClickListener(this);
		btn = pop_layout.findViewById(R.id.btn_clear_avatar);
		btn.setOnClickListener(this);
		avatar_grid = pop_layout.findViewById(R.id.avatar_grid);
		mGrid = (GridView) pop_layout.findViewById(R.id.grid);
		mAdapter = new GridAdapter();
		mGrid.setAdapter(mAdapter);
		
		pop_win = new PopupWindow(pop_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// A touch that reaches the popup's root layout closes it; returning false leaves the event
		// unconsumed.
		pop_layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	closePopWin();
                return false;
            }
        });
	}
	
	
	
	/**
	 * Builds the prefixed network keys in the order z, q, w, r. For the feed, QQ uses q plus the
	 * id. For the grid, the own screen uses "q00" when a QQ nick exists and contacts use q plus
	 * the id. As a side effect it refreshes z_taotao_id. Example: taotao_id "15", weibo_id "7",
	 * nothing else, not own → ["z15", "w7"].
	 */
	List<String> getSnsID(boolean forFeed){
		List<String> li = new ArrayList<String>();
		if(!TextUtils.isEmpty(taotao_id)){
			z_taotao_id = "z"+taotao_id;
			li.add("z"+taotao_id);
		}
		
		if(forFeed){
			if(!TextUtils.isEmpty(qq_id)){
				li.add("q"+qq_id);
			}
		}else{
			// "q00" stands for the user's own QQ weibo avatar
			if(is_mine && !TextUtils.isEmpty(qq_nick)){
				li.add("q00");
			}
			if(!TextUtils.isEmpty(qq_id) && !is_mine){
				li.add("q"+qq_id);
			}
		}
		
		if(!TextUtils.isEmpty(weibo_id)){
			li.add("w"+weibo_id);
		}
		if(!TextUtils.isEmpty(renren_id)){
			li.add("r"+renren_id);
		}
		
		return li;
	}
	
	/**
	 * Joins the keys with commas, or returns null when there are none; ["z15", "w7"] becomes
	 * "z15,w7".
	 */
	String getSnsIDStr(boolean forFeed){
		List<String> ids = getSnsID(forFeed);
		String s;
		if(ids.size() == 0){
			s = null;
		}else{
			StringBuilder sns_id_sb = new StringBuilder();
			for(String str : ids){
				sns_id_sb.append(str);
				sns_id_sb.append(",");
			}
			// Drops the trailing comma; the list is known to be non-empty here.
			sns_id_sb.deleteCharAt(sns_id_sb.length()-1);
			s = sns_id_sb.toString();
		}
		return s;
	}
	/**
	 * Anchors the popup at the bottom centre of the main layout; initPopWin must have run first.
	 */
	private void showPopWin() {
		pop_win.showAtLocation((View) findViewById(R.id.view_contact_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	/**
	 * Loads the network ids and nicks. The own screen takes them from the logged-in tokens in
	 * Global, and a contact takes them from its match-table row. It then refreshes the grid and
	 * the three network buttons, which read these fields.
	 */
	void updateButtons(){
		if(is_mine){
			weibo_id = Global.gWeiboToken.uid;
			weibo_nick = Global.gWeiboToken.username;
			renren_id = String.valueOf(Global.gRenren.getUserId());
			renren_nick = Global.gRenren.getUsername();
			
			qq_id = Global.gTencentToken.uid;
			qq_nick = Global.gTencentToken.username;
		}else{
			Cursor c = getContentResolver().query(DBContentProvider.MATCH_CONTENT_URI, 
					null, "lookupKey=?", new String[]{lookupKey},null);
			if(c != null){
				if(c.moveToFirst()){
					weibo_id = c.getString(c.getColumnIndex("weibo_id"));
					renren_id = c.getString(c.getColumnIndex("renren_id"));
					weibo_nick = c.getString(c.getColumnIndex("weibo_nick"));
					renren_nick = c.getString(c.getColumnIndex("renren_nick"));
					taotao_id = c.getString(c.getColumnIndex("taotao_id"));
					qq_id = c.getString(c.getColumnIndex("qq_id"));
					qq_nick = c.getString(c.getColumnIndex("qq_nick"));
				}
				try {
					c.close();
				} catch (Exception e) {}
			}
		}
		
		// Renren reports "-1" or "0" when there is no user; clearing it keeps the grid key and the
		// connect logic from treating that as a link.
		if("-1".equals(renren_id) || "0".equals(renren_id)){
			renren_id = null;
		}
		
		// The grid's getCount rebuilds its key list from the fields just loaded, so this redraw
		// picks them up.
		mAdapter.notifyDataSetChanged();
		setBtnContent(btn_qq, BasePeople.TYPE_QQ);
		setBtnContent(btn_weibo, BasePeople.TYPE_WEIBO);
		setBtnContent(btn_renren, BasePeople.TYPE_RENREN);
	}
	
	
	// type: 1 = weibo, 2 = qq, 4 = renren
	void setBtnContent(Button btn, int type){

		// A network button gets its coloured icon only when that network's session is valid and a
		// nick is known for it; otherwise it is grey. The tag set here is what handleBtnClick
		// reads.
		if(type == BasePeople.TYPE_WEIBO){
			btn.setTag(TAG_WEIBO);
			if(Global.weiboNotLogin()){
				btn.setBackgroundResource(R.drawable.sina_weibo_circle_gray);
			}else if(!TextUtils.isEmpty(weibo_nick)){
				btn.setBackgroundResource(R.drawable.sina_weibo_circle);
			}else{
				btn.setBackgroundResource(R.drawable.sina_weibo_circle_gray);
			}
		}else if(type == BasePeople.TYPE_RENREN){
			btn.setTag(TAG_RENREN);
			if(!Global.gRenren.hasLogin()){
				btn.setBackgroundResource(R.drawable.renren_circle_gray);
			}else if(!TextUtils.isEmpty(renren_nick)){
				btn.setBackgroundResource(R.drawable.renren_circle);
			}else{
				btn.setBackgroundResource(R.drawable.renren_circle_gray);
			}
		}else if(type == BasePeople.TYPE_QQ){

			btn.setTag(TAG_QQ);
			if(Global.gTencentToken != null && Global.gTencentToken.token.isSessionValid()){
				if(!TextUtils.isEmpty(qq_nick)){
					btn.setBackgroundResource(R.drawable.qq_circle);
				}else{
					btn.setBackgroundResource(R.drawable.qq_circle_gray);
				}
			}else{
				btn.setBackgroundResource(R.drawable.qq_circle_gray);
			}
		}
	}
	
	/**
	 * Like-button labels with the count: SUP_TEXT before the user has liked and HAS_SUP_TEXT
	 * after.
	 */
	public static final String SUP_TEXT = "赞  %s";
	public static final String HAS_SUP_TEXT = "已赞  %s";
	
	/**
	 * Likes a feed row optimistically: the count and label change at once and SetSupCntTask tells
	 * the server.
	 */
	private void clickSupBtn(View v) {
		int pos = (Integer) v.getTag();
		// The button's tag is the row position, or -1 once liked, which makes repeat taps do
		// nothing.
		if(pos > -1){
			Feed fd = mFAdapter.getItem(pos);
			// An id of 0 means the feed has no server id to like.
			if(fd.id != 0){
				new SetSupCntTask().execute(pos);
				Feed f = mFAdapter.getItem(pos);
				try {
					Button b = (Button) v;
					f.sup_cnt++;
					f.has_sup = FeedSupType.HAS_SUP;
					b.setText(String.format(HAS_SUP_TEXT, f.sup_cnt+""));
				} catch (Exception e) {
				}
				v.setTag(-1);
			}
		}
	}

	/**
	 * Applies a feed's picture to this contact. A feed without uid downloads its picture and the
	 * setter's avatar in the background; processPhoto(…, false) then stores the picture as a "p"
	 * file without listing it in the grid. A feed with uid applies the locally cached network
	 * avatar under that key and shows the network icon as the setter.
	 */
	private void clickFeedImage(int pos) {
		MobclickAgent.onEvent(this, "clickFeedImage");
		final Feed f = mFAdapter.getItem(pos);
		
		if(TextUtils.isEmpty(f.uid)){
			// The pictures are downloaded off the UI thread and shown when they are in.
			new AsyncTask<Void, Void, Bitmap>() {
				Bitmap bmpa;

				@Override
				protected Bitmap doInBackground(Void... params) {
					String url = f.avatar_url;
					bmpa = Utils.getImage(url);
					// Preference order for the setter picture: the cached bitmap, then a download
					// of setter_avatar, then the bundled default contact image.
					if(f.setter_bmp!=null){
						return f.setter_bmp;
					}
					else if(!TextUtils.isEmpty(f.setter_avatar)){
						return Utils.getImage(f.setter_avatar);
					}
					return ((BitmapDrawable)(getResources().getDrawable(R.drawable.default_contact))).getBitmap();
				}

				@Override
				protected void onPostExecute(Bitmap setter_avatar) {
					processPhoto(bmpa, false);
					showSetter(f, setter_avatar);
				}
			}.execute();
		}else{
			handleSetAvatar(f.uid);
			showSetter(f, ((BitmapDrawable)(getResources().getDrawable(f.sns_icon))).getBitmap());
		}
	}

	/** Shows who set the feed's picture, over the contact's photo. */
	private void showSetter(Feed f, Bitmap setter_avatar) {
		// The picture is rounded first; the second null check covers a rounding that yields
		// nothing.
		if(setter_avatar != null){
			setter_avatar = Utils.getRoundedCornerBitmap(setter_avatar);
		}
		// The caption is shown only with a non-empty setter name.
		if(setter_avatar != null){
			round_avatar.setVisibility(View.VISIBLE);
			round_avatar.setImageBitmap(setter_avatar);
			if(!TextUtils.isEmpty(f.setter_name)){
				rou_ava_text.setVisibility(View.VISIBLE);
				rou_ava_text.setText(String.format("来自%s", f.setter_name));
			}
		}
	}
	
	/**
	 * Dispatches every registered view by id. Most branches open the popup, start a task or apply
	 * a picture.
	 */
	@Override
	public void onClick(View v) {
		// The popup's grid is made once the contact is known; before that there is none to redraw.
		if(v.getId() != R.id.btn && mGrid != null)
		{
			longPressed = false;
			mGrid.invalidateViews();
		}
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;
		case  R.id.title_btn:
			if(is_mine){
				save();
			}else{
				clickTitleBtn();
			}
			break;
		case R.id.image:{
			// FeedAdapter stores the row position in the image's tag.
			int pos = (Integer) v.getTag();
			clickFeedImage(pos);
			
		}
			break;
		case R.id.btn_gallery:
			MobclickAgent.onEvent(this, "GalleryBtn");
			Intent intent = new Intent(this, GalleryTabActivity.class);
			intent.putExtra(GalleryTabActivity.EXTRA_TYPE, GalleryTabActivity.TYPE_PICK);
			startActivityForResult(intent, REQUEST_PICK_GALLERY);
			break;
		case R.id.btn_take_photo:
			closePopWin();
			// Request code 3024 returns a photo that onActivityResult sends to cropping, and the
			// cropped result comes back under 3021.
			Utils.takeOrChoosePhoto(this, 3024);
			break;
		case R.id.btn_weibo:
		case R.id.btn_qq:
		case R.id.btn_renren:
			handleBtnClick(v);
			break;
			
		case R.id.cb_share:
			int sw = 0;
			// Turning the selection off sends 1 and turning it on sends 0, the same mapping as
			// getSwitchStatus.
			if(v.isSelected()){
				v.setSelected(false);
				sw = 1;
			}else{
				v.setSelected(true);
			}
			new SwitchShare(sw,(Feed) v.getTag()).execute();
			break;
		case R.id.contact_image:
			showPopWin();
			break;
		case R.id.set_avatar:
			showPopWin();
			break;
		case R.id.btn_phone:
			call();
			break;
		case R.id.btn_sms:
			sms();
			break;
			
		case R.id.avatar_feed_switch:
			clickAvatarFeedSwitch();
			break;
		case R.id.btn:
			handleCornerBtn(v);
			break;
		case R.id.contact_item:
			// Whole-row clicks read the position from the row holder's image tag.
			Holder holder = (Holder)v.getTag();
			int poss = (Integer)holder.pv.getTag();
			clickFeedImage(poss);
			break;
		case R.id.btn_sup:
			clickSupBtn(v);
			break;
		case R.id.btn_design:

			clickDesignBtn();
			break;
		case R.id.btn_clear_avatar:
			clearAvatar();
			closePopWin();
			break;
		case R.id.people:
			// Grid cells carry a ViewHolder whose content is the candidate key.
			ViewHolder vh = (ViewHolder) v.getTag();
			if(vh != null && !TextUtils.isEmpty(vh.content)){
				handleSetAvatar(vh.content);
			}
			break;
		default:
			break;
		}

	}
	

	/**
	 * Opens the editor on the current picture, which is passed through Global.showImg; the result
	 * returns under REQUEST_DESIGN through Global.designMixBmp.
	 */
	private void clickDesignBtn() {
		if(default_avatar){
			String text = "还未设头像，不能继续编辑哦";
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}else{
			Global.showImg = setAvatar;
			Intent inte = new Intent(this, DesignActivity.class);
			inte.putExtra(DesignActivity.FROM, DesignActivity.FROM_CONTACT);
			startActivityForResult(inte, REQUEST_DESIGN);
		}
	}
	
	/**
	 * True while the placeholder is shown instead of a real picture; onCreate and clearAvatar set
	 * it.
	 */
	boolean default_avatar = false;

	/**
	 * Toggles whether the user's own feed is public. Selected sends 0 and unselected sends 1.
	 * Without meFeed nothing is sent, but the state is still read by getSwitchStatus when an
	 * avatar is uploaded.
	 */
	private void clickAvatarFeedSwitch() {
		avatar_feed_switch.setSelected(!avatar_feed_switch.isSelected());
		if(meFeed != null){
			int sw = 1;
			if(avatar_feed_switch.isSelected()){
				sw = 0;
			}
			new SwitchShare(sw,meFeed).execute();
		}
	}

	private void clickTitleBtn() {
		share();
	}
	/**
	 * Fills a hidden share layout with up to four feed avatars and like counts, plus random
	 * built-in pictures for the empty slots. After 50 ms, so the layout has been measured, it
	 * renders the view to a bitmap and passes the compressed image and a small thumbnail to
	 * Global.wxShareImage.
	 */
	private void share() {
		Global.init(this);
		if(!Global.checkWeixin(this)){
			return ;
		}
		MobclickAgent.onEvent(this, "shareFeed");
		View share_view = findViewById(R.id.share_view);
		share_view.setVisibility(View.VISIBLE);
		// One generator serves both the count jitter and the random slot choice.
		Random rand = new Random();
		int randSize = 50;
		int[] rand_avatar_id = new int[randSize];
		
		for(int i=0; i<randSize; i++){
			// The candidate ids are a0301 plus offsets 0 to 49.
			rand_avatar_id[i] = R.drawable.a0301 + i;
		}
		ImageView[] shareImages = new ImageView[4];
		TextView[]  shareText = new TextView[4];
		shareImages[0] = (ImageView) findViewById(R.id.share_image_1);
		shareImages[1] = (ImageView) findViewById(R.id.share_image_2);
		shareImages[2] = (ImageView) findViewById(R.id.share_image_3);
		shareImages[3] = (ImageView) findViewById(R.id.share_image_4);
		
		shareText[0] = (TextView) findViewById(R.id.sup_text_1);
		shareText[1] = (TextView) findViewById(R.id.sup_text_2);
		shareText[2] = (TextView) findViewById(R.id.sup_text_3);
		shareText[3] = (TextView) findViewById(R.id.sup_text_4);
		
		TextView name_tv = (TextView) findViewById(R.id.title_btn_2);
		name_tv.setText(contact_name);
		
		int cnt = 0;
        if (mFAdapter.getCount() < 4) {
            cnt = mFAdapter.getCount();
        } else {
            cnt = 4;
        }

		for(int i=0; i<cnt; i++){
			Feed f = mFAdapter.getItem(i);
			ImageView iv = shareImages[i];
			TextView  tv = shareText[i];
			// The shown count adds a random 0 to 3 to the real like count.
			tv.setText("已赞 "+(f.sup_cnt+rand.nextInt(4)));
			switch (f.feed_type) {
			case Feed.TYPE_SNS_AND_COUNT:
			{
				Bitmap bmp = Utils.getLocalAvatar(ViewContactActivity.this, f.uid,true);
				if(null == bmp){
					iv.setImageResource(R.drawable.bad_avatar);
				}else{
					iv.setImageBitmap(bmp);
				}
			}
				break;
			case Feed.TYPE_SELF:
			case Feed.TYPE_OTHER:
			case Feed.TYPE_THEME:
			   if(f.avatar_bmp != null){
				   iv.setImageBitmap(f.avatar_bmp);
			   }else{
				   iv.setImageBitmap(Utils.getImage(f.avatar_url));
			   }
				break;

			default:
				break;
			}
		}
		// fill the remaining slots with distinct random built-in avatars
		Set<Integer> randSet = new HashSet<Integer>();
		for(int i=cnt; i<4;i++){
			int pos = rand.nextInt(rand_avatar_id.length);
			// Redraws until an unused index is found; at most four of fifty are needed, so the
			// loop ends.
			while(randSet.contains(pos)){
				pos = rand.nextInt(rand_avatar_id.length);
			}
			randSet.add(pos);
			ImageView iv = shareImages[i];
			TextView  tv = shareText[i];
			iv.setImageResource(rand_avatar_id[pos]);
			// Random slots show index plus 5, so labels range from 5 to 54.
			tv.setText("已赞 "+(pos+5));
		}
		// The delay gives the now visible share view a layout pass, so getWidth and getHeight are
		// non-zero when it is drawn.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				View rootv = findViewById(R.id.root_view);
        		int w = rootv.getWidth();
        		int h = rootv.getHeight();
        		Bitmap bm = Bitmap.createBitmap(w,h, Config.ARGB_8888);
        		Canvas vas = new Canvas(bm);
        		rootv.draw(vas);
        		
        		vas.save(Canvas.ALL_SAVE_FLAG);
        		vas.restore();
        		rootv.setVisibility(View.GONE);
        		
        		// Views wider than 400 px are scaled to 360 px wide, keeping the ratio: a 720 by
        		// 1280 capture becomes 360 by 640.
        		int thumb_w = 360;
        		int thumb_h = h*thumb_w/w;
        		if(w > 400){
        			bm = Bitmap.createScaledBitmap(bm, thumb_w, thumb_h, true);
        		}
        		byte[] imageData = Utils.compressBitmap2(bm);
        		String imageUrl = "http://www.avatar.example/taotao";
        		// The thumbnail is 100 px wide with the same ratio: 1280 * 100 / 720 gives 177 in
        		// integer division.
        		thumb_w = 100;
        		thumb_h = h*thumb_w/w;
        		Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, thumb_w, thumb_h, true);
        		String title = "求投票！";
        		int scene = 1;
        		Global.wxShareImage(imageData, imageUrl, thumbBmp, title, title, scene);

			}
		}, 50);
	}

	/**
	 * A null setAvatar differs from any non-null defaultAvatar, so clearing counts as a change. On
	 * save it becomes a delete: SaveTask sends delete_avatar and saveToContact removes the photo
	 * row.
	 */
	private void clearAvatar() {
		setAvatar = null;
		contactImage.setImageResource(R.drawable.n_default_contact);
		default_avatar = true;
		set_avatar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Acts on a grid cell's corner button. Network keys are downloaded again. A "g" key loses only
	 * its table row, since the gallery image itself stays. A "p" key loses both its row and its
	 * stored file.
	 */
	private void handleCornerBtn(View btn) {
		ViewHolder vh = (ViewHolder) btn.getTag();
		String content = vh.content;
		if(content.startsWith("w") ||
			content.startsWith("r") || 
			content.startsWith("z") || 
			content.startsWith("q")){
			new RefreshAvatarTask().execute(content);
		}else if(content.startsWith("g")){
			// Rows are matched on both lookupKey and fileName, so the same key under another
			// contact is untouched.
			getContentResolver().delete(DBContentProvider.FILES_CONTENT_URI, 
					"lookupKey=? AND fileName=?", 
					new String[]{lookupKey,content});
			mAdapter.notifyDataSetChanged();
		}else if(content.startsWith("p")){
			getContentResolver().delete(DBContentProvider.FILES_CONTENT_URI, 
					"lookupKey=? AND fileName=?", 
					new String[]{lookupKey,content});
			Utils.deleteFile(this, content);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Routes results from the pickers, the connect screen, phone validation, the editor and the
	 * camera and crop steps; most apply a picture through processPhoto or handleSetAvatar.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Tested before resultCode, so the buttons refresh whatever the login screen returned.
		if(requestCode == REQUEST_LOADING){
			updateButtons();
		}else if(resultCode == RESULT_OK){
			switch (requestCode) {
			case REQUEST_PICK_GALLERY:
				// A gallery pick with an id is stored as a candidate key exactly as received;
				// without an id a bitmap is expected instead.
				String g_id = data.getStringExtra("g_id");
				if(!TextUtils.isEmpty(g_id)){
					addGallery(g_id);
				}else{
					Bitmap bmp2;
					// A bitmap left in Global.designBmp wins over the one in the result extras.
					if(Global.designBmp != null){
						bmp2 = Global.designBmp;
					}else{
						bmp2 = data.getParcelableExtra("data");
					}
					if (bmp2 != null) {
						processPhoto(bmp2,true);
					} else {
						Utils.showToast(ViewContactActivity.this, "网络不给力，请选择已下载本地的头像");
					}
				}
				break;
			case REQUEST_CONNECT:
				updateButtons();
				showPopWin();
				String content = data.getStringExtra("uid");
				new RefreshAvatarTask().execute(content);
				break;
			case PHONE_VALID:
				save();
				break;
			case REQUEST_DESIGN:
				// The shared bitmap is cleared after it is taken, so a later result cannot apply
				// it a second time.
				if(Global.designMixBmp != null){
					Bitmap mixBmp = Global.designMixBmp;
					Global.designMixBmp = null;
					processPhoto(mixBmp, true);
				}
				break;
			// 3021 is the crop result and 3024 the raw photo that gets cropped; see btn_take_photo
			// in onClick.
			case 3021:
				Bitmap bmp = Utils.getCropedImage();
				if (null == bmp) {
					Utils.showToast(this, "无法正确获得照片");
				} else {
					processPhoto(bmp, true);
				}
				break;
			// The returned photo file goes to cropping, and the cropped image comes back under
			// 3021.
			case 3024:
				File f = Utils.getPhotoFromResult(this, data);
				Utils.doCropPhoto(this, f);
				break;
			default:
				break;
			}
		}
	}
	

	/**
	 * Adds a gallery image to this contact's candidates and applies it. An identical lookupKey and
	 * fileName pair is rejected with an alert instead of being inserted twice.
	 */
	void addGallery(String fileName){
		int count = 0;
		Cursor c = getContentResolver().query(DBContentProvider.FILES_CONTENT_URI, 
				null, "lookupKey=? AND fileName=?",
				new String[]{lookupKey,fileName}, null);
		if(c != null){
			count = c.getCount();
			try {
				c.close();
			} catch (Exception e) {
			}
		}
		// With a null cursor the count stays 0 and the insert goes ahead.
		if(count > 0){
			Utils.showAlertDialog(this, "已经添加过这个头像喽");
		}else{
			ContentValues values = new ContentValues();
			values.put("contact_id", contact_id);
			values.put("lookupKey", lookupKey);
			values.put("fileName", fileName);
			getContentResolver().insert(DBContentProvider.FILES_CONTENT_URI, values);
			mAdapter.notifyDataSetChanged();
			handleSetAvatar(fileName);
		}
	}
	
	/**
	 * Compresses the bitmap and stores it as "p" plus the current milliseconds, then applies it
	 * through handleSetAvatar, which reads the file back by that name. A null bitmap or failed
	 * compression changes nothing.
	 */
	void processPhoto(Bitmap bmp, boolean save) {
		if (bmp != null) {
			byte[] photo = Utils.compressBitmap(bmp);
			if(photo != null){
				String fileName = "p"+System.currentTimeMillis();
				Utils.storeFile(this, photo, fileName);
				// Only save=true adds a files-table row, which is what makes the photo show in the
				// grid; clickFeedImage passes false, so its pictures are applied but not listed.
				if (save) {
					ContentValues values = new ContentValues();
					values.put("contact_id", contact_id);
					values.put("lookupKey", lookupKey);
					values.put("fileName", fileName);
					getContentResolver().insert(DBContentProvider.FILES_CONTENT_URI, values);
					mAdapter.notifyDataSetChanged();
				}
				Log.e(TAG, "processPhoto");
				handleSetAvatar(fileName);
			}
		}
	}
	
	/**
	 * Turns a candidate key into setAvatar and updates the large image. "default" restores the
	 * stored photo; "g" keys load gallery images; any other key loads a stored file of that name.
	 * When that file is missing it returns without changes and the popup stays open.
	 */
	void handleSetAvatar(String content){
		Log.e(TAG, "handleSetAvatar");
		String msg = null;
		// With no stored photo, defaultAvatar is null, so "default" leads to the null branch
		// below.
		if("default".equals(content)){
			setAvatar = defaultAvatar;
			msg = "已还原头像";
		}else{
			// Gallery ids below 10000 load bundled images and the rest load downloaded ones. "g12"
			// reads id 12 from resources; a non-numeric suffix throws NumberFormatException.
			if(content.startsWith("g")){
				String g_id_str = content.substring(1);
				int g_id = Integer.parseInt(g_id_str);
				if(g_id < 10000){
					setAvatar = Utils.getResourceImage(this, g_id, false);
				}else{
					setAvatar = Utils.getDownloadGallery(this, g_id, false);
				}
				msg = "已设置头像";
			}else{
				Bitmap bmp = Utils.getLocalAvatar(this, content,false);
				// A missing file leaves the current choice and popup as they are.
				if(null == bmp){
					return ;
				}else{
					setAvatar = bmp;
					msg = "已设置头像";
				}
			}
			if(contact_id == -1){//点击保存后，头像才生效
				Toast.makeText(this, "点击保存，设置才生效哦", Toast.LENGTH_SHORT).show();
			}
		}
		
		// A null picture shows the placeholder and hides the set_avatar button; otherwise the
		// button is shown again.
		if(setAvatar == null){
			contactImage.setImageResource(R.drawable.default_contact);
			set_avatar.setVisibility(View.INVISIBLE);
		}else{
			Log.e(TAG, "setImageBitmap");
			contactImage.setImageBitmap(setAvatar);
			set_avatar.setVisibility(View.VISIBLE);
		}
		// On the own screen the toast is skipped, since the save reminder above is shown instead.
		if(msg != null && !is_mine){
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
		// Choosing the server avatar clears the "new" badge that GridAdapter draws on the "z"
		// cell.
		if(content.startsWith("z")){
			newta = false;
			mGrid.invalidateViews();
		}
		closePopWin();
	}
	
	
	/**
	 * Each network button has three states. Not logged in starts the login. Logged in and linked
	 * opens the profile on the own screen, or offers view or unlink for a contact. Logged in but
	 * unlinked opens ConnectActivity. QQ counts as linked by nick, Weibo and Renren by id.
	 */
	void handleBtnClick(View view){
		String tag = (String)view.getTag();
		if(TAG_QQ.equals(tag)){
			if(Global.gTencentToken == null || !Global.gTencentToken.token.isSessionValid()){
				MobclickAgent.onEvent(this, "LoginTencent");
				loginTencent();
			}else{
				if (!TextUtils.isEmpty(qq_nick)){
					if(is_mine){
						view_page(tag);
					}else{
						showViewPageOrDisconnectDialog(tag);
					}
				}else{
					goConnect(tag);
				}
			}
		}else if(TAG_WEIBO.equals(tag)){
			if(Global.weiboNotLogin()){
				MobclickAgent.onEvent(this, "LoginWeibo");
				loginWeibo();
			}else{
				if(!TextUtils.isEmpty(weibo_id)){
					if(is_mine){
						view_page(tag);
					}else{
						showViewPageOrDisconnectDialog(tag);
					}
				}else{
					goConnect(tag);
				}
			}
		}else if(TAG_RENREN.equals(tag)){
			if(!Global.gRenren.hasLogin()){
				MobclickAgent.onEvent(this, "LoginRenren");
				loginRenren();
			}else{
				if(!TextUtils.isEmpty(renren_id)){
					if(is_mine){
						view_page(tag);
					}else{
						showViewPageOrDisconnectDialog(tag);
					}
				}else{
					goConnect(tag);
				}
			}
		}
	}
	
	/**
	 * Builds the label of the view choice in the unlink dialog from the network's nick.
	 */
	String getViewString(String tag){
		String ret = "";
		if(TAG_QQ.equals(tag)){
			ret = String.format("查看%s的腾讯微博", qq_nick);
		}else if(TAG_RENREN.equals(tag)){
			ret = String.format("查看%s的人人", renren_nick);
		}else if(TAG_WEIBO.equals(tag)){
			ret = String.format("查看%s的微博", weibo_nick);
		}
		return ret;
	}
	
	/**
	 * Shows a two-item chooser; item 0 opens the profile and item 1 starts DisconnectTask for the
	 * same tag.
	 */
	void showViewPageOrDisconnectDialog(final String tag){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] choices = new String[]{getViewString(tag),getString(R.string.disconnect)};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				R.layout.alert_choice_item, R.id.alert_choicd_item_tv, choices);
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// dismiss runs first, so the dialog closes before the page opens or the
						// task starts.
						switch (which) {
						case 0:
							view_page(tag);
							break;
						case 1:
							new DisconnectTask().execute(tag);
							break;

						default:
							break;
						}

					}
				});
		builder.create().show();
	}
	
	/**
	 * Sends the contact's name, numbers, lookupKey and id with the network type to
	 * ConnectActivity; its REQUEST_CONNECT result returns the linked uid, which onActivityResult
	 * refreshes.
	 */
	void goConnect(String tag){
		Intent intent = new Intent(this, ConnectActivity.class);
		String phone = getPhoneNumbers();
		intent.putExtra("name", name);
		intent.putExtra("phone", phone);
		intent.putExtra("lookupKey", lookupKey);
		intent.putExtra("contact_id", contact_id);
		if(TAG_WEIBO.equals(tag)){
			MobclickAgent.onEvent(this, "connect_weibo");
			intent.putExtra("type", BasePeople.TYPE_WEIBO);
		}else if(TAG_RENREN.equals(tag)){
			MobclickAgent.onEvent(this, "connect_renren");
			intent.putExtra("type", BasePeople.TYPE_RENREN);
		}else if(TAG_QQ.equals(tag)){
			MobclickAgent.onEvent(this, "connect_qq");
			intent.putExtra("type", BasePeople.TYPE_QQ);
		}
		startActivityForResult(intent, REQUEST_CONNECT);
	}

	
	/**
	 * Returns every number of the contact, primary first, joined by commas with spaces removed:
	 * "12 34" and "56" give "1234,56". It returns an empty string when there are none.
	 */
	String getPhoneNumbers(){
		Log.e(TAG, "contact_id="+contact_id);
		// Sorting on IS_PRIMARY descending puts the primary number first.
		Cursor phoneCursor = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = "+contact_id, null, Phone.IS_PRIMARY+" desc");
		StringBuilder sb = new StringBuilder();
		if(phoneCursor != null){
			if(phoneCursor.moveToFirst()){
				do{
					String p = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DATA1));
					if(sb.length() > 0){
						sb.append(',');
					}
					sb.append(p);
				}while(phoneCursor.moveToNext());
			}
			try {
				phoneCursor.close();
			} catch (Exception e) {
			}
		}
		// Spaces are removed after joining, so separators inside numbers go too.
		return sb.toString().replace(" ", "");
	}

	/**
	 * Opens the linked profile in a browser from the stored id; QQ needs a non-empty id and
	 * otherwise shows a toast.
	 */
	void view_page(String tag){
			if(TAG_QQ.equals(tag)){
				MobclickAgent.onEvent(this, "GoQQ");
				if(!TextUtils.isEmpty(qq_id)){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String url = "http://ti.3g.qq.com/touch/android/index.jsp?#guest_home/u="+qq_id;
					Log.e("r","r:"+url);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}else{
					Toast.makeText(this, "没有开通腾讯微博", Toast.LENGTH_LONG).show();
				}
			}else if(TAG_WEIBO.equals(tag)){
				MobclickAgent.onEvent(this, "GoWeibo");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://m.weibo.cn/u/"+weibo_id));
				startActivity(intent);
			}else if(TAG_RENREN.equals(tag)){
				MobclickAgent.onEvent(this, "GoRenren");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://3g.renren.com/profile.do?id="+renren_id));
				startActivity(intent);
			}
	}
	
	
	private void doCall(String phone) {
		Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
		startActivity(phoneIntent);
	}

	private void doSMS(String phone) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("smsto:" + phone)); // 收件人
		startActivity(intent);
	}
	
	/**
	 * The own screen opens an empty dialer; contacts go through call_sms to pick a number.
	 */
	private void call() {
		if(is_mine){
			Uri uri = Uri.parse("tel:");
			Intent it = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(it);
		}else{
			call_sms(true);
		}
	}
	private void sms() {
		
		if(is_mine){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("smsto:"));
			startActivity(intent);
		}else{
			call_sms(false);
		}
	}
	
	/**
	 * Uses the contact's numbers: none does nothing, one is used directly, and several open a
	 * chooser whose pick is dialled or messaged.
	 */
	private void call_sms(final boolean call){
		List<String> li = Utils.getPhoneNumByCid(getContentResolver(), String.valueOf(contact_id));
		// An empty list ends the method without any message to the user.
		if(li.size() >= 1){
			if(li.size() > 1){

				final String[] choices = li.toArray(new String[0]);
				
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.alert_choice_item,R.id.alert_choicd_item_tv, choices);
				ab.setTitle("选择默认号码");
				ab.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(call){
							doCall(choices[which]);
						}else{
							doSMS(choices[which]);
						}
					}
				});
				final  AlertDialog ad = ab.create();
				ad.show();
				
			}else{
				if(call){
					doCall(li.get(0));
				}else{
					doSMS(li.get(0));
				}
			}
		}
		
	}
	
	
	/**
	 * Uploads the user's own avatar with their Renren, Weibo and QQ ids, device id and phone. A
	 * changed picture is sent as a multipart POST and a cleared one as a request with
	 * delete_avatar=1. Success saves the server's share text and, on the UI thread, stores the
	 * picture locally as "myavatar".
	 */
	class SaveTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnClickListener{

		ProgressDialog dialog = null;
		boolean succ = false;
		String attachmentName = "bitmap";
		String attachmentFileName = "bitmap.bmp";
		String crlf = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";
		int uid = -2;
		Context mContext = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mContext = ViewContactActivity.this;
			dialog = new ProgressDialog(mContext);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(R.string.dialog_warning_title);
			dialog.setMessage(getText(R.string.dialog_saving));
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), this);
			dialog.show();
		}
		
		/**
		 * Runs off the UI thread and records the outcome in succ and uid for onPostExecute; any
		 * exception leaves succ false.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			StringBuilder urlSB = new StringBuilder("http://open.avatar.example/taotao/v1/upload_avatar?ruid=");
			urlSB.append(renren_id);
			urlSB.append("&wuid=");
			urlSB.append(weibo_id);
			urlSB.append("&quid=");
			urlSB.append(qq_id);
			urlSB.append("&imei=");
			urlSB.append(Global.IMEI);
			urlSB.append("&phone=");
			urlSB.append(Utils.getPhoneNum(mContext));
			
			HttpURLConnection httpUrlConnection = null;
			try {
				// Only a cleared picture, where setAvatar is null but defaultAvatar is not, adds
				// the delete flag.
				if(setAvatar != defaultAvatar && setAvatar == null){
					urlSB.append("&delete_avatar=1");
				}
				URL url = new URL(urlSB.toString());
				httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
				httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
				
				// The body is one form part named "bitmap" holding the compressed picture between
				// the opening boundary and the closing boundary with trailing dashes.
				if(setAvatar != defaultAvatar && setAvatar != null){
					httpUrlConnection.setDoOutput(true);
					httpUrlConnection.setRequestMethod("POST");
					
					httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					
					DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());
					
					request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + attachmentFileName + "\"" + crlf);
					request.writeBytes(crlf);
					
					byte[] photo = Utils.compressBitmap(setAvatar);
					request.write(photo);
					
					request.writeBytes(crlf);
					
		            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
					
		            request.flush();
					request.close();
				}
				
				InputStream is = null;
				// On a non-200 status the error stream is read instead, so a server message can
				// still be parsed.
				if(httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
					is = httpUrlConnection.getInputStream();
				}else {
					is = httpUrlConnection.getErrorStream();
				}
				String result = Utils.read(is);
				if(result == null){
					Log.e(TAG, "Upload error:"+result);
					return null;
				}
				JSONObject root = new JSONObject(result);
				String message = root.getString("message");
				// The returned id is saved even when the message is not "success".
				if(root.has("id")){
					uid = root.getInt("id");
					Global.setTaotaoId(mContext, uid);
				}
				if(message.equalsIgnoreCase("success")){
					succ = true;
					String text = root.getString("text");
					Global.setShareText(mContext, text);
				}
			}catch(Exception e){
			}finally{
				if(httpUrlConnection != null){
					httpUrlConnection.disconnect();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			} catch (Exception e) {
			}
			// On success the local copy follows the choice: a cleared avatar deletes "myavatar",
			// otherwise the picture is stored under that name.
			if(succ){
				MobclickAgent.onEvent(mContext, "SaveMyAvatarSucc");
				if(setAvatar == null){
					Utils.deleteFile(mContext, "myavatar");
				}else{
					byte[] photo = Utils.compressBitmap(setAvatar);
					Utils.storeFile(mContext, photo, "myavatar");
				}
				// Makes the two references equal again, so save and onBackPressed see no pending
				// change.
				defaultAvatar = setAvatar;
				Toast.makeText(mContext, R.string.save_succ, Toast.LENGTH_SHORT).show();
			}else{
				Utils.showAlertDialog(mContext, getString(R.string.save_failed));
			}
		}
		
		void showShareActivity(){
			Intent intent = new Intent(mContext, ShareActivity.class);
			intent.putExtra(ShareActivity.EXTRA_ID, uid);
			intent.putExtra(ShareActivity.EXTRA_TYPE, ShareActivity.TYPE_AVATAR);
			startActivity(intent);
			finish();
		}

		/**
		 * Cancel closes the dialog and cancels the task, after which AsyncTask skips onPostExecute
		 * and no result message appears.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			cancel(true);
		}
	}
	
	/**
	 * Reports an applied avatar to the server. Type 2 means the user's own avatar, sent with the
	 * owner's phone; type 3 means a contact's, sent with all that contact's numbers. A gallery
	 * choice recorded in Global.selGalleryImgId is sent by id instead of as image bytes. The
	 * response is read and discarded.
	 */
	class UploadAvatarTask extends AsyncTask<Integer, Void, Void>{

		boolean succ = false;
		String attachmentName = "bitmap";
		String attachmentFileName = "bitmap.bmp";
		String crlf = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";
		int uid = -2;
		Context mContext = null;
		String mPhone;
		String owner_phone;
		
		
		/**
		 * The contact's numbers are read here on the UI thread, joined by commas with spaces
		 * removed; mPhone stays null when there are none.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mContext = ViewContactActivity.this;
			owner_phone = Utils.getPhoneNum(mContext);
			List<String> li = Utils.getPhoneNumByCid(getContentResolver(), String.valueOf(contact_id));
			if (li.size() >= 1) {
				StringBuilder sb = new StringBuilder();
				for(String str : li){
					sb.append(str);
					sb.append(",");
				}
				sb.deleteCharAt(sb.length()-1);
				mPhone = sb.toString().replace(" ", "");
			}
		}
		
		@Override
		protected Void doInBackground(Integer... params) {
			int type = params[0];
			// A contact upload without any number is dropped before a request is built.
			if(type == 3 && TextUtils.isEmpty(mPhone)){
				return null;
			}
			
			StringBuilder urlSB = new StringBuilder("http://open.avatar.example/taotao/v1/con_avatar_upload?");

			urlSB.append("imei=");
			urlSB.append(Global.IMEI);
			urlSB.append("&phone=");
			urlSB.append(Utils.getPhoneNum(mContext));
			
			urlSB.append("&c_phone=");
			// type 2: the user's own avatar
			if(type == 2){
				urlSB.append(Uri.encode(owner_phone));
			}else{
				urlSB.append(Uri.encode(mPhone));
			}
			if(!is_mine){
				urlSB.append("&switch=");
				urlSB.append(getSwitchStatus());
			}
			
			urlSB.append("&ttid=");
			urlSB.append(Global.getTaotaoId(mContext));

			urlSB.append("&type=");
			urlSB.append(type);
			
			boolean needUpImg = true;
			// A pending gallery id is consumed once: it is reset to 0 and replaces the image
			// upload.
			if(Global.selGalleryImgId >0){
				String imgid = "g"+Global.selGalleryImgId;
				Global.selGalleryImgId = 0;
				urlSB.append("&imgid=").append(imgid);
				needUpImg = false;
			}
			
			HttpURLConnection httpUrlConnection = null;
			try {
				String urlStr = urlSB.toString();
				URL url = new URL(urlStr);
				httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
				httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
				
				if(setAvatar != null && needUpImg){
					httpUrlConnection.setDoOutput(true);
					httpUrlConnection.setRequestMethod("POST");
					
					httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					
					DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());
					
					request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + attachmentFileName + "\"" + crlf);
					request.writeBytes(crlf);
					
					byte[] photo = Utils.compressBitmap(setAvatar);
					request.write(photo);
					
					request.writeBytes(crlf);
					
		            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
					
		            request.flush();
					request.close();
				}
				
				InputStream is = null;
				if(httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
					is = httpUrlConnection.getInputStream();
				}else {
					is = httpUrlConnection.getErrorStream();
				}
				// The response is read to complete the exchange, but its content is not used.
				Utils.read(is);
			}catch(Exception e){
				Log.e(TAG, Log.getStackTraceString(e));
			}finally{
				if(httpUrlConnection != null){
					httpUrlConnection.disconnect();
				}
			}
			return null;
		}
	}
	
	/**
	 * Sends one feed's share switch value (0 or 1, as chosen by the caller) to the server and
	 * ignores the reply.
	 */
	class SwitchShare extends AsyncTask<Void, Void, Void>{
		int mSw;
		Feed mFeed;
		public SwitchShare(int sw, Feed feed){
			mSw = sw;
			mFeed = feed;
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			try{
				StringBuilder urlSB = new StringBuilder("http://open.avatar.example/taotao/v1/feed_share_switch?");
				urlSB.append("switch=").append(mSw);
				urlSB.append("&fid=").append(mFeed.id);
				
				String url = urlSB.toString();
				Utils.getUrl(url);
			}catch(Exception e){
				Log.e(TAG, Log.getStackTraceString(e));
			}
			return null;
		}
		
	}
	
	ImageView round_avatar;
	TextView rou_ava_text;
	
	Button title_btn;
	Context mContext;
	
	
	/**
	 * Writes a single line of the form expiry###json to the per-contact cache file, where expiry
	 * is now plus 120000 ms (two minutes).
	 */
	private void cacheFeed(String result){
		// 2 * 60 * 1000 = 120000 ms are added to the current time.
		String expired = String.valueOf(System.currentTimeMillis()+2*60*1000);
		
		File dir = getExternalFilesDir("cache");
		if(!dir.exists()){
			dir.mkdirs();
		}
		File f = new File(dir, "f"+contact_id);
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(f));
			bw.write(expired+"###"+result);
			bw.flush();
			bw.close();
		} catch (IOException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Reads that line back and returns the JSON part only while the stored expiry is still in the
	 * future; otherwise, or when the file cannot be read, it returns null.
	 */
	private String loadFromCache(){
		String ret = null;
		File dir = getExternalFilesDir("cache");
		if(!dir.exists()){
			dir.mkdirs();
		}
		File f = new File(dir, "f"+contact_id);
		try {
			BufferedReader br = new BufferedReader(new FileReader(f));
			String[] datas = br.readLine().split("###");
			long expired = Long.valueOf(datas[0]);
			long cur = System.currentTimeMillis();
			// A file written at time t is returned until t + 120000 ms.
			if(cur < expired){
				ret = datas[1];
			}
			
			br.close();
		} catch (IOException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		
		return ret;
	}
	
	/**
	 * Saves the user's own avatar when it changed. A phone number must be stored first: without
	 * one PhoneSetCheckActivity opens and its PHONE_VALID result calls save again. With one,
	 * SaveTask and UploadAvatarTask(2) both start.
	 */
	void save(){
		if(setAvatar != defaultAvatar){
			MobclickAgent.onEvent(this, "SaveMyAvatar");
			phoneNumber = Global.getPrefPhone(this);
			// Without a stored phone neither upload starts until validation returns.
			if(TextUtils.isEmpty(phoneNumber)){
				MobclickAgent.onEvent(this, "EditPhoneByAvatar");
				Intent intent = new Intent(this, PhoneSetCheckActivity.class);
				intent.putExtra("from", "from_add_avatar");
				startActivityForResult(intent, PHONE_VALID);
			}else{
				new SaveTask().execute();
				new UploadAvatarTask().execute(2);
			}
		}else{
			Toast.makeText(this, R.string.avatar_not_changed, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Selected means 0 and unselected means 1, the values the server switch parameter takes.
	 */
	private int getSwitchStatus(){
		return avatar_feed_switch.isSelected() ? 0 : 1;
	}
	
	/**
	 * The order matters: an open popup closes first and nothing else happens. An unsaved own
	 * avatar asks to save or discard before leaving. An unsaved contact avatar is written to the
	 * contact without asking. A screen opened from a notice returns to MainActivity.
	 */
	@Override
	public void onBackPressed() {
		if(pop_win != null && pop_win.isShowing()){
			closePopWin();
			return;
		}
		// Reference inequality is the only test for an unsaved change.
		if(setAvatar != defaultAvatar){
			if(is_mine){
				new AlertDialog.Builder(this).setTitle(R.string.dialog_warning_title)
				.setMessage(R.string.dialog_save_avatar)
				.setNegativeButton(R.string.dialog_not_save, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						save();
					}
				}).create().show();
				return;
			}else{
				saveToContact();
			}
		}
		// A screen opened from a notice has no caller below it, so the main screen is started
		// before finishing.
		if(from_notice){
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
		}
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	/**
	 * Writes the chosen picture into the system contact and reports it with UploadAvatarTask(3); a
	 * null picture deletes the contact's photo rows instead. It then marks the current picture as
	 * stored.
	 */
	void saveToContact(){
		Log.e(TAG, "saveToContace");
		ContentResolver cr = getContentResolver();
		Uri pUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact_id));
		if(setAvatar != null){
			long rId = Utils.getRawContactId(cr, pUri);
			if(rId >= 0){
				Utils.savePhotoToContacts(cr, rId, null, setAvatar);
				new UploadAvatarTask().execute(3);
			}
		}else{
			// Removes every photo data row of this contact, which is what clearing the avatar
			// means for a contact.
			cr.delete(ContactsContract.Data.CONTENT_URI, 
					"mimetype = 'vnd.android.cursor.item/photo' AND contact_id="+contact_id, null);
		}
		Utils.setGalleryId(cr, contact_id, lookupKey, 0);
		// Equal references make onBackPressed see no pending change afterwards.
		defaultAvatar = setAvatar;
	}
	
	/**
	 * Fetches the feed for the contact's first number, or for the user's own number, with the
	 * network keys and setter id. It parses each item into a Feed and, on the UI thread, fills the
	 * list with the user's own feed first. Without a number no request is made and the list ends
	 * up empty.
	 */
	class FetchFeedTask extends AsyncTask<Void, Void, Void>{
		Context mContext = null;
		String mPhone = null;
		String result = null;
		JSONObject sns_sup_cnt = null;
		List<Feed> li = new ArrayList<ViewContactActivity.Feed>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mContext = ViewContactActivity.this;
			
			progress.setVisibility(View.VISIBLE);
			// The own screen uses the device owner's number and a contact uses its first stored
			// number.
			if(is_mine){
				mPhone = Utils.getPhoneNum(mContext);

			}else{
				List<String> li = Utils.getPhoneNumByCid(getContentResolver(), String.valueOf(contact_id));
				if (li.size() < 1) {
					return ;
				}else{
					mPhone = li.get(0);
				}
			}
			if(!TextUtils.isEmpty(mPhone)){
				mPhone = mPhone.replace(" ", "");
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// The switch follows the user's own feed when there is one: SHARE leaves it unselected
			// (public). Otherwise it shows the inverse of the stored preference.
			if(meFeed != null){
				if(meFeed.setter_share == FeedShareType.SHARE){
					avatar_feed_switch.setSelected(false);
				}else{
					avatar_feed_switch.setSelected(true);
				}
			}else{
				avatar_feed_switch.setSelected(!Global.getShowMySetAvatar(ViewContactActivity.this));
			}
			Feed self = null;
			mFAdapter.clear();
			
			// the user's own feed is always shown first
			for(Feed f : li){
				// buildInfo fills feed_text. Feeds whose type gets no text are left out, and if
				// several feeds are the user's own only the last is kept.
				f.buildInfo();
				if(f.setter_id == local_setter_id){
					self = f;
				}else if(!TextUtils.isEmpty(f.feed_text)){
					mFAdapter.add(f);
				}
			}
			// The user's own feed goes to the top even when its text is empty.
			if(self != null){
				mFAdapter.insert(self, 0);
			}
			
			progress.setVisibility(View.GONE);
			mList.setEmptyView(findViewById(android.R.id.empty));
			mList.invalidateViews();
			super.onPostExecute(result);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(!TextUtils.isEmpty(mPhone)){
			// result starts out null, so a request is made unless it was filled beforehand.
			if(result == null){
				StringBuilder urlSB = new StringBuilder("http://open.avatar.example/taotao/v1/con_fetch_feed?");
				String phone = mPhone;
				String imei = Global.IMEI;
				String sns_ids = getSnsIDStr(true);
				urlSB.append("phone=").append(Uri.encode(phone)).append("&imei=").append(imei);
				urlSB.append("&sns_ids=").append(sns_ids);
				urlSB.append("&setter_id=").append(Global.getTaotaoId(mContext));
				String url = urlSB.toString();
				result = Utils.getUrl(url);
			}else{
				Log.e(TAG, "feed from cache");
			}
				
				
				try {
					JSONArray arr = new JSONObject(result).getJSONArray("feeds");
					
					for(int i=0; i<arr.length(); i++){
						JSONObject item = arr.getJSONObject(i);
						Feed f = new Feed();
						
						if(item.has("type")){
							f.feed_type = item.getInt("type");
						}
						if(item.has("id")){
							f.id = item.getInt("id");
						}
						if(item.has("uid")){
							f.uid = item.getString("uid");
						}
						
						if(item.has("has_sup")){
							f.has_sup = item.getInt("has_sup");
						}
						if(item.has("import_cnt")){
							f.import_cnt = item.getInt("import_cnt");
						}
						
						if(item.has("sup_cnt")){
							f.sup_cnt = item.getInt("sup_cnt");
						}
						if(item.has("setter_phone")){
							f.setter_phone = item.getString("setter_phone");
						}
						
						if(item.has("avatar_url")){
							f.avatar_url = item.getString("avatar_url");
						}
						if(item.has("type")){
							f.feed_type = item.getInt("type");
						}
						if(item.has("setter_share")){
							f.setter_share = item.getInt("setter_share");
						}
						// update_date is read without a has check; when it is missing the
						// exception ends parsing, but feeds already added stay in the list.
						f.setUpdateData(item.getString("update_date"));
						if(item.has("setter_avatar")){
							f.setter_avatar =item.getString("setter_avatar");
						}
						if(item.has("setter_id")){
							f.setter_id = item.getInt("setter_id");
						}
						if(item.has("timestamp_update_date")){
							// The server sends seconds, stored here as milliseconds.
							f.timestamp = item.getLong("timestamp_update_date")*1000;
						}
						if(f.setter_id == local_setter_id){
							meFeed = f;
						}
						li.add(f);
					}
					
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
			return null;
		}
	}
	boolean is_mine = false;

	/**
	 * Downloads a network avatar for a grid key and stores it as a file named by that key, which
	 * is where getLocalAvatar later finds it. error_code holds the outcome: 0 success, 1 cancelled
	 * by the user, 2 failure. A cancel runs onCancelled, which calls onPostExecute, so the result
	 * toast and grid redraw happen either way.
	 */
	class RefreshAvatarTask extends AsyncTask<String, Void, Void> implements DialogInterface.OnClickListener{
		ProgressDialog dialog = null;
		String url = null;
		String retryUrl = null;
		int error_code = 0;
		
		/**
		 * Keys shorter than two characters, or null, fail at once with error_code 2.
		 */
		@Override
		protected Void doInBackground(String... params) {
			String content = params[0];
			if(content == null || content.length() < 2){
				error_code = 2;
				return null;
			}
			// first letter is the source, the rest is the uid
			String uid = content.substring(1);
			if(content.startsWith("w")){
				getSinaUrl(uid);
			}else if(content.startsWith("r")){
				getRenrenUrl(uid);
			}else if(content.startsWith("z")){
				Log.e(TAG, "uid:"+uid);
				getTaotaoUrl(uid);
			}else if(content.startsWith("q")){
				getQQUrl(uid);
				Log.e("quid", ":"+uid);
			}
			// Cancellation is checked between the lookup, both downloads and the write, so a
			// cancelled refresh stores nothing.
			if(isCancelled()){
				return null;
			}
			byte[] data = null;
			Log.e(TAG, "uid:"+uid);
			if(!TextUtils.isEmpty(url)){
				Log.e(TAG, "url:"+url);
				data = Utils.getImageRawByte(url);
			}
			Log.e(TAG, "uid:"+uid);
			if(isCancelled()){
				return null;
			}
			// The retry URL is tried only when the first download returned nothing.
			if(data == null && !TextUtils.isEmpty(retryUrl)){
				data = Utils.getImageRawByte(retryUrl);
			}
			if(isCancelled()){
				return null;
			}
			if(data == null){
				error_code = 2;
				Log.e(TAG, "error_coded=2");
			}else{
				// Bytes that do not decode to a bitmap are still stored as downloaded.
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				if(bmp != null){
					Bitmap bmp2 = Utils.makeBitmapSquare(bmp);
					// The bytes are re-encoded only when squaring produced a new bitmap; an
					// already square image keeps its original bytes.
					if(bmp2 != bmp){
						bmp = bmp2;
						data = Utils.compressBitmap(bmp);
					}
				}
				if(!isCancelled()){
					Utils.storeFile(ViewContactActivity.this, data, content);
				}
			}
			return null;
		}
		
		/**
		 * Reads the Weibo user's large avatar URL with the stored access token and uses it for
		 * both url and retryUrl.
		 */
		void getSinaUrl(String uid){
			try {
				WeiboParameters wParams = new WeiboParameters();
				wParams.add("uid", uid);
				wParams.add("access_token", Global.gWeiboToken.token.getToken());
				String response = HttpManager.openUrl("https://api.weibo.com/2/users/show.json", "GET", wParams, null);
				// A reply with an error key leaves url null, which ends as a failure.
				if(response != null){
					JSONObject root = new JSONObject(response);
					if(root.has("error")){
						String errorStr = root.getString("error");
						if("expired_token".equalsIgnoreCase(errorStr)){
						}
					}else{
						url = root.getString("avatar_large");
						retryUrl = url;
					}
				}
			} catch (Exception e) {
			}
		}
		
		/**
		 * Queries Renren for the user and takes the main picture URL first, with the head URL as
		 * the retry.
		 */
		void getRenrenUrl(String uid){
			try {
				GetUserInfoRequest request = new GetUserInfoRequest();
				request.setUid(Long.parseLong(uid));
				request.setType(6144);
				GetUserInfoResponse response = Global.gRenren.request(request);
				if(response != null){
					// The main URL is tried first and the head URL only when that download fails.
					url = response.getMainUrl();
					retryUrl = response.getHeadUrl();
				}
			} catch (RRException e) {
			}
		}
		
		/**
		 * The uid is not used; the server is asked with all this contact's numbers from
		 * getPhoneNumbers, and no numbers means no URL.
		 */
		void getTaotaoUrl(String uid){
			try {
				String phone = getPhoneNumbers();
				if(phone.length() == 0){
					Log.e(TAG, "length=0");
				}else{
					String response = Utils.getUrl("http://open.avatar.example/taotao/v1/get_u_a_info?phone="+phone);
					if(response != null){
						Log.e(TAG, response);
						JSONObject root = new JSONObject(response);
						if(root.has("user_avatar_url")){
							url = root.getString("user_avatar_url");
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		
		/**
		 * For the logged-in user the head URL comes from the QQ user info API with "/100"
		 * appended; for others the app's own server returns the avatar URL.
		 */
		void getQQUrl(String uid){
			try {
				// "00" means the logged-in user's own account
				if(uid.equals("00")){
					String infoUrl = "http://open.t.qq.com/api/user/info?format=json&oauth_consumer_key=YOUR_QQ_APP_KEY&access_token="
							+ Global.gTencentToken.token.getToken() + "&oauth_version=2.a&scope=all&clientip=&openid="
							+ Global.gTencentToken.openid;
					String response = Utils.getUrl(infoUrl);
					if(response != null){
						Log.e(TAG, response);
						url = new JSONObject(response).getJSONObject("data").getString("head");
						url = url + "/100";
					}
				}else{
					String response = Utils.getUrl("http://open.avatar.example/taotao/v1/get_qqweibo_avatar?uid="+uid
							+"&token="+Global.gTencentToken.token.getToken());
					if(response != null){
						JSONObject root = new JSONObject(response);
						if(root.has("qqweibo_avatar_url")){
							url = root.getString("qqweibo_avatar_url");
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		
		/**
		 * Calling onPostExecute here gives the same dialog dismissal, toast and grid redraw as a
		 * finished run.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			onPostExecute(null);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(ViewContactActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle("提示");
			dialog.setMessage("正在刷新头像...");
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), this);
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			String msg;
			// Any code other than 0, 1 and 10 shows the download-failed message.
			switch (error_code) {
			case 0:
				msg = "刷新成功";
				break;
			case 1:
				msg = "用户取消";
				break;
			case 10:
				msg = "授权过期，请重新登录";
				break;
			default:
				msg = "下载头像失败";
				break;
			}
			Toast.makeText(ViewContactActivity.this, msg, Toast.LENGTH_LONG).show();
			mGrid.invalidateViews();
		}

		/**
		 * error_code is set after cancel, before onCancelled runs on the UI thread, so the
		 * cancelled message is shown.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			cancel(true);
			error_code = 1;
		}
	}

	/**
	 * Sends one like to the server for the feed at the given position, using its id, the device id
	 * and the feed type.
	 */
	class SetSupCntTask extends AsyncTask<Integer, View, Void>{
		int new_sup_cnt = 0;
		int pos = -1;
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		@Override
		protected Void doInBackground(Integer... params) {
			if(params != null && params.length >0){
				pos = params[0];
			}
			if(pos >= 0){
				try {
					Feed f = mFAdapter.getItem(pos);
					// Feeds without a server id (0) are skipped, matching the check in
					// clickSupBtn.
					if(f.id != 0){
						String url = "http://open.avatar.example/taotao/v1/con_sup?sup_id="+f.id+"&imei="+Global.IMEI+"&type="+f.feed_type;
						Utils.getUrl(url);
					}
					
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
			return null;
		}
		
	}
	
	/**
	 * Unlinks the contact's account on one network from the logged-in account. Both ids are sent
	 * with their network prefix. On success the network's id and nick columns are blanked in the
	 * match row, and the UI then reloads the buttons and reopens the popup.
	 */
	class DisconnectTask extends AsyncTask<String, Void, Void>{

		ProgressDialog dialog = null;
		boolean succ = false;
		String err_msg = "";
		@Override
		protected Void doInBackground(String... params) {
			String tag = params[0];
			//w数字开头，q数字开头，r数字开头
			String owner_uid = null;
			String bind_uid = null;
			ContentValues values = new ContentValues();
			if(TAG_WEIBO.equals(tag)){
				owner_uid = "w" + Global.gWeiboToken.uid;
				bind_uid = "w" + weibo_id;
				values.put("weibo_id", "");
				values.put("weibo_nick","");
			}else if(TAG_RENREN.equals(tag)){
				owner_uid = "r" + Global.gRenren.getUserId();
				bind_uid = "r" + renren_id;
				values.put("renren_id", "");
				values.put("renren_nick","");
			}else if(TAG_QQ.equals(tag)){
				owner_uid = "q" + Global.gTencentToken.uid;
				bind_uid = "q" + qq_id;
				values.put("qq_id", "");
				values.put("qq_nick","");
			}
			// Without a contact number the request is not sent and succ stays false, so the
			// failure toast shows.
			String phone = getPhoneNumbers();
			phone = phone.replace(" ", "");
			if(phone.length() == 0)
				return null;
			StringBuilder sb = new StringBuilder("http://open.avatar.example/taotao/v1/unbind?");
			sb.append("imei=").append(Global.IMEI);
			sb.append("&owner_uid=").append(owner_uid);
			sb.append("&bind_uid=").append(bind_uid);
			sb.append("&phone=").append(phone);
			try {
				String response = Utils.getUrl(sb.toString());
				if(response != null){
					succ = response.contains("success");
					// Success is judged by the reply containing "success"; only then is the local
					// link cleared.
					if(succ){
						getContentResolver().update(DBContentProvider.MATCH_CONTENT_URI, 
								values, "lookupKey=?", new String[]{lookupKey});
					}else{
						Log.e(TAG, response);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
			
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(ViewContactActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(getString(R.string.disconnect_dialog));
			dialog.show();
		}
		/**
		 * updateButtons rereads the blanked row, so the button turns grey and the grid loses that
		 * network's key.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			Toast.makeText(ViewContactActivity.this, 
					succ?R.string.disconnect_succ:R.string.disconnect_failed, Toast.LENGTH_LONG).show();
			updateButtons();
			showPopWin();
		}
		
		
	}
	
	/**
	 * Holds the views of one feed row; it is stored in the row's tag so recycled rows skip the
	 * lookups.
	 */
	class Holder{
		PeopleView pv;
		TextView tv_date, tv_text;
		Button btn_sup;
		View cb_share;
		View share_text;
		
		void share_switch(boolean val, Feed f){
			if(val){
				btn_sup.setText("公 开");
			}else{
				btn_sup.setText("保 密");
			}
		}
		void show_share(){
			share_text.setVisibility(View.VISIBLE);
			cb_share.setVisibility(View.VISIBLE);
		}
		void hide_share(){
			share_text.setVisibility(View.GONE);
			cb_share.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Lists the feeds. Network-import feeds use the locally cached avatar and a source badge;
	 * others use the feed's bitmap or load avatar_url through ImageLoader.
	 */
	class FeedAdapter extends ArrayAdapter<Feed>{

		LayoutInflater mInflater = null;
		public FeedAdapter(Context context) {
			super(context, 0);
			mInflater  = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return super.getCount();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null){
				v = mInflater.inflate(R.layout.contact_item, parent, false);
			}
			Feed f = getItem(position);
			Holder holder;
			
			// A recycled row already has its holder and listeners; only new rows are wired.
			if(v.getTag() != null){
				holder = (Holder) v.getTag();
			}else{
				holder = new Holder();
				v.setOnClickListener(ViewContactActivity.this);
				holder.pv = (PeopleView) v.findViewById(R.id.image);
				holder.pv.setMaskDrawable(mask_drawable, mask_drawable2);
				holder.pv.setOnClickListener(ViewContactActivity.this);
				holder.tv_date = (TextView) v.findViewById(R.id.date_text);
				holder.tv_text = (TextView) v.findViewById(R.id.text1);
				holder.btn_sup = (Button) v.findViewById(R.id.btn_sup);
				holder.cb_share = v.findViewById(R.id.cb_share);
				holder.cb_share.setOnClickListener(ViewContactActivity.this);
				holder.share_text = v.findViewById(R.id.share_text);
				holder.btn_sup.setOnClickListener(ViewContactActivity.this);
				v.setTag(holder);
			}
			
			holder.pv.setSourceDrawable(null);
			// The position tag is reset on every bind, because onClick reads it to find the feed.
			holder.pv.setTag(Integer.valueOf(position));
			
			holder.hide_share();
			
			holder.btn_sup.setVisibility(View.VISIBLE);
			// An already liked feed gets tag -1, which clickSupBtn ignores; otherwise the tag is
			// the position.
			if(f.show_sup){
				if(f.has_sup==FeedSupType.HAS_SUP){
					holder.btn_sup.setTag(-1);
					holder.btn_sup.setText(String.format(HAS_SUP_TEXT, f.sup_cnt+""));
				}else{
					holder.btn_sup.setTag(position);
					holder.btn_sup.setText(String.format(SUP_TEXT, f.sup_cnt+""));
				}
			}else{
				holder.btn_sup.setVisibility(View.INVISIBLE);
			}
			
			holder.tv_date.setText(f.update_date);
			switch (f.feed_type) {
			case Feed.TYPE_SNS_AND_COUNT:{
				Bitmap bmp = Utils.getLocalAvatar(ViewContactActivity.this, f.uid,true);
				// A QQ feed with no cache under its own key falls back to the "q00" file.
				if(bmp == null && f.uid.startsWith("q")){
					bmp = Utils.getLocalAvatar(ViewContactActivity.this, "q00",true);
				}
				if(null == bmp){
					holder.pv.setImageResource(R.drawable.bad_avatar);
				}else{
					holder.pv.setImageBitmap(bmp);
				}
				
				
				// Weibo keys and keys with an unknown prefix keep the first badge; r and q switch
				// it.
				int sourceId = R.drawable.source_1;
				if(f.uid.startsWith("w")){
					sourceId = R.drawable.source_1;
				}else if(f.uid.startsWith("r")){
					sourceId = R.drawable.source_4;
				}else if(f.uid.startsWith("q")){
					sourceId = R.drawable.source_2;
				}
				holder.pv.setSourceDrawable(getResources().getDrawable(sourceId));
				
				holder.tv_text.setText(f.feed_text);
				
				break;
			}
			case Feed.TYPE_SELF:
			case Feed.TYPE_OTHER:
			case Feed.TYPE_THEME:
				holder.tv_text.setText(f.feed_text);
			   if(f.avatar_bmp != null){
				   holder.pv.setImageBitmap(f.avatar_bmp);
			   }else{
				   // ImageLoader loads asynchronously into the view, using the options from
				   // Global.
				   imgLoader.displayImage(f.avatar_url,holder.pv,Global.displayOptions);
			   }
			   break;
			default:
				break;
			}
			return v;
		}


	}
	
	/**
	 * Tag shared by a grid cell and its corner button, so both clicks know which candidate key
	 * they belong to.
	 */
	class ViewHolder{
		int position;
		String content;

	}
	
	/**
	 * Avatar candidates for the popup grid. The key list is rebuilt on every getCount and getItem
	 * reads it, so an item is only as current as the last count.
	 */
	class GridAdapter extends BaseAdapter{
		ArrayList<String> pics = new ArrayList<String>();
		@Override
		public int getCount() {
			// Order: "default" when a stored photo exists, then the network keys, then this
			// contact's file rows. Example: stored photo, "z15" and two files gives five cells.
			pics.clear();
			if(defaultAvatar != null){
				pics.add("default");
			}
			pics.addAll(getSnsID(false));
			
			Cursor c = getContentResolver().query(DBContentProvider.FILES_CONTENT_URI,
					new String[]{"fileName"}, "lookupKey=?",
					new String[]{lookupKey}, null);
			if(c != null){
				if(c.moveToFirst()){
					do{
						String fn = c.getString(0);
						pics.add(fn);
					}while(c.moveToNext());
				}
				try {
					c.close();
				} catch (Exception e) {
				}
			}
			// at most 8 avatars are shown
			if(pics.size() > 8){
				return 8;
			}else if(pics.size() == 0){
				avatar_grid.setVisibility(View.GONE);
				return 0;
			}else{
				avatar_grid.setVisibility(View.VISIBLE);
				return pics.size();
			}
		}
		/**
		 * Any data change also leaves edit mode, hiding the corner buttons.
		 */
		@Override
		public void notifyDataSetChanged() {
			longPressed = false;
			super.notifyDataSetChanged();
		}
		@Override
		public Object getItem(int position) {
			return pics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Binds one candidate. "default" shows the stored photo with its badge. Others load their
		 * image, or a broken-image placeholder when it is missing, and show a corner button only
		 * in edit mode: refresh for network keys, remove for others.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null){
				v = inflater.inflate(R.layout.people_item, parent, false);
			}
			PeopleView pv = (PeopleView) v.findViewById(R.id.people);
			pv.setDrawNew(false);
			View btn = v.findViewById(R.id.btn);
			btn.setVisibility(View.GONE);
			pv.setMaskDrawable(getResources().getDrawable(R.drawable.round_mask2),
					getResources().getDrawable(R.drawable.selector2));
			pv.setOnLongClickListener(ViewContactActivity.this);
			pv.setOnClickListener(ViewContactActivity.this);
			
			String content = (String) getItem(position);
			ViewHolder vh = new ViewHolder();
			vh.content = content;
			vh.position = position;
			pv.setTag(vh);
			btn.setTag(vh);
			btn.setOnClickListener(ViewContactActivity.this);
			
			pv.setSourceDrawable(null);
			
			// The "default" cell never gets a corner button, since its button stays hidden.
			if("default".equals(content)){
				pv.setImageBitmap(defaultAvatar);
				pv.setSourceDrawable(getResources().getDrawable(R.drawable.source_0));
			}else{
				Bitmap bmp = null;
				if(content.startsWith("g")){
					String g_id_str = content.substring(1);
					int g_id = Integer.parseInt(g_id_str);
					// ids below 10000 are bundled gallery images, the rest are downloaded
					if(g_id < 10000){
						bmp = Utils.getResourceImage(ViewContactActivity.this, g_id,true);
					}else{
						bmp = Utils.getDownloadGallery(ViewContactActivity.this, g_id,true);
					}
					if(null == bmp){
						pv.setImageResource(R.drawable.bad_avatar);
					}else{
						pv.setImageBitmap(bmp);
					}
				}else{
					bmp = Utils.getLocalAvatar(ViewContactActivity.this, content,true);
					if(null == bmp){
						pv.setImageResource(R.drawable.bad_avatar);
					}else{
						pv.setImageBitmap(bmp);
					}
				}
				
				// Edit mode is entered by onLongClick.
				if(longPressed){
					btn.setVisibility(View.VISIBLE);
				}
				
				if(content.startsWith("w")){
					pv.setSourceDrawable(getResources().getDrawable(R.drawable.source_1));
					btn.setBackgroundResource(R.drawable.refresh_btn);
				}else if(content.startsWith("q")){
					pv.setSourceDrawable(getResources().getDrawable(R.drawable.source_2));
					btn.setBackgroundResource(R.drawable.refresh_btn);
				}else if(content.startsWith("r")){
					pv.setSourceDrawable(getResources().getDrawable(R.drawable.source_4));
					btn.setBackgroundResource(R.drawable.refresh_btn);
				}else if(content.startsWith("z")){
					btn.setBackgroundResource(R.drawable.refresh_btn);
					if(newta){
						pv.setDrawNew(true);
						pv.setSourceDrawable(null);
					}else{
						pv.setSourceDrawable(getResources().getDrawable(R.drawable.source_99));
					}
				}else{
					btn.setBackgroundResource(R.drawable.remove_btn);
				}
			}
			
			return v;
		}
	}
	
	/**
	 * The first long press enters edit mode and redraws the grid; returning true consumes the
	 * event so no click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		if(!longPressed){
			longPressed = true;
			mGrid.invalidateViews();
		}
		return true;
	}
	
	/**
	 * One feed item from the server. buildInfo computes its text and setter name once, from the
	 * type and from whether the user set it.
	 */
	class Feed{
		static final int TYPE_SNS_AND_COUNT = 1;
		static final int TYPE_SELF = 2;
		static final int TYPE_OTHER = 3; 
		static final int TYPE_THEME = 4;
		
		/**
		 * show_share_box is set for feeds the user set for someone else; show_sup decides whether
		 * the like button is visible.
		 */
		boolean show_share_box = false;
		boolean show_sup = true;
		
		int feed_type;
		int id;
		String uid;
		int sup_cnt;
		int has_sup;
		int import_cnt;
		String setter_phone;
		String setter_avatar;
		String avatar_url;
		Bitmap avatar_bmp;
		

		
		int setter_share;
		
		
		
		String update_date;
		long timestamp;
		
		String feed_text;
		String content;
		int setter_id;

		
		int sns_icon;
		
		String contact_phone;
		String setter_name = "";
		
		static final String OWNER_FEED_TEXT = "我给自己设了来电头像";
		static final String OTHER_FEED_TEXT = "%s给%s设了来电头像";
		static final String SELF_FEED_TEXT = "%s给自己设了来电头像";
		
		
		/**
		 * Uses the cached bitmap when present, otherwise Utils.getImage on the URL;
		 * getSetterAvatar does the same for the setter.
		 */
		public Bitmap getAvatar() {
			return avatar_bmp !=null?avatar_bmp:Utils.getImage(avatar_url);
		}
		public Bitmap getSetterAvatar(){
			return setter_bmp!=null?setter_bmp:Utils.getImage(setter_avatar);
		}
		
		
		/**
		 * Weibo is the starting value, so a w key or an unknown prefix gets the Weibo label and
		 * icon.
		 */
		private void buildSnsCntFeedInfo() {
			String sns_name = "新浪微博头像";
			setter_name = "新浪微博";
			sns_icon = R.drawable.weibo_app;
			if(uid.startsWith("w")){
				
			}else if(uid.startsWith("r")){
				sns_name = "人人网头像";
				setter_name = "人人网";
				sns_icon = R.drawable.renren_app;
			}else if(uid.startsWith("q")){
				sns_name = "腾讯微博头像";
				setter_name = "腾讯微博";
				sns_icon = R.drawable.qq_app;
				// QQ feeds are pointed at the "q00" key, so the cached own QQ avatar is shown and
				// applied.
				uid = "q00";
			}
			feed_text = String.format(SNS_IMPORT_AVATAR,import_cnt,name,sns_name);
		}
		
		/**
		 * The user's own setting gets the fixed first-person text; anyone else's uses the
		 * contact's name.
		 */
		private void buildSelfFeedInfo() {
			if(local_setter_id == setter_id){
				feed_text = Feed.OWNER_FEED_TEXT;
			}else{
				feed_text = String.format(Feed.SELF_FEED_TEXT, name);
				setter_name = name;
			}
		}
		
		/**
		 * When the user set it, the setter is "me" and the share box is enabled. Otherwise the
		 * setter's name is looked up by phone in the contacts, with a generic label when nothing
		 * matches.
		 */
		private void buildeOtherFeedInfo() {
			if(local_setter_id == setter_id){
				setter_name = "我";
				show_share_box = true;
			}else{
				String n = null;
				// The lookup is skipped without a setter phone, leaving the generic label.
				if(!TextUtils.isEmpty(setter_phone)){
					n = Utils.getNameByPhone(mContext, getSetterPhone());
				}
				if(!TextUtils.isEmpty(n)){
					setter_name = n;
				}else{
					setter_name = "有联系人";
				}
			}
			feed_text = String.format(Feed.OTHER_FEED_TEXT, setter_name, name );
		}

		/**
		 * Theme feeds always name the generic setter label and the contact.
		 */
		private void buildThemeFeedInfo() {
			setter_name = "有联系人";
			feed_text = String.format(Feed.OTHER_FEED_TEXT, "有联系人", name );
		}
		
		boolean has_build = false;
		String name = "";
		Bitmap setter_bmp;
		
		/**
		 * has_build makes repeat calls do nothing, so a feed keeps its text even if FetchFeedTask
		 * builds it again.
		 */
		void buildInfo(){
			if(!has_build){
				has_build = true;
				if(is_mine){
					name = "我";
				}else{
					name = contact_name;
				}
				
				switch (feed_type) {
				case TYPE_SNS_AND_COUNT:
					buildSnsCntFeedInfo();
					break;
				case TYPE_SELF:
					buildSelfFeedInfo();
					break;
				case TYPE_OTHER:
					buildeOtherFeedInfo();
					break;
				case TYPE_THEME:
					buildThemeFeedInfo();
					break;
				default:
					break;
				}
			}
		}
		String getSetterPhone(){
			return  !TextUtils.isEmpty(setter_phone) ? setter_phone:"";
		}
		
		/**
		 * 更新时间只显示日期
		 */
		void setUpdateData(String cd){
			// Keeps the part before the first space, so "a b" gives "a".
			if(cd != null){
				String[] strs = cd.split(" ");
				if(strs != null && strs.length > 1){
					update_date = strs[0];
				}
			}
			// Input without a space, or a null input, is kept as given.
			if(TextUtils.isEmpty(update_date)){
				update_date = cd;
			}
		}
	}
}
