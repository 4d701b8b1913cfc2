/*
 * Hosts three category tabs over a ViewPager and refreshes the local gallery table from a server
 * feed. Each tab's bundle carries a category id from 1 to 3 to an OnlineGalleryCategoryFragment
 * child. setTab keeps the tab highlight, the pager page and currentTab in step, whether the change
 * comes from a tab click or a swipe. On resume, an explicit refresh flag or a last update older
 * than a day starts LoadFromServerTask. That task parses the feed off the main thread, then on the
 * main thread inserts new themes and updates known ones in one transaction and notifies gallery
 * observers afterwards.
 */
package com.quatetra.avatar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.db.TDBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineGalleryFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = OnlineGalleryFragment.class.getName();
	private static final int TAB_AMOUNT = 3;
	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
	 */
	private static final long EXPIRED_TIME = 24 * 3600 * 1000L;

	View mProgressBar = null;
	View[] tabs = new View[TAB_AMOUNT];
	Bundle[] bundles = new Bundle[TAB_AMOUNT];
	ViewPager mViewPager;
	TabsAdapter mTabsAdapter;
	/**
	 * A value of -1 means no tab is chosen yet, so the first setTab call always takes effect.
	 */
	int currentTab = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_online_gallery, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mProgressBar = view.findViewById(R.id.progress_panel);
		
		tabs[0] = view.findViewById(R.id.tab1); 
		tabs[1] = view.findViewById(R.id.tab2); 
		tabs[2] = view.findViewById(R.id.tab3); 
		for (int i=0 ; i<TAB_AMOUNT ; i++) {
			tabs[i].setOnClickListener(this);
			bundles[i] = new Bundle();
			bundles[i].putInt(OnlineGalleryCategoryFragment.EXTRA_CATEGORY_ID, i+1);
		}
		
		mViewPager = (ViewPager)view.findViewById(R.id.pager);
		mTabsAdapter = new TabsAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mTabsAdapter);
		mViewPager.setOnPageChangeListener(mTabsAdapter);
		
		// Reset because a recreated view starts with no tab selected, while the fragment object
		// may still hold the index from an earlier view.
		currentTab = -1;
		setTab(0);
	}

	@Override
	public void onResume() {
		Intent intent = getActivity().getIntent();
		// The intent extra and the stored flag are both cleared before acting, so one refresh
		// request triggers at most one reload.
		intent.removeExtra(GalleryTabActivity.REFRESH_ONLINE);

		boolean refresh = Global.getRefreshOnline(getActivity());
		Global.setRefreshOnline(getActivity(), false);
		
		// For example, a last update 25 hours ago gives 90,000,000 ms, which is above the limit,
		// so the feed is fetched and the pager jumps to the second tab.
		if (refresh || System.currentTimeMillis() - Global.getUpdateGalleryTime(getActivity()) > EXPIRED_TIME) {
			new LoadFromServerTask().execute();
			setTab(1);
		}
		
		super.onResume();
	}
	
	void setTab(int index) {
		// An index that is already current is skipped, so repeated clicks or page events for the
		// same tab do nothing.
		if (currentTab != index) {
			for (int i=0 ; i<TAB_AMOUNT ; i++)
				tabs[i].setSelected(index == i);
			
			mViewPager.setCurrentItem(index);
			currentTab = index;
		}
	}
	
	public class TabsAdapter extends FragmentPagerAdapter 
	implements ViewPager.OnPageChangeListener {
		
		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			setTab(position);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets the bundle at its position, so page 0 shows category 1 and page 2
			// shows category 3.
			return Fragment.instantiate(getActivity(), OnlineGalleryCategoryFragment.class.getName(), bundles[position]);
		}

		@Override
		public int getCount() {
			return TAB_AMOUNT;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab1:
			setTab(0);
			break;
		case R.id.tab2:
			setTab(1);
			break;
		case R.id.tab3:
			setTab(2);
			break;
		}
	}

	class LoadFromServerTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Set only when the whole feed has parsed; onPostExecute writes nothing unless it is true.
		 */
		boolean succ = false;
		List<ContentValues> cvList = new ArrayList<ContentValues>();
		/**
		 * Holds the known themes keyed by theme_id; a later item with the same id replaces the
		 * earlier one.
		 */
		Map<Integer, ContentValues> cvMap = new HashMap<Integer, ContentValues>();
		Set<Integer> tids = new HashSet<Integer>();

		/**
		 * Returns the _ID of the first row with the given theme_id, or -1 when no row matches or
		 * the query returns null.
		 */
		int getThemeIdFromDB(ContentResolver cr, int id) {
			int result = -1;
			Cursor c = cr.query(DBContentProvider.GALLERY_CONTENT_URI, 
					new String[] { BaseColumns._ID, "theme_id" }, "theme_id=" + id, null, null);
			if (c != null) {
				if (c.moveToFirst())
					result = c.getInt(0);
				c.close();
			}
			return result;
		}
		/**
		 * Fills tids with every theme_id already stored, and the loop below uses that set to
		 * choose between update and insert.
		 */
		void loadThemeIDS(ContentResolver cr) {
			Cursor c = cr.query(DBContentProvider.GALLERY_CONTENT_URI, 
					new String[] { "theme_id" }, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					int tid = c.getInt(0);
					tids.add(tid);
				}
				c.close();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Context context = Global.gContext;
			ContentResolver cr = context.getContentResolver();
			String channel = Utils.getChannel(context);
			String response = Utils.getUrl("https://api.example/v1/theme_avatar_info?imei="+ Global.IMEI +"&channel="+ channel);
			try {
				JSONObject json = new JSONObject(response);
				JSONArray content = json.getJSONArray("content");
				// Runs only after the response has parsed, so a bad response skips this database
				// read.
				loadThemeIDS(cr);

				ContentValues cv;
				for (int i=0 ; i<content.length() ; i++) {
					JSONObject item = content.getJSONObject(i);
					cv = new ContentValues();
					cv.put("theme_name", item.getString("theme_name"));
					cv.put("author", item.getString("author"));
					cv.put("thumbnail_img", item.getString("thumbnail_img"));
					cv.put("detail_img", item.getString("detail_img"));
					cv.put("package_file", item.getString("package_file"));
					cv.put("size", item.getString("size"));
					cv.put("cate1_id", item.getInt("1"));
					cv.put("cate2_id", item.getInt("2"));
					cv.put("cate3_id", item.getInt("3"));
					cv.put("cate4_id", item.getInt("4"));
					
					int theme_id = item.getInt("theme_id");
					// Updates leave theme_id and amount out of the values, so a stored theme keeps
					// both; only new themes get them, from theme_id and quantity.
					if (tids.contains(theme_id)) {
						cvMap.put(theme_id, cv);
					}
					else {
						cv.put("theme_id", theme_id);
						cv.put("amount", item.getString("quantity"));
						cvList.add(cv);
					}
				}
				//通知内容发生变化，这样对应的ContentObserver.onChange会被调用
				cr.notifyChange(DBContentProvider.GALLERY_CONTENT_URI, null);
				succ = true;
			} catch (Exception e) {
				Log.e("DownloadGallery", Log.getStackTraceString(e));
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (succ) {
				if (cvList.size() > 0 || cvMap.size() > 0) {
					try {
						TDBHelper dbHelper = new TDBHelper(getActivity(), DBContentProvider.DB_NAME, null, DBContentProvider.DB_VERSION);
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						
						// All inserts and updates commit together; if one throws,
						// setTransactionSuccessful is skipped and endTransaction rolls everything
						// back.
						db.beginTransaction();
						try {
							if (cvList.size() > 0) {
								for (ContentValues cv : cvList)
									db.insert("gallery", null, cv);
							}

							if (cvMap.size() > 0) {
								for (Map.Entry<Integer, ContentValues> entry : cvMap.entrySet()) {
									int theme_id = entry.getKey().intValue();
									ContentValues cv = entry.getValue();
									db.update("gallery", cv, "theme_id=" + theme_id, null);
								}
							}
							db.setTransactionSuccessful();
						}
						finally {
							db.endTransaction();
						}
						db.close();
						Context context = Global.gContext;
						ContentResolver cr = context.getContentResolver();
						//通知内容发生变化，这样对应的ContentObserver.onChange会被调用
						cr.notifyChange(DBContentProvider.GALLERY_CONTENT_URI, null);
						// The time is stamped only after a write, so an empty feed or a failed
						// write keeps the old time, and the next resume past the limit tries
						// again.
						Global.setUpGalleryTime(getActivity(), System.currentTimeMillis());
					} catch (Exception e) {
						Log.e(TAG, Log.getStackTraceString(e));
					}
				}
			}
			else {
				// getActivity() returns null once the fragment is detached, and the catch keeps
				// the toast from crashing in that case.
				try {
					Toast.makeText(getActivity(), "网络连接不可用，请稍后重试", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
			}
			// Runs on every outcome, hiding the panel that onPreExecute showed.
			mProgressBar.setVisibility(View.GONE);
		}

	}

}
