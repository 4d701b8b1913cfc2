/*
 * Launches another installed app by package name and then closes itself. onCreate reads the
 * SHORT_CUT_PACKAGENAME extra, asks the PackageManager for that package's launch intent and starts
 * it. pkgs and pkgsSet hold a fixed list of package names, and the APP_ constants give positions
 * in that list.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class ShortCutActivity extends Activity{

	
	public static final String SHORT_CUT_NAME = "short_cut_name";
	public static final String SHORT_CUT_ID = "short_cut_id";
	public static final String ACTION = "com.quatetra.avatar.action.SHORTCUT";
	public static final String SHORT_CUT_PACKAGENAME = "short_cut_packagename";
	/**
	 * The APP_ constants 0 to 14 index pkgs: each value is the position of one of the first
	 * fifteen entries in the order listed, so pkgs[APP_QQ] is the second entry.
	 */
	public static final int APP_WEIBO = 0;
	public static final int APP_QQ = 1;
	public static final int APP_QQ_WEIBO = 2;
	public static final int APP_PENGYOU = 3;
	public static final int APP_QZONE = 4;
	public static final int APP_WEIXIN = 5;
	public static final int APP_BDITU = 6;
	public static final int APP_UC = 7;
	public static final int APP_DIANPING = 8;
	public static final int APP_MTXX = 9;
	public static final int APP_OBT = 10;
	public static final int APP_QPB = 11;
	public static final int APP_RENREN = 12;
	public static final int APP_MJW=13;
	public static final int APP_TPOD = 14;
	
	public static final String[]pkgs = new String[]{
		"com.sina.weibo", //weibo
		"com.tencent.mobileqq", //qq
		"com.tencent.WBlog", //qqweibo
		"com.tencent.pengyou",//pengyou
		"com.qzone", //qzone
		"com.tencent.mm",//weixin
		"com.baidu.BaiduMap",//bditu
		"com.UCMobile",//uc
		"com.dianping.v1", //dianping
		"com.mt.mtxx.mtxx",//mtxx
		"bdmobile.android.app",//ouch
		"com.tencent.qqphonebook",//qpb
		"com.renren.mobile.android",//renren
		"com.moji.mjweather",//mjw
		"com.sds.android.ttpod",//tpod
		"cn.com.fetion",//飞信
		"com.autonavi.minimap",//高德地图
		"com.estrongs.android.pop",//ES文件浏览器
		"com.duomi.android",//多米音乐
		"com.nuomi",//糯米
		"com.qiyi.video",//奇艺
		"com.qvod.player",//千播千看
		"com.taobao.taobao",//淘宝网
		"com.tencent.qqmusic",//QQ音乐
		"com.youku.phone",//优酷土豆
		"tv.pps.mobile"
	};
	
	/**
	 * Sized to pkgs.length and filled once by the static block below, so it holds the same names
	 * as pkgs and can be searched without scanning the array.
	 */
	public static Set<String> pkgsSet = new HashSet<String>(pkgs.length);
	
	static{
		for(String pkg:pkgs){
			pkgsSet.add(pkg);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any failure here, including a package that has no launch intent, is swallowed, so finish
		// below is always reached.
		try{
			String packageName = getIntent().getStringExtra(SHORT_CUT_PACKAGENAME);
			if (!TextUtils.isEmpty(packageName)){
				PackageManager packageManager = getPackageManager();
				Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			    startActivity(intent);
			}
			
		}catch(Exception e){
			
		}
		finish();
	}
	
}
