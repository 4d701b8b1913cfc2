/*
 * Root screen that hosts five child activities in a TabHost and drives it from its own five
 * buttons instead of the built-in indicators. On start it either sends first runs to GuideActivity
 * after the splash delay, or hides the splash and builds the tabs. A button click goes through
 * switchTab to the TabHost, whose change callback sets the selected state and puts back each tab's
 * plain icon. Local push broadcasts swap a badged icon onto tabs 0, 1 and 3 until that tab is
 * shown. Intent extras, read at start and on every new intent, can pick a tab or open a contact.
 */
package com.quatetra.avatar;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.quatetra.avatar.feed.FeedShowActivity;
import com.quatetra.avatar.receiver.AlarmReceiver;
import com.quatetra.avatar.ui.design.DesignGuideActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.PhoneConstant;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends TabActivity implements View.OnClickListener,
    TabHost.OnTabChangeListener {
  private static final String TAG = MainActivity.class.getName();
  public static final String EXTRA_TAB = "tab";
  TabHost mTabHost;
  /**
   * -1 means no tab is selected yet, so the first switchTab call always acts and has no old button
   * to deselect.
   */
  int currentTab = -1;
  /**
   * Index i holds the button for TabHost tab i, so "tab1" to "tab5" map to indices 0 to 4.
   */
  View[] tabs = new View[5];
  View splash = null;
  /**
   * Saved compound drawables in left, top, right, bottom order; element 1, the top icon, is the
   * plain icon that onTabChanged restores over a badge.
   */
  Drawable[] tab3Drawabels = null;
  Drawable[] tab1Drawabels = null;
  Drawable[] tab0Drawabels = null;
  /**
   * Set when the tab 3 badge appears; the next switchTab(3) turns it into a feed refresh request
   * and clears it.
   */
  boolean refresh_show = false;
  BroadcastReceiver receiver = null;
 static final int SPLASH_DELAY = 2000;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    MobclickAgent.onError(this);
    Global.init(this);
    Global.gRenren.initFromLauncher(this);
    splash = findViewById(R.id.splashh);
    // A first run marks the phone as not valid, sets skipSplash and leaves before any tab is
    // built, so the guide opens once the splash delay ends.
    if (Global.needShowGuide(this)) {
      Global.setPhoneValid(this, PhoneConstant.UNVALID);
      Global.skipSplash = true;
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          startActivity(new Intent(MainActivity.this, GuideActivity.class));
          finish();
        }
      }, SPLASH_DELAY);
      return;
    }
    // skipSplash is a one-shot flag; it is cleared here so only this one launch skips the splash.
    if (Global.skipSplash) {
      Global.skipSplash = false;
      splash.setVisibility(View.GONE);
    } else {
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          splash.setVisibility(View.GONE);
        }
      }, SPLASH_DELAY);
    }
    checkNet();
    start_alarm();
    // The "1=0" selection matches no row; the cursor is closed at once.
    Cursor c = getContentResolver().query(DBContentProvider.MATCH_CONTENT_URI, null,
        "1=0", null, null);
    if (c != null) c.close();
    Global.disableCheck();
    MobclickAgent.setAutoLocation(false);
    MobclickAgent.updateOnlineConfig(this);
    FeedbackAgent agent = new FeedbackAgent(this);
    agent.sync();
    UmengUpdateAgent.update(this);
    mTabHost = getTabHost();
    mTabHost.setup();
    TabHost.TabSpec spec = mTabHost.newTabSpec("tab1")
        .setContent(new Intent(this, ContactsListActivity.class))
        .setIndicator("tab1");
    mTabHost.addTab(spec);
    spec = mTabHost.newTabSpec("tab2")
        .setContent(new Intent(this, GalleryTabActivity.class))
        .setIndicator("tab2");
    mTabHost.addTab(spec);
    spec = mTabHost
        .newTabSpec("tab3")
        .setContent(new Intent(this, DesignGuideActivity.class))
        .setIndicator("tab3");
    mTabHost.addTab(spec);
    spec = mTabHost.newTabSpec("tab4")
        .setContent(new Intent(this, FeedShowActivity.class))
        .setIndicator("tab4");
    mTabHost.addTab(spec);
    spec = mTabHost.newTabSpec("tab5")
        .setContent(new Intent(this, SettingActivity.class))
        .setIndicator("tab5");
    mTabHost.addTab(spec);
    mTabHost.setOnTabChangedListener(this);
    tabs[0] = findViewById(R.id.tab1);
    tabs[1] = findViewById(R.id.tab2);
    tabs[2] = findViewById(R.id.tab3);
    tabs[3] = findViewById(R.id.tab4);
    tabs[4] = findViewById(R.id.tab5);
    // Must run after tabs is filled, because switchTab selects tabs[0].
    switchTab(0);
    for (int i = 0; i < tabs.length; i++) {
      tabs[i].setOnClickListener(this);
    }
    tab3Drawabels = ((Button) tabs[3]).getCompoundDrawables();
    tab1Drawabels = ((Button) tabs[1]).getCompoundDrawables();
    tab0Drawabels = ((Button) tabs[0]).getCompoundDrawables();
    receiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        String act = intent.getAction();
        if ("push.new_message".equals(act)) {
          Button btn = (Button) tabs[3];
          Drawable red = getResources().getDrawable(
              R.drawable.feed_show_tab_normal_with_red);
          // setCompoundDrawables draws a drawable at its own bounds, so the badge copies the
          // bounds of the saved top icon to be drawn at the same size.
          red.setBounds(tab3Drawabels[1].getBounds());
          refresh_show = true;
          btn.setCompoundDrawables(null, red, null, null);
        } else if ("push.new_themem_avatar".equals(act)) {
          Button btn = (Button) tabs[1];
          Drawable red = getResources().getDrawable(
              R.drawable.tab3_normal_with_red);
          red.setBounds(tab1Drawabels[1].getBounds());
          btn.setCompoundDrawables(null, red, null, null);
        } else if ("push.new_change_avatar".equals(act)) {
          Button btn = (Button) tabs[0];
          Drawable red = getResources().getDrawable(
              R.drawable.tab1_normal_with_red);
          red.setBounds(tab0Drawabels[1].getBounds());
          btn.setCompoundDrawables(null, red, null, null);
        }
      }
    };
    // A first launch opens HomeActivity, copies the original photos on a background thread and
    // finishes, so push work and the badge receiver are only set up on later launches.
    boolean checkFL = Global.checkFirstLaunch(this);
    Log.e(TAG, "onCreate checkFL:" + checkFL);
    if (checkFL) {
      startActivity(new Intent(this, HomeActivity.class));
      Thread t = new Thread() {

        @Override
        public void run() {
          Utils.storeAllOrigPhotos(getApplicationContext());
        }
      };
      t.start();
      finish();
    } else {
      // Passes the launching intent through the same routing that later intents get.
      onNewIntent(getIntent());
      PushManager.startWork(this, 0, "YOUR_BAIDU_PUSH_API_KEY");
      LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("push.new_message");
      intentFilter.addAction("push.new_themem_avatar");
      intentFilter.addAction("push.new_change_avatar");
      lbm.registerReceiver(receiver, intentFilter);
    }
  }

  /**
   * Shows a short toast when there is no active network or it is not available, and returns
   * whether a network can be used.
   */
  private boolean checkNet() {
    boolean available = false;
    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkinfo = manager.getActiveNetworkInfo();
    if (networkinfo == null || !networkinfo.isAvailable()) {
      Toast.makeText(this, "没有可以使用的网络", Toast.LENGTH_SHORT).show();
    } else {
      available = true;
    }
    return available;
  }

  private void start_alarm() {
    Intent intent = new Intent(this, AlarmReceiver.class);
    // Request code 0 and an identical intent give the same PendingIntent on each launch, so
    // AlarmManager replaces the earlier alarm rather than adding a second one.
    PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // Wakes the device to broadcast to AlarmReceiver every two hours, with the first broadcast two
    // hours from now.
    alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR * 2,
        AlarmManager.INTERVAL_HOUR * 2,
        sender);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Defaults when extras are missing: tab -1 changes no tab and contact_id -2 opens no contact.
    int tab = -1;
    long contact_id = -2;
    int from = 0;
    if (intent != null) {
      tab = intent.getIntExtra(EXTRA_TAB, -1);
      contact_id = intent.getLongExtra("contact_id", -2);
      from = intent.getIntExtra("from", 0);
    }
    if (tab > -1) {
      switchTab(tab);
    }
    // Routing has a fixed priority: the phone check comes first, then a contact, then the online
    // refresh. For example, tab=2 with contact_id=5 switches to tab 2, then to tab 0, and opens
    // contact 5.
    if (Global.getPhoneValidState(this)) {
      Intent intent2 = new Intent(MainActivity.this, PhoneSetCheckActivity.class);
      startActivity(intent2);
    } else if (contact_id > -2) {
      // from == 1 logs the opening as a notification click before the contact opens.
      if (from == 1) {
        MobclickAgent.onEvent(this, "ClickSupNotification");
      }
      switchTab(0);
      Intent new_intent = new Intent(this, ViewContactActivity.class);
      new_intent.putExtra("contact_id", contact_id);
      startActivity(new_intent);
    } else {
      boolean refresh_online = Global.getRefreshOnline(this);
      if (refresh_online) {
        switchTab(1);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // The badge receiver goes with the screen that registered it.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    // super.onResume sits in finally, so it runs even when the body throws.
    try {
      if (Global.afterImport) {
        switchTab(0);
        Global.afterImport = false;
      }
      // The flag is cleared only from the OK button, so the dialog comes back on each resume until
      // the user confirms it.
      if (DBContentProvider.prompt_upgrade1) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("提示");
        ab.setMessage("系统升级，微博及人人图片不能加载，请重新刷新列表");
        ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            DBContentProvider.prompt_upgrade1 = false;
            startActivity(new Intent(MainActivity.this, SettingActivity.class));
          }
        });
        ab.show();
      }
    } catch (Exception e) {
    } finally {
      super.onResume();
    }
  }

  /**
   * Does nothing when index is already current, except for 3, which always acts so that a pending
   * feed refresh can be passed on.
   */
  void switchTab(int index) {
    if (index != currentTab || index == 3) {
      if (currentTab >= 0)
        tabs[currentTab].setSelected(false);
      currentTab = index;
      if (currentTab >= 0)
        tabs[currentTab].setSelected(true);
      if (index != 3) {
        mTabHost.setCurrentTab(currentTab);
      } else {
        // Tab 3 may already be current, so passing through tab 4 first makes the setCurrentTab(3)
        // below a real change. Tab 4's button is then deselected because it was only a stop on the
        // way.
        mTabHost.setCurrentTab(4);
        tabs[4].setSelected(false);
        if (refresh_show) {
          Global.feedShowNeedRefreshList = true;
          refresh_show = false;
        }
        mTabHost.setCurrentTab(3);
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Maps button ids tab1 to tab5 to indices 0 to 4 and logs an analytics event for each.
    switch (v.getId()) {
      case R.id.tab1:
        MobclickAgent.onEvent(this, "EnterContactsList");
        switchTab(0);
        break;
      case R.id.tab2:
        MobclickAgent.onEvent(this, "EnterGalleryTab");
        switchTab(1);
        break;
      case R.id.tab3:
        MobclickAgent.onEvent(this, "EnterDesign");
        switchTab(2);
        break;
      case R.id.tab4:
        MobclickAgent.onEvent(this, "EnterWebShow");
        switchTab(3);
        break;
      case R.id.tab5:
        MobclickAgent.onEvent(this, "EnterSetting");
        switchTab(4);
        break;
    }
  }

  @Override
  public void onTabChanged(String tabId) {
    for (int i = 0; i < 4; i++) {
      tabs[i].setSelected(false);
    }
    if ("tab1".equals(tabId)) {
      Button btn = (Button) tabs[0];
      // Putting back the saved top icon clears any badge the receiver set on this tab.
      btn.setCompoundDrawables(null, tab0Drawabels[1], null, null);
      tabs[0].setSelected(true);
    } else if ("tab2".equals(tabId)) {
      Button btn = (Button) tabs[1];
      btn.setCompoundDrawables(null, tab1Drawabels[1], null, null);
      tabs[1].setSelected(true);
    } else if ("tab3".equals(tabId)) {
      tabs[2].setSelected(true);
    } else if ("tab4".equals(tabId)) {
      Button btn = (Button) tabs[3];
      btn.setCompoundDrawables(null, tab3Drawabels[1], null, null);
      tabs[3].setSelected(true);
    } else if ("tab5".equals(tabId)) {
      tabs[4].setSelected(true);
    }
  }
}
