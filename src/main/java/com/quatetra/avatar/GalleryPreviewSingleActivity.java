/*
 * Shows avatar pictures one per page in a ViewPager, drawing them from one of four sources picked
 * by the type extra: theme pictures (a downloaded copy or a remote address built from theme id and
 * position), pictures found on storage for an SNS type, search results that grow one page at a
 * time, and files in the app's external diyimg folder. onCreate fills the list for that type and
 * sets theme_count, which the adapter, the header and save naming all read. onPageSelected keeps
 * currentIndex, and getCurrentImage uses it to take the bitmap from the cached ImageView for
 * saving, setting as an avatar or icon, and sharing. Actions that need a login store a pending
 * loginType that the overridden afterLogin hooks replay. Site shares go through
 * SNSShareEditActivity and come back through onActivityResult, where a background task posts them.
 */
package com.quatetra.avatar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatetra.avatar.share.SNSShareEditActivity;
import com.quatetra.avatar.task.SNSShareShowTask;
import com.quatetra.avatar.task.SNSShareTask;
import com.quatetra.avatar.task.SetRenrenAvatarTask;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.ProgressDialogFragment;
import com.quatetra.constant.RequestURLs;
import com.quatetra.constant.ShareSnsType;
import com.quatetra.constant.ShareWxType;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示超大图
 * */
public class GalleryPreviewSingleActivity extends BaseLoginActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{
	private final String TAG=GalleryPreviewSingleActivity.class.getName();
	
	ImageLoader imgLoader = null;
	/**
	 * Intent extra keys read in onCreate; EXTRA_TYPE must be present, because onCreate calls
	 * equals on it straight away.
	 */
	public static final String EXTRA_PAGE="page";
	public static final String EXTRA_QUERY="query";
	public static final String EXTRA_AVATAR_ARR="avatar_arr";
	
	public static final String EXTRA_SNS_TYPE="sns_type";
	
	public static final String EXTRA_THEME_ID="theme_id";
	public static final String EXTRA_THEME_COUNT="theme_count";
	public static final String EXTRA_CURRENT_POS="pos";
	public static final String EXTRA_DOWNLOADED="downloaded";
	public static final String EXTRA_TYPE="type";
	
	/**
	 * Values for EXTRA_TYPE; each one selects which list feeds the pager and how its pictures are
	 * loaded.
	 */
	public static final String TYPE_SNS="sns";
	public static final String TYPE_SEARCH="search";
	public static final String TYPE_THEME="theme";
	public static final String TYPE_DIY="diy";
	
	public final static String shareMsg="喜欢这张图~在@头像淘淘 看到的";
	private final static String msg="已保存到/mmt/sdcard/头像淘淘";
	
	/* 登录成功后的处理 */
	private final static int LOGIN_SET_AVATAR=1;
	/**
	 * Also stored before Weibo and Renren logins started from the share dialog, so afterLoginWeibo
	 * and afterLoginRenren read it as "share to this site".
	 */
	private final static int LOGIN_SHARE_TO_QZONE=2;
	private final static int LOGIN_SHARE_TO_QQ = 3;
	
	/**
	 * Pending action that the afterLogin hooks replay once the login they started finishes.
	 */
	int loginType=LOGIN_SET_AVATAR;//保存待定的动作
	
	/**
	 * Shares the value 1 with LOGIN_SET_AVATAR, but the two live in separate spaces: this one is
	 * matched only against request codes.
	 */
	private static final int REQUEST_SHARE_EDIT=1;
	
	public static final int REQUEST_SELECT_APPICON=1010;
	public static final int REQUEST_PICK=1011;
	
	String type;
	int theme_id;
	/**
	 * Number of real pages: taken from the intent for theme, search and DIY, from the list size
	 * for SNS, and reset from the result list after each search fetch.
	 */
	int theme_count;
	
	int sns_type;
	
	/**
	 * Starting page from EXTRA_CURRENT_POS, default 0.
	 */
	int pos=0;
	ViewPager pager;
	TextView header; 
	
	/**
	 * Page last selected; indexes the source lists and cachedViews.
	 */
	int currentIndex;
	/**
	 * When true, theme pages first try Utils.getDownloadGallery before loading the remote picture.
	 */
	boolean downloaded;
	
	/**
	 * Theme id passed through Utils.makeIdTo4, used as the folder part of getImageUrl.
	 */
	String strTid;
	
