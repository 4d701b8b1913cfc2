/*
 * Hosts three fragments (search, online list, local) in one container and switches between them by
 * showing and hiding, not replacing. The mode comes from the "type" extra, or is forced to
 * TYPE_GET_CONTENT for GET_CONTENT and PICK intents, and goes to each fragment in a shared
 * arguments bundle. Tab numbers are 1 search, 2 online and 3 local; index n marks tabs[n-1]. A
 * returned result that carries a theme id opens GalleryPreviewActivity for that theme in the same
 * mode; other results are passed back to this activity's caller.
 */
package com.quatetra.avatar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.quatetra.avatar.pick.TabActivityBase;
import com.quatetra.avatar.utils.Global;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class GalleryTabActivity extends TabActivityBase implements View.OnClickListener{

	private final String TAG = GalleryTabActivity.class.getName();
	/**
	 * Arguments given to all three fragments; it holds only the mode.
	 */
	Bundle bundle = new Bundle();
	public static final int OPEN_SET_CONTACT = 1;
	public static final int OPEN_SET_APP_ICON = 2;
	public static final int REQUEST_ONLINE_PREVIEW = 10002;
	public static final int REQUEST_PREVIEW = 10001;
	
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ID = "id";
	public static final String REFRESH_ONLINE = "refresh_online";
	public static final String OPEN_TYPE = "open_type";

	public static final int TYPE_IMPORT = 0;
	public static final int TYPE_PICK = 1;
	public static final int TYPE_GET_CONTENT = 2;
	private static final String TAG_LOCAL = "local";
	private static final String TAG_ONLINE = "online";
	private static final String TAG_SEARCH = "search";

	Fragment mLocalF, mOnlineF, mSearchF;

	/**
	 * -1 until a tab is set, so the first setTab call always marks a button.
	 */
	int currentTab = -1;

	View tab1, tab2, tab3, search_btn;
	View[] tabs;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        
		setContentView(R.layout.activity_gallery_tab);
		Global.init(this);
		
		// The app needs its external "avatar" folder; if it can't be created, a toast is shown and
		// the screen closes.
		File dir = getExternalFilesDir("avatar");
		if(dir != null){
			dir.mkdirs();
		}
		if (dir == null || !dir.exists()) {
			Toast.makeText(this, R.string.gallery_no_sdcard, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		tab1 = findViewById(R.id.gallery_tab_left);
		tab1.setOnClickListener(this);
		tab2 = findViewById(R.id.gallery_tab_center);
		tab2.setOnClickListener(this);
		tab3 = findViewById(R.id.gallery_tab_right);
		tab3.setOnClickListener(this);
		tabs = new View[]{tab1,tab2,tab3};
		
		mType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_IMPORT);
		if(Intent.ACTION_GET_CONTENT.equalsIgnoreCase(getIntent().getAction())
				||Intent.ACTION_PICK.equalsIgnoreCase(getIntent().getAction())){
			MobclickAgent.onEvent(this, "PickOutside");
			mType = TYPE_GET_CONTENT;
		}
		bundle.putInt(EXTRA_TYPE, mType);
		
		boolean re = getRefresh();
		addFragements(re);
	}
	
	void addFragements(boolean re){
		FragmentManager fm = getSupportFragmentManager();
		// A recreated screen gets its fragments back from the manager: they are kept, not added
		// again, and the online tab shows as on a first start.
		if(fm.findFragmentByTag(TAG_ONLINE) != null){
			mLocalF = fm.findFragmentByTag(TAG_LOCAL);
			mOnlineF = fm.findFragmentByTag(TAG_ONLINE);
			mSearchF = fm.findFragmentByTag(TAG_SEARCH);
			selectTab(2);
			return;
		}
		// On a first start all three fragments are added and only the online one stays visible;
		// setTab(2) just marks the button, since this transaction already hides the others.
		FragmentTransaction ft = fm.beginTransaction();
		mLocalF = Fragment.instantiate(this, LocalGalleryFragment.class.getName(), bundle);
		mOnlineF = Fragment.instantiate(this, OnlineListGalleryFragment.class.getName(), bundle);
		mSearchF = Fragment.instantiate(this, SearchAvatarFragment.class.getName(), bundle);

		ft.add(R.id.content, mLocalF, TAG_LOCAL);
		ft.add(R.id.content, mOnlineF, TAG_ONLINE);
		ft.add(R.id.content, mSearchF, TAG_SEARCH);
		// The refresh flag only logs an analytics event here.
		if(re){
			MobclickAgent.onEvent(this, "ClickNewOnlineThemeNotification");
		}
		ft.hide(mSearchF);
		ft.hide(mLocalF);
		setTab(2);
		
		// commitAllowingStateLoss commits even if state was already saved, at the risk of the
		// change being lost on restore.
		ft.commitAllowingStateLoss();
	}
	
	void clearTabPressed(){
		for(View v : tabs){
			v.setSelected(false);
		}
	}
	
	/**
	 * Index must be 1 to 3, since it addresses tabs[index-1].
	 */
	void setTab(int index){
		if(currentTab == index)return;
		currentTab = index;
		clearTabPressed();
		tabs[currentTab-1].setSelected(true);
	}
	
	/**
	 * Shows the chosen fragment and hides the other two; the null checks cover fragments not yet
	 * added.
	 */
	void selectTab(int index) {
		setTab(index);
		
		FragmentManager fm = getSupportFragmentManager();
		Fragment onf = fm.findFragmentByTag(TAG_ONLINE);
		Fragment sef = fm.findFragmentByTag(TAG_SEARCH);
		Fragment lof = fm.findFragmentByTag(TAG_LOCAL);
		FragmentTransaction ft = fm.beginTransaction();
		switch(index){
		case 1:
			if(onf != null)ft.hide(onf);
			if(lof != null)ft.hide(lof);
			if(sef != null)ft.show(sef);
			break;
		case 2:
			if(sef != null)ft.hide(sef);
			if(lof != null)ft.hide(lof);
			if(onf != null)ft.show(onf);
			break;
		case 3:
			if(sef != null)ft.hide(sef);
			if(lof != null)ft.show(lof);
			if(onf != null)ft.hide(onf);
			break;
		}
		ft.commitAllowingStateLoss();
	}

	private boolean getRefresh(){
		return Global.getRefreshOnline(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// When the online refresh flag is set, resuming jumps to the online tab.
		if(Global.getRefreshOnline(this)){
			selectTab(2);
		}
        MobclickAgent.onResume(this);  
	}
	
    public void onPause() {  
        super.onPause();  
        MobclickAgent.onPause(this);  
    }  
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.gallery_tab_left:
			selectTab(1);
			break;
		case R.id.gallery_tab_center:
			selectTab(2);
			break;
		case R.id.gallery_tab_right:
			selectTab(3);
			break;
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != RESULT_OK)return;
		if(data == null)return;
		int tid = data.getIntExtra(EXTRA_ID, 0);
		// A positive theme id opens the preview, passing on the open type so the preview can go
		// straight to import or app icon.
		if(tid > 0){
			int open_type = data.getIntExtra(OPEN_TYPE, 0);
			Intent intent = new Intent(this,GalleryPreviewActivity.class);
			intent.putExtra(EXTRA_TYPE, mType);
			intent.putExtra(OPEN_TYPE, open_type);
			intent.putExtra(EXTRA_ID, tid);
			startActivityForResult(intent, REQUEST_PREVIEW);
		}else{
			// When hosted in a parent activity nothing is returned; standalone, the data is passed
			// back and the screen closes.
			if(getParent() != null)return;
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
}
