/*
 * Shows a fixed list of recommended apps and opens each entry's download link through a view
 * intent when it is tapped. initData builds every entry, adds some of them according to the
 * build's distribution channel, and then always appends five common entries in a fixed order.
 * RecAppAdapter both renders the rows and handles taps, using the RecApp at the tapped position.
 * Leaving by the back key or the back button finishes the screen with a slide-out animation.
 */
package com.quatetra.avatar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.MarketChannel;
import com.umeng.analytics.MobclickAgent;

public class RecAppActivity extends AboutActivity implements View.OnClickListener {
	private static final String TAG = RecAppActivity.class.getName();
	ListView mList;
	RecAppAdapter mAdapter;

	float mTouchStartX;
	float mTouchStartY;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rec_app);
		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		mList = (ListView)findViewById(android.R.id.list);

		// The adapter starts empty and initData fills it after it is attached; each add notifies
		// the list, so the rows appear without an explicit refresh.
		mAdapter = new RecAppAdapter(this);
		mList.setAdapter(mAdapter);
		mList.setDivider(null);
		mList.setVerticalScrollBarEnabled(false);
		// The adapter doubles as the item click listener.
		mList.setOnItemClickListener(mAdapter);
		initData();
	}
	
	/**
	 * Every entry is built on each call, but only the ones chosen below are added; the icon
	 * resource id also identifies an entry for analytics in onItemClick.
	 */
	private void initData() {
		RecApp ra_maimai = new RecApp();
		ra_maimai.iconResId = R.drawable.rec_maimai;
		ra_maimai.title = "脉脉";
		ra_maimai.summary = "首款职场人脉应用，匿名围观点评每日最劲爆职场八卦";
		ra_maimai.link = "http://promo-one.example/download";
		
		RecApp ra_mimi = new RecApp();
		ra_mimi.iconResId = R.drawable.rec_mimi;
		ra_mimi.title = "觅觅";
		ra_mimi.summary = "国内首款语音问答恋爱交友应用，和千万单身男女语音聊话题，寻觅让您心动的Ta";
		ra_mimi.link = "http://promo-two.example/download";
		
		RecApp ra1 = new RecApp();
		ra1.iconResId = R.drawable.rec_app_1;
		ra1.title = "360手机助手";
		ra1.summary = "数十万款Android软件和游戏供您下载，360安全中心检测全方位安全保障";
		ra1.link = "http://openbox.mobilem.360.cn/channel/getUrl?src=cp&app=360box";
		
		RecApp ra2 = new RecApp();
		ra2.iconResId = R.drawable.rec_app_2;
		ra2.title = "Camera360";
		ra2.summary = "Camera360是一款风靡全球的手机拍照应用，荣获了2011年PCWorld 全球科技百强产品。";
		ra2.link = "http://pack14303.qiniudn.com/Camera360_4.5.5_Camera360guanfang.apk";
		
		RecApp ra3 = new RecApp();
		ra3.iconResId = R.drawable.rec_app_3;
		ra3.title = "360手机卫士";
		ra3.summary = "一款免费的手机安全软件，为您带来全方位的手机安全及隐私保护，是您手机的必备软件。";
		ra3.link = "http://msoftdl.360.cn/mobilesafe/shouji360/360safesis/360MobileSafe_4.1.1.apk";
		
		RecApp ra4 = new RecApp();
		ra4.iconResId = R.drawable.rec_app_4;
		ra4.title = "豌豆荚";
		ra4.summary = "让您的 Android 简单好用，轻松管理手机，免费下载应用、视频和音乐，管理通讯录，快速备份手机。";
		ra4.link = "http://dl.wandoujia.com/files/phoenix/latest/wandoujia-c43_sf.apk";
		
		RecApp ra5 = new RecApp();
		ra5.iconResId = R.drawable.rec_app_5;
		ra5.title = "91助手";
		ra5.summary = "中国应用市场第一品牌，提供应用、游戏、主题等海量资源高速下载";
		ra5.link = "http://dl.sj.91.com/msoft/91assistant_3.5_295.apk";
		
		RecApp ra6 = new RecApp();
		ra6.iconResId = R.drawable.rec_app_6;
		ra6.title = "安卓市场";
		ra6.summary = "最大的android应用市场，提供最全面、最快捷的软件/游戏下载服务";
		ra6.link = "http://cdn.market.hiapk.com/data/upload/marketClient/HiMarket3.6.3_0418190625_1.apk";
		
		RecApp ra7 = new RecApp();
		ra7.iconResId = R.drawable.rec_app_7;
		ra7.title = "百度手机助手";
		ra7.summary = "Android手机权威资源平台，汇集最新最火热的安卓应用，好玩的安卓游戏";
		ra7.link = "http://shouji.baidu.com/download/1426l/AppSearch_Android_1426l.apk";
		
		RecApp ra8 = new RecApp();
		ra8.iconResId = R.drawable.rec_cheji;
		ra8.title = "车记";
		ra8.summary = "车主必备—精明用车，随身随记";
		ra8.link = "http://promo-three.example/download/binary/android/";
		
		RecApp ra9 = new RecApp();
		ra9.iconResId = R.drawable.rec_suning;
		ra9.title = "苏宁易购";
		ra9.summary = "苏宁易购，购物更享受！";
		ra9.link = "http://app.suning.com/a.php?s=r/suning_14235";
		
		// Channel rules: M360 adds ra1 and ra3; hiapk or M91 adds ra5 and ra6; WDJ adds ra4; BAIDU
		// adds ra7; comparisons ignore case. For example, on the WDJ channel the list is ra4
		// followed by the five common entries.
		String channel = Utils.getChannel(this);
		if(channel.equalsIgnoreCase(MarketChannel.CHANNEL_M360)){
			mAdapter.add(ra1);
			mAdapter.add(ra3);
		}else if(channel.equalsIgnoreCase(MarketChannel.CHANNEL_hiapk) || channel.equalsIgnoreCase(MarketChannel.CHANNEL_M91)){
			mAdapter.add(ra5);
			mAdapter.add(ra6);
		}
		if(channel.equalsIgnoreCase(MarketChannel.CHANNEL_WDJ)){
			mAdapter.add(ra4);
		}
		if(channel.equalsIgnoreCase(MarketChannel.CHANNEL_BAIDU)){
			mAdapter.add(ra7);
		}
		// These five entries follow any channel-specific ones on every channel.
		mAdapter.add(ra_maimai);
		mAdapter.add(ra_mimi);
		mAdapter.add(ra2);
		mAdapter.add(ra8);
		mAdapter.add(ra9);
	}
	
	@Override
	public void onBackPressed() {
		// Passing 0 as the enter animation means the screen underneath appears without animation
		// while this one plays push_right_out.
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;
		}
	}
	
	/**
	 * Plain holder for one row; link is handed to a view intent when the row is tapped.
	 */
	class RecApp{
		int iconResId;//应用的ICON
		String title;
		String summary;
		String link;
	}
	
	class RecAppAdapter extends ArrayAdapter<RecApp> implements AdapterView.OnItemClickListener{

		LayoutInflater mInflater = null;
		
		public RecAppAdapter(Context context) {
			// Resource id 0 is passed because getView inflates rec_app_item itself and never uses
			// the superclass layout.
			super(context, 0);
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
	      return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	      View v = convertView;
	      // Only a null convertView inflates a new row; every field is rebound each time, so
	      // recycled rows show the current entry.
	      if(v == null){
	    	  v = mInflater.inflate(R.layout.rec_app_item, parent, false);
	      }
	      ImageView iv = (ImageView)v.findViewById(R.id.rec_app_icon);
	      TextView tv_t = (TextView)v.findViewById(R.id.rec_app_title);
	      TextView tv_s = (TextView)v.findViewById(R.id.rec_app_summary);
	      RecApp ra = this.getItem(position);
	      iv.setImageResource(ra.iconResId);
	      v.setId(ra.iconResId);
	      tv_t.setText(ra.title);
	      tv_s.setText(ra.summary);
	      return v;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RecApp ra = this.getItem(position);
			// Only two entries fire analytics events, and they are identified by their icon
			// resource ids, rec_app_4 and rec_app_2.
			if(ra.iconResId == R.drawable.rec_app_4){
				MobclickAgent.onEvent(RecAppActivity.this, "ClickRecWDJ");
			}else if(ra.iconResId == R.drawable.rec_app_2){
				MobclickAgent.onEvent(RecAppActivity.this, "ClickRecC360");
			}
			// ACTION_VIEW lets the system choose which app opens the link.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ra.link)));
		}
	}
}