	/**
	 * Search page last requested; raised before each fetch and lowered again if the fetch fails.
	 */
	int page;
	String query;
	
	View mProgPanel;
	
	View shareBtn;
	
	/**
	 * Raw search results from the intent, copied into searchAvatarLi so later pages can be
	 * appended.
	 */
	String[] avatarArr;
	
	// 本地相册里的头像列表 
	List<File> snsAvatarLi=new ArrayList<File>();
	//手机上diy 文件列表
	List<File> diyFileList=new ArrayList<File>();
	List<String> searchAvatarLi=new ArrayList<String>();
	
	/**
	 * ImageView for each real page the pager holds, added in instantiateItem and removed in
	 * destroyItem; getCurrentImage reads the current page from it.
	 */
	SparseArray<ImageView> cachedViews=new SparseArray<ImageView>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_preview_single);
		
		header = (TextView) findViewById(R.id.header_text);
		mProgPanel=findViewById(R.id.prog_panel);
		
		// Back, save, set and share all route to onClick.
		View btn=findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		
		btn=findViewById(R.id.save);
		btn.setOnClickListener(this);
		
		btn=findViewById(R.id.set);
		btn.setOnClickListener(this);
		
		btn=findViewById(R.id.share);
		btn.setOnClickListener(this);
		shareBtn=btn;
				
		pager = (ViewPager) findViewById(R.id.pager);
		
		Intent intent=getIntent();
		// Both default to 0, which makes a theme view close straight away below.
		theme_id=intent.getIntExtra(EXTRA_THEME_ID, 0);
		theme_count=intent.getIntExtra(EXTRA_THEME_COUNT, 0);
		
		pos=intent.getIntExtra(EXTRA_CURRENT_POS, 0);
		downloaded=intent.getBooleanExtra(EXTRA_DOWNLOADED, false);
		
		type=intent.getStringExtra(EXTRA_TYPE);
		
		// Returning here skips all pager setup, so a theme view with no id or count never builds
		// addresses for theme 0.
		if(type.equals(TYPE_THEME) && (theme_id==0||theme_count==0) ){
			finish();
			return;
		}
		
		sns_type=intent.getIntExtra(EXTRA_SNS_TYPE, 0);
		
		// For SNS, the list size replaces any count from the intent, and the share button and its
		// separator are hidden.
		if(type.equals(TYPE_SNS)){
			snsAvatarLi = Utils.LoadSNSAvatarFromSD(this,sns_type);
			theme_count = snsAvatarLi.size();
			
			shareBtn.setVisibility(View.GONE);
			findViewById(R.id.seper2).setVisibility(View.GONE);
			
		}else if(type.equals(TYPE_SEARCH)){
			// The array extra must be present for a search view, or the loop cannot run; page
			// defaults to 1.
			avatarArr=intent.getStringArrayExtra(EXTRA_AVATAR_ARR);
			for(String avatarItem:avatarArr){
				searchAvatarLi.add(avatarItem);
			}
			
			page=intent.getIntExtra(EXTRA_PAGE, 1);
			query=intent.getStringExtra(EXTRA_QUERY);			
			
		}else if(type.equals(TYPE_DIY)){
			initDIYFiles();
		}
		
		// Computed for every type, though only theme-style addresses use it.
		strTid=Utils.makeIdTo4(String.valueOf(theme_id));
		imgLoader=ImageLoader.getInstance();
		
		// The adapter is attached only after the lists and theme_count are set, because getCount
		// reads them.
		mAdapter = new MyAdapter();
		pager.setOnPageChangeListener(this);
		pager.setAdapter(mAdapter);
		pager.setCurrentItem(pos);
		// The first page is current from the start, so the pager reports no selection of it.
		if(pos == 0) onPageSelected(0);
	}
	
	/**
	 * getExternalFilesDir can return null when storage is unavailable, and then the list stays
	 * empty; zero-length files are left out. The pager count still comes from EXTRA_THEME_COUNT,
	 * so the caller is expected to pass this list's size.
	 */
	private void initDIYFiles(){
		File diyDir=getExternalFilesDir("diyimg");
		if(diyDir==null||!diyDir.exists()||!diyDir.isDirectory()){
			return ;
		}
		
		File[] diyFiles=diyDir.listFiles();
		if(diyFiles==null||diyFiles.length==0){
			return ;
		}
		
		for(File fi:diyFiles){
			if(fi.length()>0){
				diyFileList.add(fi);
			}
		}
		
	}
	/**
	 * Kept in a field so SearchTask can call notifyDataSetChanged after new results arrive.
	 */
	MyAdapter mAdapter;
	
	@Override
	public void onBackPressed() {
		finish();
		// Runs after finish so the closing screen slides out to the right; the back button in the
		// header takes the same path.
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:			
			onBackPressed();
			break;
		case R.id.save:
			save();
			break;
		case R.id.set:
			setTo();
			break;
		case R.id.share:
			share();
			break;
		}
	}
	
	void save(){
		// Example: theme 12 at index 4 gives 12*10000+5 = 120005.jpg, the same id instantiateItem
		// uses to find a downloaded copy.
		int pic_id=theme_id*10000+currentIndex+1;
		String pic_save_file_name=Integer.toString(pic_id)+".jpg";
		// Search, SNS and DIY pictures have no theme (id 0): each is named after its own source.
		if(theme_id == 0){
			String source = type.equals(TYPE_SEARCH) ? searchAvatarLi.get(currentIndex)
					: (type.equals(TYPE_SNS) ? snsAvatarLi : diyFileList).get(currentIndex).getPath();
			// The same source always hashes to the same name, so saving a picture twice writes the
			// same album file.
			pic_save_file_name = Integer.toHexString(source.hashCode()) + ".jpg";
		}
		File tar_file=Utils.getTaoaoAlbumFile(pic_save_file_name);
		
		// Falls back to the bundled default picture when the page has no bitmap yet; the toast and
		// analytics event follow only a save that reports success.
		Bitmap bmp=getCurrentImage();
		if(Utils.saveBitmap2file(bmp, tar_file)){
			Utils.refreshAlbum(getApplicationContext());
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			
			MobclickAgent.onEvent(this,"SaveThemeAavtarToAlbum");
		}
	}
	
	void setTo(){
		AlertDialog.Builder ab=new AlertDialog.Builder(this);
		// The last choice, cancel, has no case below, so picking it only dismisses the dialog.
		String[] choices={"设为QQ头像","设为应用图标","设为联系人图标","设为人人头像",getString(R.string.cancel)};
		ListAdapter adapter=new ArrayAdapter<String>(this,R.layout.alert_choice_item,R.id.alert_choicd_item_tv,choices);
		ab.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch(which){
				case 0:
					// QQ and Renren need a login first; LOGIN_SET_AVATAR makes the matching
					// afterLogin hook set the avatar once that login ends.
					if(Global.qqNotLogin()){
						loginType=LOGIN_SET_AVATAR;
						loginTencent();
					}else{
						setQQAvatar();
					}
					break;
				case 1:
					Intent intent = new Intent(GalleryPreviewSingleActivity.this,SelectAppIconActivity.class);
					// The chosen app comes back in onActivityResult under REQUEST_SELECT_APPICON
					// and becomes a shortcut with this picture.
					startActivityForResult(intent, REQUEST_SELECT_APPICON);
					break;
				case 2:
					try {
						// This reuses the intent declared in case 1, since all switch cases share
						// one scope; the try catches the case where no activity can pick a
						// contact.
						intent=new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI); 					
						startActivityForResult(intent, REQUEST_PICK);
					} catch (Exception e) {
						Toast.makeText(GalleryPreviewSingleActivity.this, "打开失败", Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					if(Global.renrenNotLogin()){
						loginType=LOGIN_SET_AVATAR;
						loginRenren();
					}else{
						setRenrenAvatar();
					}
					break;
				}
			}
		});
		ab.show();
	}
	

	
	private void setRenrenAvatar(){
		Bitmap bmp=getCurrentImage();
		// getCurrentImage already falls back to a default picture, so this check guards only a
		// null from that fallback.
		if(bmp!=null){		
			new SetRenrenAvatarTask(bmp, this,mProgPanel).execute();	
		}
	}
      
	private void setQQAvatar(){
		Utils.setQQAvatar(this, mTencent, getCurrentImage());
	}
	
	
	void share(){
		AlertDialog.Builder ab=new AlertDialog.Builder(this);
		String[] choices={"分享到微信朋友圈","分享给微信好友","分享给QQ好友","分享到QQ空间","分享到新浪微博","分享到人人",getString(R.string.cancel)};
		ListAdapter adapter=new ArrayAdapter<String>(this,R.layout.alert_choice_item,R.id.alert_choicd_item_tv,choices);
		// Maps a dialog index to a ShareSnsType; only entries 4 and 5 are read, because the other
		// choices are handled directly.
		final int[] indexToShareType={0,0,0,ShareSnsType.shareQQ,ShareSnsType.shareWeibo,ShareSnsType.shareRenren};
		ab.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.e(TAG, "onClick");
				dialog.dismiss();
				switch(which){
				case 0://微信朋友圈
					MobclickAgent.onEvent(GalleryPreviewSingleActivity.this, "previewShareWX1");
					shareToWx(getCurrentImage(), ShareWxType.TYPE_WX_MOMENT);
					break;
				case 1://微信好友
					MobclickAgent.onEvent(GalleryPreviewSingleActivity.this, "previewShareWX2");
					shareToWx(getCurrentImage(), ShareWxType.TYPE_WX_FRIEND);
					break;
				case 2:
					Log.e(TAG, "shareToQQ");
					MobclickAgent.onEvent(GalleryPreviewSingleActivity.this, "previewShareToQQ");
					shareToQQ();
					break;
				case 3://qq空间
					MobclickAgent.onEvent(GalleryPreviewSingleActivity.this,"previewShareSNS");
					shareToQZone();
					break;
				case 4:
					MobclickAgent.onEvent(GalleryPreviewSingleActivity.this,"previewShareSNS");
					// Without a Weibo login, the share is saved as pending and this handler
					// returns; afterLoginWeibo later calls share with the Weibo type.
					if(Global.weiboNotLogin()){
						loginType=LOGIN_SHARE_TO_QZONE;
						loginWeibo();
						return;
					}
					share(indexToShareType[which]);
					break;				
				case 5:
					MobclickAgent.onEvent(GalleryPreviewSingleActivity.this,"previewShareSNS");
					// The Renren path works the same way, resumed by afterLoginRenren.
					if(Global.renrenNotLogin()){
						loginType=LOGIN_SHARE_TO_QZONE;
						loginRenren();
						return;
					}
					share(indexToShareType[which]);
					break;
				}
			}
		});
		ab.show();
	}
	
	public void shareToQQ(){
		// The picture is written to a file first, because Utils.shareToQQ takes a File; the last
		// argument, false here and true in shareToQZone, is the only difference between the two.
		File f = Utils.SaveFileForQQShare(this, getCurrentImage());
		Utils.shareToQQ(this, mTencent, f, mProgPanel, false);
	}
	
	public void shareToQZone(){
		File f = Utils.SaveFileForQQShare(this, getCurrentImage());
		Utils.shareToQQ(this, mTencent, f, mProgPanel, true);
	}
	
	@Override
	protected void afterLoginWeibo() {
		// No Weibo avatar option exists in setTo, so a pending avatar action does nothing here.
		if(loginType==LOGIN_SET_AVATAR){
			
		}else if(loginType==LOGIN_SHARE_TO_QZONE){
			share(ShareSnsType.shareWeibo);
		}
	}
	
	@Override
	protected void afterLoginRenren() {
		if(loginType==LOGIN_SET_AVATAR){
			setRenrenAvatar();
		}else if(loginType==LOGIN_SHARE_TO_QZONE){
			share(ShareSnsType.shareRenren);
		}
	}
	
	/**
	 * Replays whichever action was pending when the QQ login started.
	 */
	@Override
	protected void afterLoginTencent(){
		if(loginType==LOGIN_SET_AVATAR){
			setQQAvatar();
		}else if(loginType==LOGIN_SHARE_TO_QZONE){
			shareToQZone();
		}else if (loginType == LOGIN_SHARE_TO_QQ) {
			shareToQQ();
		}
	}
	
	void share(int shareType){
		// The editor gets the text and address as extras, but the bitmap goes through its static
		// shareBmp field; its result returns under REQUEST_SHARE_EDIT.
		String pic_url=getCurrentImageUrl();
		
		SNSShareEditActivity.shareBmp =  getCurrentImage();
		
		Intent intent=new Intent(this,SNSShareEditActivity.class);
		intent.putExtra(SNSShareEditActivity.EXTRA_SHARE_TYPE,shareType);
		intent.putExtra(SNSShareEditActivity.EXTRA_SHARE_TEXT, GalleryPreviewSingleActivity.shareMsg);
		intent.putExtra(SNSShareEditActivity.EXTRA_SHARE_PIC_URL, pic_url);
		
		startActivityForResult(intent, REQUEST_SHARE_EDIT);
	}
	
	@SuppressWarnings("deprecation")
	Bitmap getCurrentImage(){
		// Any failure, such as no cached view at currentIndex or a drawable that is missing or not
		// a BitmapDrawable because loading is not finished, falls back to the bundled
		// default_gallery bitmap.
		try {
			ImageView iv=cachedViews.get(currentIndex);
			BitmapDrawable bd=(BitmapDrawable) iv.getDrawable();
			return bd.getBitmap();
		} catch (Exception e) {
			return	((BitmapDrawable) getResources().getDrawable(R.drawable.default_gallery)).getBitmap();
		}
	}
	
	/**
	 * For types other than search, this is the theme-style address built from strTid and
	 * currentIndex.
	 */
	String getCurrentImageUrl(){
		if(type.equals(TYPE_SEARCH)){
			return searchAvatarLi.get(currentIndex);
		}else{
			return getImageUrl(currentIndex);
		}
	}
	
	protected void shareToWx(Bitmap bmp, final int type){
		// Here type is the parameter, which hides the field of the same name.
		if(Global.checkWeixin(this)){
			
			//计算压缩比例
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int thumb_w = 360;
			// Example: 800x600 gives a 360x270 copy; a picture 400 or fewer pixels wide is sent as
			// it is, although thumb_h is still computed.
			int thumb_h = h * thumb_w / w;
			
			if(w>400){//宽大于400才进行压缩
				bmp = Bitmap.createScaledBitmap(bmp, thumb_w, thumb_h, true);
			}
			
			byte[] imageData = Utils.WXBitmap2Bytes(bmp);
			String imageUrl = null;
			
			//压缩略图
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp,150,150,true);
			int scene=0;
			// Scene 1 is used for the moments share; any other type is sent with scene 0.
			if (type == ShareWxType.TYPE_WX_MOMENT)
				scene = 1;
			
			Global.wxShareImage(imageData,imageUrl,thumbBmp,null,null,scene);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
		// Example: index 2 of 20 shows "3 / 20".
		header.setText(Integer.toString(index+1)+" / "+theme_count);
		this.currentIndex=index;
		
		// For search, selecting the last real result (index 19 of 20) fetches the next page, while
		// the extra load-more page is on screen.
		if(type.equals(TYPE_SEARCH) && index+1==theme_count){
			page++;
			new SearchTask().execute();
		}
	}
	
	/**
	 * 获取原图的URL 
	 * */
	private String getImageUrl(int pos){
		StringBuilder sb=new StringBuilder("http://tp.images.example/avatar_theme/package/");
		
		sb.append(strTid).append("/");
		sb.append(Utils.makeIdTo4(String.valueOf(pos+1))).append(".jpg");
		
		return sb.toString();
	}
	/**
	 * Returns each page's ImageView as its own key object, which is why isViewFromObject compares
	 * by identity.
	 */
	class MyAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			if(type.equals(TYPE_SEARCH)){
				// Search adds one empty last page that stands for loading more.
				return theme_count+1;//多一个 显示"载入更多"
			}else{
			return theme_count;
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view==obj;
		}
		@Override
		public int getItemPosition(Object object) {
			// The load-more page is never cached; once results fill its place it is made again.
			return cachedViews.indexOfValue((ImageView) object) < 0 ? POSITION_NONE : POSITION_UNCHANGED;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only real pages were added to the container and cache, so the load-more page is not
			// removed.
			if(position<theme_count){
				container.removeView((View) object);
				cachedViews.remove(position);
			}
		}
		@SuppressWarnings("deprecation")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv=new ImageView(GalleryPreviewSingleActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			if(type.equals(TYPE_THEME)){
				Bitmap bmp=null;
				// Looks for a downloaded copy under the same id save uses, and falls back to the
				// remote address when there is none.
				if(downloaded){
					int pic_id = theme_id * 10000 + position + 1;
					bmp=Utils.getDownloadGallery(getApplicationContext(), pic_id, false);
				}
				if(bmp!=null){
					iv.setImageBitmap(bmp);
				}else{
					String pic_url = getImageUrl(position);
					imgLoader.displayImage(pic_url, iv, Global.displayOptions);
				}
			}else if(type.equals(TYPE_SNS)){
				File image_fn=snsAvatarLi.get(position);
				// SNS pictures are decoded from the file right here on the UI thread, rather than
				// through the image loader.
				Bitmap bmp=Utils.getLocalImage(GalleryPreviewSingleActivity.this, image_fn, false);
				iv.setImageBitmap(bmp);
				
			}else if(type.equals(TYPE_SEARCH)){
				// The load-more position is left without an image.
				if(position!=theme_count){
					String image_url=searchAvatarLi.get(position);
					imgLoader.displayImage(image_url, iv, Global.displayOptions);
				}
			}else if(type.equals(TYPE_DIY)){
				File fi=diyFileList.get(position);
				imgLoader.displayImage("file://"+fi.getPath(), iv, Global.displayOptions);
			}
			
			// The load-more view is returned but never attached or cached, so getItemPosition
			// reports it as changed and the pager rebuilds it after new results arrive.
			if(position<theme_count){
				container.addView(iv);
				cachedViews.append(position, iv);
			}
			return iv;
			
		}
	}
	
	private void doAddAppShortCut(String pName, String name){
		// An empty package name, for example from a result without one, adds no shortcut.
		if(!TextUtils.isEmpty(pName)){
			MobclickAgent.onEvent(this, "ClickAddAppShortCut");
			Bitmap orginBMP = getCurrentImage();
			// Scaled to Global.LAUNCHER_ICON_SIZE on both sides, then sent as a broadcast that the
			// launcher handles.
			Bitmap bmp = Utils.resizeImage(orginBMP, Global.LAUNCHER_ICON_SIZE, Global.LAUNCHER_ICON_SIZE);
			Intent it = Utils.addAppShortCut(pName, name, bmp);
			sendBroadcast(it);
			Toast.makeText(this, "创建成功，快到桌面看看吧", Toast.LENGTH_SHORT).show();
		}
	}
	
	private Bitmap getShortCutIcon(){
		Bitmap orginBMP = getCurrentImage();
		
		if (orginBMP == null){
			return null;
		}
			
		return Utils.resizeImage(orginBMP, Global.LAUNCHER_ICON_SIZE, Global.LAUNCHER_ICON_SIZE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results returned with RESULT_OK are acted on; each branch then reads data without a
		// null check.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case REQUEST_SHARE_EDIT:
				String shareText = data.getStringExtra(SNSShareEditActivity.EXTRA_SHARE_TEXT);
				String sharePicUrl = data.getStringExtra(SNSShareEditActivity.EXTRA_SHARE_PIC_URL);
				
				int shareType=data.getIntExtra(SNSShareEditActivity.EXTRA_SHARE_TYPE, 0);
				// A DIY picture is on this phone only, with no address: the picture itself is posted.
				if(type.equals(TYPE_DIY)){
					new SNSShareShowTask(this, shareType, shareText, getCurrentImage(), new SNSShareTask.SNSShareListener() {
						@Override
						public void onPreExecute() {
							mProgPanel.setVisibility(View.VISIBLE);
						}

						@Override
						public void onPostExecute() {
							mProgPanel.setVisibility(View.GONE);
						}
					}).execute();
					break;
				}
				new ShareTask(shareType,shareText,sharePicUrl).execute();
				break;
			case REQUEST_SELECT_APPICON:
				String pName = data.getStringExtra(ShortCutActivity.SHORT_CUT_PACKAGENAME);
				String short_cut_name = data.getStringExtra(ShortCutActivity.SHORT_CUT_NAME);
				doAddAppShortCut(pName, short_cut_name);
				break;
			case REQUEST_PICK:
				Uri contactData = data.getData();
				// The chosen contact's Uri and the resized current picture go to
				// Utils.addPhoneShortCut.
				Bitmap bmp = getShortCutIcon();
				Utils.addPhoneShortCut(this,contactData,bmp);
				break;
			}
		}
	}
	
	/**
	 * Each result is sent through publishProgress and appended on the UI thread, so the pager's
	 * list is never changed off that thread; progress messages run before onPostExecute.
	 */
	class SearchTask extends AsyncTask<Void, String, Void>{
		boolean succ=false;
		
		@Override
		protected void onProgressUpdate(String... values) {
			if(values!=null && values.length>0){
				String val=values[0];
				searchAvatarLi.add(val);
			}
		}
		
		@Override
		protected void onPreExecute() {
			mProgPanel.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mProgPanel.setVisibility(View.GONE);
			if(!succ){
				// The page is asked for again when the last result is selected again.
				page--;
				Toast.makeText(GalleryPreviewSingleActivity.this, "好像网络不给力哦，请稍后再试", Toast.LENGTH_SHORT).show();
				return;
			}
			// Example: 20 results, fetch from index 19 adds 20 more, so the count becomes 40 and
			// the pager moves to index 20, the first new result.
			theme_count=searchAvatarLi.size();
			mAdapter.notifyDataSetChanged();
			pager.setCurrentItem(currentIndex+1);
		}

		@Override
		protected Void doInBackground(Void... params) {
			StringBuilder urlSB = new StringBuilder(RequestURLs.getSearchAvatarURL(GalleryPreviewSingleActivity.this));
			urlSB.append("imei=").append(Global.IMEI);
			// The one-argument URLEncoder.encode uses the platform default charset.
			urlSB.append("&query=").append(URLEncoder.encode(query));
			urlSB.append("&page=").append(page);
			
			String url = urlSB.toString();
			String res = Utils.getUrl(url);
			if(!TextUtils.isEmpty(res)){
				try {
					JSONObject obj = new JSONObject(res);
					if(obj.has("data")){
						JSONArray arr = obj.getJSONArray("data");
						for(int i=0;i<(arr.length());++i){
							String item = arr.getString(i);
							publishProgress(item);
						}
					}
				} catch (JSONException e) {
				}
				// Set for any non-empty response, even one that fails to parse or has no data
				// array; in that case the list does not grow and the pager only moves on by one.
				succ = true;
			}else{
				succ = false;
			}
			return null;
		}
		
	}
	/**
	 * Posts a share to the server in the background while a progress dialog fragment is shown,
	 * then reports success or failure.
	 */
	class ShareTask extends AsyncTask<Void, Void, Void>{
		ProgressDialogFragment dialog=null;
		Context mContext=null;
		boolean succ=false;
		
		int type=0;//1 - weibo 2 - renren 4 - qq
		String msg;
		String pic_url;
		
		public ShareTask(int shareType,String msg,String pic_url){
			type=shareType;
			
			this.msg=msg;
			this.pic_url=pic_url;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set here on the UI thread so that doInBackground can use it for the share address.
			mContext = GalleryPreviewSingleActivity.this;
			dialog = ProgressDialogFragment.newInstance(getString(R.string.dialog_sharing));
			dialog.show(getSupportFragmentManager(), "dialog");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {dialog.dismiss();} catch (Exception e) {}
			if(succ){
				Toast.makeText(mContext, "分享成功", Toast.LENGTH_LONG).show();
			}else{
				Utils.showAlertDialog(mContext, R.string.share_failed);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {			
			// The request body is msg and pic_url plus at most one token, chosen by the share
			// type.
			JSONObject root=new JSONObject();
			String url=RequestURLs.getShareSnsURL(mContext);
			try {
				root.put("msg", msg);
				root.put("pic_url", pic_url);
				
				if(type==ShareSnsType.shareWeibo){
					root.put("wtoken", Global.gWeiboToken.token.getToken());
				}
				
				if(type==ShareSnsType.shareRenren){
					SharedPreferences share;
					String accessToken;
					// Reads the Renren token from a preferences file named with the user id, then
					// from the same name without an id if the first is empty.
					share = getSharedPreferences("renren_sdk_config_2_"+Global.gRenren.getUserId(),
			                Context.MODE_PRIVATE);
					accessToken = share.getString("access_token", "");
					if(TextUtils.isEmpty(accessToken)){
						share = getSharedPreferences("renren_sdk_config_2_",
				                Context.MODE_PRIVATE);
						accessToken = share.getString("access_token", "");
					}
						
					root.put("rtoken", accessToken);
				}
				
				if (type == ShareSnsType.shareQQ) {
					root.put("qtoken", Global.gTencentToken.token.getToken());
				}
				
			} catch (JSONException e) {}
			
			String result = Utils.doJSONLPost(url, root.toString());
			try {
				JSONObject rj =new JSONObject(result);
				// The share counts as a success as soon as any of these keys holds 0, checked in
				// this order; a reply that is null or not JSON leaves succ false, and
				// onPostExecute then shows the failure alert.
				String keys[]={"weibo","renren","qqweibo"};
				for(String key:keys){
					if(rj.has(key)){
						int ans = rj.getInt(key);
						if(ans==0){
							succ=true;
							return null;
						}
					}
				}
			} catch (Exception e) {
			}
			
			return null;
		}
	}
	
}
