/*
 * Shows the app version and a back button, and turns a long press on the header into a hidden menu
 * of maintenance actions. onCreate wires the views, loads shared settings through Global and sets
 * up a Tencent instance from the token held in Global. A long press on the logo opens another
 * installed app by package name. Menu choices go through onContextItemSelected, which asks for a
 * fixed pass phrase before every item except the beta download. It then hands the item id to
 * onItemClick, where each id maps to one action on Global, RequestURLs, a browser intent or a
 * broadcast.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.avatar.receiver.AlarmReceiver;
import com.quatetra.avatar.utils.Global;
import com.quatetra.constant.PhoneConstant;
import com.quatetra.constant.RequestURLs;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends Activity implements View.OnClickListener{
	private static final String TAG = AboutActivity.class.getName();
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {    
        Contacts._ID,
        Contacts.DISPLAY_NAME,
        Contacts.LOOKUP_KEY,
        Contacts.PHOTO_ID,
    };

    /**
     * Menu item ids, shared by onCreateContextMenu and onItemClick; the two must agree on these
     * values, since onItemClick switches on them.
     */
    private final int MENU_TEST_NOTI = 0; 
    private final int MENU_URL_CHANNEL = 1;
    private final int MENU_CLEAR_PHONE = 2;
    private final int MENU_REFRESH_ONLINE = 3;
    private final int MENU_DOWN_BETA2 = 4;
    private final int MENU_CLEAN_IMPORT_SHARE = 6;
    private final int REQUEST_SET_AVATAR = 10;
    private final int PICK_REQUEST = 11;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
        // Global.init runs here before Global.getVersionName, and again after Global.disableCheck
        // below.
        Global.init(this);
        
        View btn = findViewById(R.id.back_btn);
        btn.setOnClickListener(this);
        
        TextView tv = (TextView)findViewById(R.id.about_app_version);
        String versionName = Global.getVersionName(this); 
        tv.setText(getString(R.string.about_version, versionName));

        Global.disableCheck();
        Global.init(this);
        // The Tencent instance starts with the open id and token currently in
        // Global.gTencentToken, which BaseLoginActivity fills in after a QQ login.
        mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", this);
        mTencent.setOpenId(Global.gTencentToken.openid);
        mTencent.setAccessToken(Global.gTencentToken.token.getToken(), Global.gTencentToken.expires_in);
		
        View logo = findViewById(R.id.about_logo);
        logo.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
			    String packageName = "com.quatetra.maimai";
		          PackageManager pm = getPackageManager();
		          Intent intent = pm.getLaunchIntentForPackage(packageName);
		          // the other app may not be installed
		          if (intent != null) {
		              startActivity(intent); 
		          }
				// Returning true consumes the long press whether or not an app was started.
				return true;
			}
        	
        });
        TextView tv2 = (TextView)findViewById(R.id.header_text);
        // Long-pressing the header text opens the menu built in onCreateContextMenu; it is the
        // only view registered for a context menu here.
        registerForContextMenu(tv2);
	}
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result that carries data is looked at; request code 1011 is the only
        // one read, and its extra_show_uid value is just logged.
        if(resultCode==RESULT_OK&&data!=null){
            Log.e(TAG,"data is ok");    
            if(requestCode == 1011){
                String show_uid= data.getStringExtra("extra_show_uid");
                Log.e(TAG,"show_uid:"+show_uid);
            }
        }
    } 
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
            // Labels embed values read from Global each time the menu opens, so they show the
            // stored id and phone-valid state.
            menu.add(0,MENU_TEST_NOTI,0,"测试通知    u_a_id:"+(Global.getTaotaoId(this)));
            menu.add(0,MENU_URL_CHANNEL,0,"URL通道设置 "+Global.getPhoneValid(this));
            menu.add(0,MENU_CLEAR_PHONE,0,"清空手机号");
            menu.add(0,MENU_DOWN_BETA2,0,"下载新beta2");
            menu.add(0,MENU_CLEAN_IMPORT_SHARE,0,"清空导入分享标识");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
            final int itemId = item.getItemId();
            // The dialog is asynchronous, so this method returns at once and onItemClick runs
            // later from the OK button, or never if Cancel is pressed.
            if(itemId !=MENU_DOWN_BETA2){
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                final EditText input = new EditText(this);
                alert.setView(input);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {   
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Editable value = input.getText(); 
                    String password = value.toString();
                    boolean pass = false;
                    // The typed text must match a fixed string exactly; any other input closes the
                    // dialog with no action and no message.
                    if(password.equals("tttttt")){
                        pass=true;
                    }
                    if(pass){
                        onItemClick(itemId);
                    }
                }   
                });
                alert.setNegativeButton("Cancel", null);
                alert.show();
            }else{
                onItemClick(itemId);
            }
           
            return super.onContextItemSelected(item);
    }

    @Override
	public void onBackPressed() {
		finish();
		// Called right after finish so the closing screen leaves with push_right_out instead of
		// the default transition.
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			onBackPressed();
			break;
		}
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
    private void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Runs the action for one menu id; an id with no case falls to default and does nothing.
     */
    public void onItemClick(int itemId){
        Intent intent = null;
        switch (itemId) {
        case MENU_REFRESH_ONLINE:
             intent = new Intent(this,GalleryTabActivity.class);
             intent.putExtra(GalleryTabActivity.REFRESH_ONLINE, true);
             startActivity(intent); 
             // Finishing after starting GalleryTabActivity with REFRESH_ONLINE set means back does
             // not return to this screen.
             this.finish();
            break;
        case MENU_CLEAR_PHONE:
            // The number is emptied and its flag set to PhoneConstant.UNVALID together, so the
            // stored number and its validity stay consistent.
            Global.setPhoneNum(this, "");
            Global.setPhoneValid(this, PhoneConstant.UNVALID);
            showToast("清空手机号");
            break;
        case MENU_CLEAN_IMPORT_SHARE:
            // Sets the need-import-share flag back to true for all three account types.
            Global.setNeedImportShare(this, BasePeople.TYPE_QQ, true);
            Global.setNeedImportShare(this, BasePeople.TYPE_RENREN, true);
            Global.setNeedImportShare(this, BasePeople.TYPE_WEIBO, true);
            break;

        case MENU_URL_CHANNEL:
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("现在的URL通道是："+RequestURLs.getURLChannel(this));
            alert.setPositiveButton("修改URL通道", new DialogInterface.OnClickListener() {   
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The channel is read again after switching, so the toast shows the value now
                    // in effect rather than the one in the dialog message.
                    RequestURLs.switchURLChannel(AboutActivity.this);
                    String msg = "设置后的URL通道是:"+RequestURLs.getURLChannel(AboutActivity.this);
                    Toast.makeText(AboutActivity.this, msg, Toast.LENGTH_SHORT).show();
                }   
                });
            alert.setNegativeButton("Cancel", null);
            alert.show();
            break;
        case MENU_DOWN_BETA2:
             intent = new Intent(Intent.ACTION_VIEW);
             intent.setData(Uri.parse("https://www.avatar-app.example/beta2.apk"));  
             startActivity(intent); 
            break;
        case MENU_TEST_NOTI:
            {
                showToast("测试通知测试通知");
                // Sets the login notification in Global, then broadcasts to AlarmReceiver with
                // ALARM_TEST set to true.
                Global.setOnLoginMoreNoti(this);
                intent = new Intent(this, AlarmReceiver.class);
                intent.putExtra(AlarmReceiver.ALARM_TEST, true);
                sendBroadcast(intent);
            }
            break;
        default:
            break;
        }
    }
	Tencent mTencent = null;
	int QR_WIDTH = 200;
	int QR_HEIGHT = 200;

    
}
