/*
 * Hosts three fragments (my avatars, theme library, about) in one container, switched by three
 * bottom tab buttons numbered 1 to 3. All three fragments are added at start-up and then only
 * shown or hidden, so each keeps its state across tab changes. The activity closes at once if the
 * external avatar directory cannot be created. An OK result from a child activity is passed back
 * to the caller.
 */
package com.quatetra.avatar.pick;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.quatetra.avatar.OnlineListGalleryFragment;
import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;

import java.io.File;

public class PickGalleryTabActivity extends TabActivityBase implements View.OnClickListener {
	
	public static final String ACTION = "com.quatetra.avatar.action.PICK";
	
	private static final String TAG = PickGalleryTabActivity.class.getName();
	
	private static final String EXTRA_TYPE = "type";
	/**
	 * mType is always set to this value here, whatever the intent action is. It goes to every
	 * fragment in the shared bundle under EXTRA_TYPE.
	 */
	private static final int TYPE_GET_CONTENT = 2;
	private static final String TAG_MY_AVATAR = "my";
	private static final String TAG_THEME_AVATAR = "theme";
	private static final String TAG_ABOUT_ME = "about";
	
	Button tabL, tabC, tabR; // 底部tab
	int currentTab = -1;
	Button[] tabs;
	Bundle bundle;
	Fragment mThemeF, mMyF, mAboutF;
	
	public PickGalleryTabActivity() {
		bundle = new Bundle();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Puts a fixed key and value into the saved state before the superclass adds its own
		// entries.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_gallery_tab);
		Global.init(this);
		// getExternalFilesDir returns null when external storage is unavailable. In that case, or
		// if mkdirs did not create the directory, the user is told and no tabs or fragments are
		// set up.
		File sdcard = getExternalFilesDir("avatar");
		if ( sdcard != null ) {
			sdcard.mkdirs();
		}
		
		if ( sdcard == null || !sdcard.exists() ) {
			Toast.makeText(this, R.string.gallery_no_sdcard, Toast.LENGTH_LONG).show();
			finish();
		} else {
			tabL = (Button) findViewById(R.id.gallery_tab_left);
			tabL.setOnClickListener(this);
			tabL.setText("我的头像");
			tabC = (Button) findViewById(R.id.gallery_tab_center);
			tabC.setOnClickListener(this);
			tabC.setText("主题库");
			tabR = (Button) findViewById(R.id.gallery_tab_right);
			tabR.setText("关于我们");
			tabR.setOnClickListener(this);
			tabs = new Button[]{tabL, tabC, tabR};
			String action = getIntent().getAction();
			Log.e(TAG, "act:" + action);
			mType = TYPE_GET_CONTENT;
			bundle.putInt(EXTRA_TYPE, mType);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			// All three fragments get the same bundle and are tagged so that selectTab can find
			// them again by tag. Only the theme fragment stays visible, which matches setTab(2)
			// marking the centre button.
			mThemeF = Fragment.instantiate(this, OnlineListGalleryFragment.class.getName(), bundle);
			mAboutF = Fragment.instantiate(this, AboutUsFragment.class.getName(), bundle);
			mMyF = Fragment.instantiate(this, MyAvatarFragment.class.getName(), bundle);
			ft.add(R.id.content, mThemeF, TAG_THEME_AVATAR);
			ft.add(R.id.content, mAboutF, TAG_ABOUT_ME);
			ft.add(R.id.content, mMyF, TAG_MY_AVATAR);
			ft.hide(mMyF);
			ft.hide(mAboutF);
			ft.commitAllowingStateLoss();
			setTab(2);
		}
	}
	
	void clearTabPressed() {
		 for ( View v : tabs ) {
			 v.setSelected(false);
		 }
	}
	
	/**
	 * Index is 1-based: 1 maps to tabs[0], and a value outside 1 to 3 would throw. Repeating the
	 * current index does nothing. The method changes only the selected state of the buttons, not
	 * which fragment is visible.
	 */
	void setTab(int index) {
		if ( currentTab != index ) {
			currentTab = index;
			clearTabPressed();
			tabs[currentTab-1].setSelected(true);
		}
	}
	
	// 底部tab切换
	void selectTab(int index) {
		// The tag lookups can return null, for example when onCreate finished early. Each show or
		// hide is guarded, and the transaction is committed even when the tab did not change.
		setTab(index);
		FragmentManager fm = getSupportFragmentManager();
		Fragment myf = fm.findFragmentByTag(TAG_MY_AVATAR);
		Fragment themef = fm.findFragmentByTag(TAG_THEME_AVATAR);
		Fragment aboutf = fm.findFragmentByTag(TAG_ABOUT_ME);
		FragmentTransaction ft = fm.beginTransaction();
		switch ( index ) {
		case 1:
			if ( myf != null ) {
				ft.show(myf);
			}
			if ( themef != null ) {
				ft.hide(themef);
			}
			if ( aboutf != null ) {
				ft.hide(aboutf);
			}
			break;
		case 2:
			if ( myf != null ) {
				ft.hide(myf);
			}
			if ( themef != null ) {
				ft.show(themef);
			}
			if ( aboutf != null ) {
				ft.hide(aboutf);
			}
			break;
		case 3:
			if ( myf != null ) {
				ft.hide(myf);
			}
			if ( themef != null ) {
				ft.hide(themef);
			}
			if ( aboutf != null ) {
				ft.show(aboutf);
			}
			break;
		default:
			break;
		
		}
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.gallery_tab_left:
			selectTab(1);
			break;
		case R.id.gallery_tab_center:
			selectTab(2);
			break;
		case R.id.gallery_tab_right:
			selectTab(3);
			break;
		default:
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards only an OK result that carries data, and only when this activity has no parent.
		// It then returns that data as its own result and closes.
		if ( resultCode == RESULT_OK ) {
			Log.e(TAG, "Pick onActivityResult");
			if ( data != null && getParent() == null ) {
				 Log.e(TAG, "Pick onActivityResult no Parent");
				 setResult(RESULT_OK, data);
				 finish();
			}
		}
	}

}
