/*
 * Shows the user's installed non-system apps in a grid so that each can get a custom launcher
 * icon, in one of two modes chosen from the launching intent. Batch mode starts when the intent
 * carries a positive gallery id and amount. In that mode, tapping an entry toggles it between the
 * app's own icon and a random picture from that gallery, and OK adds a home-screen shortcut for
 * each toggled entry, then opens sharing. Otherwise a single tap picks one entry, and OK returns
 * its package name and label as the activity result. LoadTask fills the shared adapter in the
 * background, while the inner classes read the activity's batch, gallery_id, amount and selected
 * fields.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.avatar.share.ShareActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SelectAppIconActivity extends Activity implements View.OnClickListener {

	GridView mGrid = null;
	MyAdapter mAdapter = null;
	View mProgressBar = null;
	/**
	 * Adapter index of the single-mode pick, or -1. OK starts disabled outside batch mode and is
	 * enabled only by a tap that also sets this, so OK never reads -1.
	 */
	int selected = -1;
	View ok_btn = null;
	View btnShare = null;
	/**
	 * Both values come from the intent. Only when both are above zero does onCreate switch on
	 * batch mode.
	 */
	int gallery_id = -1;
	int amount = -1;
	boolean batch = false;
	private Random rand = new Random();
	public static final String EXTRA_GALLERY_ID = "gallery_id";
	public static final String EXTRA_GALLERY_AMOUNT = "gallery_amount";

	/**
	 * One grid entry. While empty it shows the app's own icon. Otherwise it shows a gallery
	 * picture, cached in lastBmp.
	 */
	class AppIcon {
		public String name = null;
		public int short_cut_id = -1;
		public int gid = -1;
		public boolean empty = true;
		public Drawable appIcon = null;
		public String packageName = null;
		public Bitmap lastBmp = null;
		private int imgId = 0;
		private int save_id = 0;
		
		AppIcon(Drawable appIcon, String appName, String packName, int gid) {
			this.appIcon = appIcon;
			this.name = appName;
			this.packageName = packName;
			this.gid = gid;
		}
		
		/**
		 * Clearing lastBmp here lets the next getImg draw a fresh random picture instead of the
		 * cached one.
		 */
		public void setEmpty(boolean empty) {
			this.empty = empty;
			if (empty)
				lastBmp = null;
		}
		
		public boolean isEmpty() {
			return empty;
		}
		
		/**
		 * Works out where a position's picture comes from. For gallery 1 the picture is a bundled
		 * resource, so pos 3 gives save_id 103. For other galleries imgId stays 0 and the id is
		 * gallery_id*10000+pos, so gallery 7, pos 12 gives 70012.
		 */
		private void setBmpID(int pos) {
			switch (gid) {
				// gallery 1 is bundled as drawable resources
				case 1: 
					imgId = 2130837504 + pos - 1;
					save_id = pos + 100;
				break;
				default:
				save_id = gallery_id * 10000 + pos;
			}
		}
		
		public Bitmap setImg(int pos) {
			setBmpID(pos);
			return getBmp(true);
		}
		
		public Bitmap getImg(boolean preview) {
			// Called only in batch mode, where onCreate ensures amount > 0, which nextInt
			// requires. Positions run 1..amount, each as likely: amount 5 gives 1 to 5.
			int pos = rand.nextInt(amount) + 1;
			setBmpID(pos);
			return getBmp(true);
		}
		
		/**
		 * Once set, lastBmp is returned unchanged, so a new position picked by getImg only takes
		 * effect after setEmpty(true) has cleared it. An empty entry shows the app's own icon,
		 * drawn into a bitmap when it is not one already (an adaptive or vector icon).
		 */
		private Bitmap getBmp(boolean preview) {
			Bitmap bmp;
			if (empty && appIcon instanceof BitmapDrawable) {
				bmp = ((BitmapDrawable) appIcon).getBitmap();
			} else if (empty) {
				bmp = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				appIcon.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
				appIcon.draw(new Canvas(bmp));
			} else if (lastBmp == null) {
				if (imgId > 0) {
					bmp = ((BitmapDrawable) getResources().getDrawable(imgId)).getBitmap();
				} else {
					bmp = Utils.getDownloadGallery(SelectAppIconActivity.this, save_id, preview);
				}
				// Caching matters because getView calls getImg each time a row is bound, and each
				// call rolls a new position. Without the cache, scrolling would keep changing a
				// chosen entry's picture.
				lastBmp = bmp;
			} else {
				bmp = lastBmp;
			}
			return bmp;
		}
	}

	/**
	 * Serves as both the grid's adapter and its click listener, so selection state and row drawing
	 * stay together.
	 */
	class MyAdapter extends ArrayAdapter<AppIcon> implements AdapterView.OnItemClickListener{

		Context mContext = null;
		LayoutInflater mInflater = null;
		
		public MyAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos,
				long id) {
			if (batch) {
				AppIcon ai = getItem(pos);
				ImageView iconView = (ImageView) v.findViewById(R.id.appicon);
				if (ai.isEmpty()) {
					// select
					ai.setEmpty(false);
					iconView.setImageBitmap(ai.getImg(true));
					// The selected background marks entries that OK will turn into shortcuts.
					v.setBackgroundResource(R.drawable.selappicon_selected);
				} else {
					ai.setEmpty(true);
					iconView.setImageDrawable(ai.appIcon);
					v.setBackgroundResource(R.drawable.sel_appicon_selector);
					Toast.makeText(SelectAppIconActivity.this, "暂不添加？再次点击可更换", Toast.LENGTH_SHORT).show();
				}
			} else {
				ok_btn.setEnabled(true);
				selected = pos;
				// Redraws every visible row so getView can move the highlight to the new selected
				// index.
				mGrid.invalidateViews();
			}
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				v = mInflater.inflate(R.layout.select_appicon_item, parent, false);
			}
			
			View bg = v.findViewById(R.id.bg);
			// The neutral background is set first because a recycled row may still carry another
			// entry's highlight.
			bg.setBackgroundResource(R.drawable.sel_appicon_selector);
			if (pos == selected)
				bg.setBackgroundResource(R.drawable.selappicon_pressed);
			
			AppIcon ai = getItem(pos);
			ImageView iconView = (ImageView) v.findViewById(R.id.appicon);

			if (batch) {
				// Empty entries get the app icon back as a bitmap from getBmp, so every row can be
				// bound the same way.
				iconView.setImageBitmap(ai.getImg(true));
				if (!ai.isEmpty())
					bg.setBackgroundResource(R.drawable.selappicon_selected);
			} else
				iconView.setImageDrawable(ai.appIcon);
			
			TextView tv = (TextView) v.findViewById(R.id.appname);
			tv.setText(ai.name);

			return v;
		}

	}

	/**
	 * doInBackground runs off the UI thread and only fills the two local lists. onPostExecute runs
	 * on the UI thread and is the only step that touches the adapter.
	 */
	class LoadTask extends AsyncTask<Void, Void, Void> {
		List<AppIcon> preferredIcons = new ArrayList<SelectAppIconActivity.AppIcon>();
		List<AppIcon> otherIcons = new ArrayList<SelectAppIconActivity.AppIcon>();

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressBar.setVisibility(View.INVISIBLE);
			// The first three preferred apps start non-empty. With five preferred apps, three
			// start with a gallery picture and two do not.
			int setCnt = 3;
			for (AppIcon ai : preferredIcons) {
				if (setCnt > 0) {
					ai.setEmpty(false);
					setCnt--;
				}
				mAdapter.add(ai);
			}

			if (batch) {
				// fill the grid up to 45 entries
				int reset = 45 - mAdapter.getCount();
				// Preferred apps are always added in full, and other apps only fill the remaining
				// room. With 10 preferred apps, at most 35 others are added. With 50, none are.
				for (AppIcon ai : otherIcons)
					if (reset > 0) {
						mAdapter.add(ai);
						reset--;
					} else
						break;
			} else {
				for (AppIcon ai : otherIcons)
					mAdapter.add(ai);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			PackageManager pm = getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);
			for(int i=0; i<packages.size(); i++) { 
				PackageInfo packageInfo = packages.get(i);
				// Apps flagged as system apps are left out of the grid.
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
					continue;
				String name = packageInfo.applicationInfo.loadLabel(pm).toString();
				Drawable appIcon = packageInfo.applicationInfo.loadIcon(pm);
				String packageName = packageInfo.packageName;
				AppIcon ai = new AppIcon(appIcon, name, packageName, gallery_id);
				// Apps whose package is in ShortCutActivity.pkgsSet are listed ahead of the rest.
				if (ShortCutActivity.pkgsSet.contains(packageName))
					preferredIcons.add(ai);
				else
					otherIcons.add(ai);
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_appicon);
		
		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		btnShare = findViewById(R.id.share_btn);
		btnShare.setOnClickListener(this);

		ok_btn = findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(this);
		ok_btn.setEnabled(false);

		mProgressBar = findViewById(R.id.prog_panel);
		mGrid = (GridView) findViewById(android.R.id.list);
		
		mAdapter = new MyAdapter(this, 0);
		
		gallery_id = getIntent().getIntExtra(EXTRA_GALLERY_ID, -1);
		amount = getIntent().getIntExtra(EXTRA_GALLERY_AMOUNT, -1);
		if (gallery_id > 0 && amount > 0) {
			batch = true;
			ok_btn.setEnabled(true);
			btnShare.setVisibility(View.VISIBLE);
		}
		
		// Sharing is offered only in batch mode, where a gallery id exists to pass on.
		if (!batch)
			btnShare.setVisibility(View.INVISIBLE);
		
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(mAdapter);
		mGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// Loading starts only after the adapter is attached, so rows appear as soon as
		// onPostExecute adds them.
		new LoadTask().execute();
	}
	
	/**
	 * Finishes with a slide-out animation. The back key and the back button both go through here.
	 */
	void back() {
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			// The key is sent to back() instead of the default handling, so the custom exit
			// animation is used.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			back();
			break;
		case R.id.share_btn:
			share();
			break;
		case R.id.ok_btn:
			if (batch) {
				MobclickAgent.onEvent(this, "AppiconSetOKBtn");
				int cnt = 0;
				int len = mAdapter.getCount();
				for (int i = 0; i < len; ++i) {
					AppIcon ai = mAdapter.getItem(i);
					if (!ai.empty) {
						// Non-empty entries usually return the picture cached when they were
						// shown. A preselected entry that was never scrolled into view picks its
						// picture at this point.
						doAddAppShortCut(ai.packageName, ai.name, ai.getImg(false));
						++cnt;
					}
				}
				// The activity finishes whether or not any shortcut was added. Sharing opens only
				// after at least one was added.
				if (cnt > 0) {
					Toast.makeText(this, "已添加"+cnt+"个桌面图标",
							Toast.LENGTH_SHORT).show();
					share();
				} else {
					Toast.makeText(this, "你还没添加个性图标哦～",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Intent intent = new Intent();
				AppIcon ai = mAdapter.getItem(selected);
				// The package name is sent when one is present, and otherwise the entry's
				// short_cut_id.
				if (!TextUtils.isEmpty(ai.packageName)) {
					intent.putExtra(ShortCutActivity.SHORT_CUT_PACKAGENAME, ai.packageName);
				} else {
					intent.putExtra(ShortCutActivity.SHORT_CUT_ID, ai.short_cut_id);
				}
				intent.putExtra(ShortCutActivity.SHORT_CUT_NAME, ai.name);
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
			break;
		default:
			break;
		}
	}
	
	private void share() {
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra(ShareActivity.EXTRA_GALLERY_ID, gallery_id);
		// No single picture applies here, so -1 is passed as the item id together with the
		// app-icon share type.
		intent.putExtra(ShareActivity.EXTRA_ID, -1);
		intent.putExtra(ShareActivity.EXTRA_TYPE, ShareActivity.TYPE_APPICON);
		startActivity(intent);
	}

	private void doAddAppShortCut(String pName, String name, Bitmap bmp) {
        // The picture is scaled to the launcher icon size before Utils builds the intent that is
        // broadcast to add the shortcut.
        Bitmap iconBmp = Utils.resizeImage(bmp, Global.LAUNCHER_ICON_SIZE, Global.LAUNCHER_ICON_SIZE);
        sendBroadcast(Utils.addAppShortCut(pName, name, iconBmp));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics resume here pairs with the pause in onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
