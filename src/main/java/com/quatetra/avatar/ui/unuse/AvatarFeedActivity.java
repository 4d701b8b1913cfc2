/*
 * Shows a scrolling list of avatar feed entries, each drawn from a Feed object. onCreate builds
 * the image-loading options and row masks. It then attaches a header, an empty view and a
 * FeedAdapter to the list, reads the device phone number and id, and starts FetchFeedTask in the
 * background. Before a Feed's text is shown, buildInfo picks the setter name and sentence by feed
 * type, using the phone number read in onCreate. FeedAdapter renders each Feed into a recycled row
 * through a Holder, choosing a local bitmap or a URL-loaded avatar by type.
 */
package com.quatetra.avatar.ui.unuse;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.PeopleView;
import com.quatetra.constant.FeedShareType;
import com.quatetra.constant.FeedSupType;
import com.quatetra.constant.FeedType;
import com.quatetra.constant.SNSType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AvatarFeedActivity extends Activity implements View.OnClickListener{

	public final static String TAG = AvatarFeedActivity.class.getName();
	
	ListView mList;
	FeedAdapter mFAdapter = null;
	ImageLoader imgLoader = null;
	DisplayImageOptions displayOptions = null;
	/**
	 * Two mask drawables loaded once in onCreate and handed to every row's PeopleView.
	 */
	Drawable mask_drawable ;
	Drawable mask_drawable2 ;
	/**
	 * The device's own number; buildOtherFeedInfo compares it with the setter phone, so it must be
	 * set before any buildInfo call.
	 */
	String mobile_phone;
	
	int taotao_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar_feed);
		Global.init(this);
		// Images are cached on disc and decoded as RGB_565, two bytes per pixel instead of four
		// for ARGB_8888. A stub shows while loading, and a default image shows for an empty URI.
		displayOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565) 
				.imageScaleType(ImageScaleType.EXACTLY)
				.showStubImage(R.drawable.downloading_empty) 	
				.showImageForEmptyUri(R.drawable.default_gallery) 
				.build();
		mask_drawable = getResources().getDrawable(R.drawable.round_mask_0);
		mask_drawable2 = getResources().getDrawable(R.drawable.selector);
		imgLoader = ImageLoader.getInstance();
		mList = (ListView)findViewById(android.R.id.list);
		mList.setEmptyView(findViewById(android.R.id.empty));
		// The header occupies list row 0, so ListView positions run one ahead of the adapter
		// positions that getView stores in view tags.
		mList.addHeaderView(LayoutInflater.from(this).inflate(R.layout.list_empty, null));
		mFAdapter = new FeedAdapter(this);
		mList.setAdapter(mFAdapter);
		mList.setDivider(null);
		mList.setVerticalScrollBarEnabled(false);
		mobile_phone = Utils.getPhoneNum(this);
		taotao_id = Global.getTaotaoId(this);
		// Started last, after mobile_phone and taotao_id are filled in.
		new FetchFeedTask().execute();
	}
	
	class Feed{
		
		int id;
		
		String uid;
		
		String name = "";
		
		String setter_name = "";
		
		String setter_phone;
		
		String setter_avatar;
		
		String contact_phone;
		
		String avatar_url;
		
		String content;
		
		int sns_icon;
		
		int feed_type;
		
		String feed_text;
		
		/**
		 * The first %s is the setter name and the second is the feed's name, which defaults to ""
		 * so the format never prints "null" for it.
		 */
		static final String OTHER_FEED_TEXT = "%s给%s设置了头像";
		
		static final String OWNER_FEED_TEXT = "我给自己设置了头像";
		
		int sup_cnt;
		
		int has_sup;
		
		int import_cnt;
		
		String update_date;

		int setter_share;
		
		/**
		 * Set to true only by buildOtherFeedInfo, when the setter is the device owner; the adapter
		 * shows the share box just then.
		 */
		boolean show_share_box = false;
		
		boolean has_build = false;
		
		
		/**
		 * The has_build flag turns repeat calls into no-ops, so the contact lookup runs at most
		 * once per Feed. A feed_type matching no case leaves feed_text null.
		 */
		void buildInfo(){
			
			if(!has_build){
				has_build = true;
				switch(feed_type){
				case FeedType.SNS_CNT:
					buildSnsCntFeedInfo();
					break;
				case FeedType.SELF:
					buildSelfFeedInfo();
					break;
				case FeedType.OTHER:
					buildOtherFeedInfo();
					break;
				case FeedType.THEME:
					buildThemeFeedInfo();
					break;
				}
			}
		}

		String getContactPhone(){
			return contact_phone;
		}
		
		String getSetterPhone(){
			return setter_phone;
		}
		
		// keeps only the date part of a "date time" string
		void setUpdateData(String cd){
			if(cd!=null){
				String[] strs = cd.split(" ");
				if(strs!=null && strs.length > 1){
					update_date = strs[0];
				}
			}
			// Falls back to the whole string when no space was found and no earlier value exists.
			// A value kept from an earlier call survives, and a null cd leaves the field null or
			// unchanged.
			if(TextUtils.isEmpty(update_date)){
				update_date = cd;
			}
		}
		
		private void buildOtherFeedInfo(){
			// Calling equals on the non-null mobile_phone means a null setter phone just takes the
			// else branch.
			if(mobile_phone!=null && mobile_phone.equals(this.getSetterPhone())){
				setter_name = "我";
				show_share_box = true;
			}else{
				// An empty or null contact lookup falls back to the generic "好友".
				String n = Utils.getNameByPhone(AvatarFeedActivity.this,this.getSetterPhone());
				if(!TextUtils.isEmpty(n)){
					setter_name = n;
				}else{
					setter_name  = "好友";
				}
			}
			feed_text = String.format(OTHER_FEED_TEXT, setter_name,name);
		}
		
		private void buildThemeFeedInfo(){
			setter_name = "陌生人";
			feed_text = String.format(OTHER_FEED_TEXT, setter_name,name);
		}
		
		private void buildSelfFeedInfo(){
			feed_text = OWNER_FEED_TEXT;
		}
		
		private void buildSnsCntFeedInfo(){
			
			String snsName = "新浪微博头像"; 
			setter_name = "来自新浪微博";
			sns_icon = R.drawable.weibo_app;
			// Weibo values are the default, so a uid matching none of the prefixes is labelled as
			// Weibo. uid must be non-null here.
			if(!uid.startsWith(SNSType.WB_PREFIX)){
				if(uid.startsWith(SNSType.RR_PREFIX)){
					snsName = "人人网头像";
					setter_name = "来自人人网";
					sns_icon = R.drawable.renren_app;
				}else if(uid.startsWith(SNSType.QQ_PREFIX)){
					snsName = "腾讯微博头像";
					setter_name = "来自腾讯微博";
					sns_icon = R.drawable.qq_app;
				}
			}
			// For example, with import_cnt 3 the text reads "已有3人导入了" followed by the name and the
			// site label.
			feed_text = String.format("已有%s人导入了%s的%s", import_cnt,name,snsName);
		}
		
	}
	
	
	/**
	 * Builds the feed query URL and scans contacts only when mPhone is non-empty, which also
	 * requires mContext to be set.
	 */
	class FetchFeedTask extends AsyncTask<Void, Void, Void>{

		List<Feed> li = new ArrayList<Feed>();
		Context mContext = null;
		String mPhone = null;
		JSONObject sns_sup_cnt = null;
		
		@Override
		protected void onPostExecute(Void result) {
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(!TextUtils.isEmpty(mPhone)){
				StringBuilder urlSB = new StringBuilder("http://open.company.example/v1/con_fetch_square_feed?");
				urlSB.append("phone=").append(mPhone)
				.append("&imei=").append(Global.IMEI)
				.append("&setter_id=").append(Global.getTaotaoId(mContext));
				
				// Reads column data2 of every phone-number data row and logs each value. The
				// cursor is closed once the loop ends.
				Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[] { "data2" },
						"MIMETYPE='vnd.android.cursor.item/phone_v2'", null,
								null);
				if (c != null) {
					while (c.moveToNext()) {
						String p = c.getString(0);
						Log.e("e,", "p:"+p);
					}
					c.close();
				}
			}
			return null;
		}
		
	}
	
	class FeedAdapter extends ArrayAdapter<Feed>{
		
		LayoutInflater mInflater = null;
		
		public FeedAdapter(Context context) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context,0);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null){
				v = mInflater.inflate(R.layout.contact_item, parent, false);
			}
			Feed f = getItem(position);
			Holder holder = null;
			// A new row gets its Holder and click listeners once; a recycled row reuses the Holder
			// stored in its tag.
			if(v.getTag() != null){
				holder = (Holder)v.getTag();
			}else{
				holder = new Holder();
				holder.pv = (PeopleView)v.findViewById(R.id.image);
				holder.pv.setMaskDrawable(mask_drawable, mask_drawable2);
				holder.pv.setOnClickListener(AvatarFeedActivity.this);
				holder.tv_date = (TextView)v.findViewById(R.id.date_text);
				holder.tv_text = (TextView)v.findViewById(R.id.text1);
				holder.btn_sup = (Button)v.findViewById(R.id.btn_sup);
				holder.cb_share = v.findViewById(R.id.cb_share);
				holder.cb_share.setOnClickListener(AvatarFeedActivity.this);
				holder.share_text = v.findViewById(R.id.share_text);
				holder.btn_sup.setOnClickListener(AvatarFeedActivity.this);
				v.setTag(holder);
			}
			// Recycled rows keep the previous feed's badge, tag and share box, so these are reset
			// before the new feed is applied.
			holder.pv.setSourceDrawable(null);
			holder.pv.setTag(position);
			holder.hide_share();
			if(f.has_sup == FeedSupType.HAS_SUP){
				// A tag of -1 marks an already-supported feed, while other rows carry their
				// adapter position for the click handler.
				holder.btn_sup.setTag(-1);
				holder.btn_sup.setText(String.format("已赞  %s", f.sup_cnt));
			}else{
				holder.btn_sup.setTag(position);
				holder.btn_sup.setText(String.format("赞  %s", f.sup_cnt));
			}
			holder.tv_date.setText(f.update_date);
			switch(f.feed_type){
			case FeedType.SNS_CNT:{
				// A missing local bitmap shows bad_avatar. The badge follows the uid prefix:
				// source_1 by default, source_4 for Renren and source_2 for QQ.
				Bitmap bmp = Utils.getLocalAvatar(AvatarFeedActivity.this, f.uid,true);
				if(bmp == null){
					holder.pv.setImageResource(R.drawable.bad_avatar);
				}else{
					holder.pv.setImageBitmap(bmp);
				}
				int sourceId = R.drawable.source_1;
				if(!f.uid.startsWith(SNSType.WB_PREFIX)){
					if(f.uid.startsWith(SNSType.RR_PREFIX)){
						sourceId = R.drawable.source_4;
					}else if(f.uid.startsWith(SNSType.QQ_PREFIX)){
						sourceId = R.drawable.source_2;
					}
				}
				holder.pv.setSourceDrawable(getResources().getDrawable(sourceId));
				holder.tv_text.setText(f.feed_text);
				break;
				}
			case FeedType.SELF:
			case FeedType.OTHER:
			case FeedType.THEME:
				holder.tv_text.setText(f.feed_text);
				// Loads the avatar from its URL asynchronously into the PeopleView using the
				// shared display options.
				imgLoader.displayImage(f.avatar_url, holder.pv,displayOptions);
				if(f.show_share_box){
					holder.show_share();
					// The Feed itself is stored on the share box so a click can reach its data.
					holder.cb_share.setTag(f);
					if(f.setter_share == FeedShareType.SHARE){
						holder.share_switch(true);
					}else{
						holder.share_switch(false);
					}
				}
				break;
			}
			return v;
		}
		
	}
	
	/**
	 * Caches a row's child views so getView avoids repeated findViewById calls.
	 */
	class Holder{
		PeopleView pv;
		TextView tv_text;
		TextView tv_date;
		Button btn_sup;
		View cb_share;
		View share_text;
		
		void show_share(){
			share_text.setVisibility(View.VISIBLE);
			cb_share.setVisibility(View.VISIBLE);
		}
		void hide_share(){
			share_text.setVisibility(View.GONE);
			cb_share.setVisibility(View.GONE);
		}
		// the share box is shown selected when sharing is off
		void share_switch(boolean val){
			if(val){
				cb_share.setSelected(false);
			}else{
				cb_share.setSelected(true);
			}
		}
	}

	

	@Override
	public void onClick(View v) {
		
	}

}
