/*
 * Shows online avatar themes grouped by category in a list, each row showing up to six theme
 * thumbnails, and refreshes the local theme tables from a server feed. Display always comes from
 * the local database: loadData reads theme_cate, theme and theme_cate_rel through the content
 * resolver and refills the adapter. LoadFromServerTask fetches and parses the feed off the main
 * thread, merges it with local download, new and unlock state, then writes everything in one
 * transaction and notifies THEME_CONTENT_URI. ThemeChangeObserver hears that notification and
 * calls loadData, so a server refresh reaches the screen only through that notification. Taps on a
 * row header open that category, and taps on a thumbnail open the unlock, local preview or online
 * preview screen.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatetra.avatar.pick.TabActivityBase;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.GallerySummaryImageView;
import com.quatetra.constant.UnlockType;
import com.quatetra.db.TDBHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineListGalleryFragment extends Fragment {

    private static final String TAG = OnlineListGalleryFragment.class
            .getSimpleName();
    /**
     * Taken in onPreExecute and released in onPostExecute, and held by loadData for each rebuild;
     * being reentrant, it lets a thread that already holds it take it again.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Progress panel shown while LoadFromServerTask runs; it is set in onViewCreated, so the task
     * must not start before the view exists.
     */
    View mProgressBar = null;
    ListView mList;
    MyAdapter mAdapter;
    ImageLoader imgLoader = null;
    /**
     * Created with the fragment; registered in onViewCreated and unregistered in onDestroyView, so
     * one instance serves each view.
     */
    private final ThemeChangeObserver mObserver = new ThemeChangeObserver();

    /**
     * 72 hours divided by four: 259,200,000 / 4 = 64,800,000 ms, that is 18 hours. The product
     * fits in an int, so nothing overflows before the division.
     */
    private static final long EXPIRED_TIME = 72 * 60 * 60 * 1000 / 4;

    @Override
    public void onResume() {
        // The refresh flag is read and then cleared at once, so a set flag triggers a load on this
        // resume only.
        boolean refresh = Global.getRefreshOnline(getActivity());
        Log.e(TAG, "getRefreshOnline : " + refresh);
        Global.setRefreshOnline(getActivity(), false);
        // Reloads when forced or when the last recorded write is older than EXPIRED_TIME; that
        // time only advances after a committed, non-empty write, so a failed or empty fetch is
        // retried on each later resume.
        if (refresh
                || System.currentTimeMillis()
                        - Global.getUpdateGalleryTime(getActivity()) > EXPIRED_TIME) {
            Log.e(TAG, "getRefreshOnline : " + refresh);
            new LoadFromServerTask().execute();
        }

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_online_list_gallery,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = (ListView) view.findViewById(android.R.id.list);
        mProgressBar = view.findViewById(R.id.progress_panel);
        imgLoader = ImageLoader.getInstance();

        // The adapter must exist before loadData, which clears and refills it.
        mAdapter = new MyAdapter(getActivity());
        mList.setAdapter(mAdapter);
        mList.setDivider(null);
        mList.setVerticalScrollBarEnabled(false);
        ContentResolver cr = getActivity().getContentResolver();
        // Registered for the exact theme URI, without descendants; the server task notifies this
        // URI after its write, which drives the list rebuild.
        cr.registerContentObserver(DBContentProvider.THEME_CONTENT_URI, false,
                mObserver);
        // Shows what is already stored before any server load finishes.
        loadData();
    }

    @Override
    public void onDestroyView() {
        // The view that the observer refills is gone with it.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        super.onDestroyView();
    }

    /**
     * Fetches the theme feed in doInBackground and writes it in onPostExecute on the main thread.
     * The fields below carry the parsed rows, and the local state they are merged with, from one
     * phase to the next; as an AsyncTask, each instance executes once.
     */
    class LoadFromServerTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set only after all three JSON arrays parse; onPostExecute writes nothing unless it is
         * true, so a partly parsed feed never reaches the database.
         */
        boolean succ = false;
        /**
         * Rows for themes not yet in the local theme table, to be inserted.
         */
        List<ContentValues> cvList = new ArrayList<ContentValues>();
        List<ContentValues> cateList = new ArrayList<ContentValues>();
        List<ContentValues> catersList = new ArrayList<ContentValues>();
        /**
         * Rows for themes already stored, keyed by theme_id, to be updated; they carry no
         * theme_id, download_id, amount or is_new, so those stored columns keep their local
         * values.
         */
        SparseArray<ContentValues> cvMap = new SparseArray<ContentValues>();
        /**
         * Every theme_id now in the theme table; it decides insert versus update for each server
         * theme.
         */
        Set<Integer> tids = new HashSet<Integer>();
        /**
         * theme_id to download_id for themes that have been downloaded.
         */
        SparseIntArray downed = new SparseIntArray();
        /**
         * Holds themes whose stored is_new is 0.
         */
        SparseIntArray newed = new SparseIntArray();
        /**
         * Themes unlocked manually on this device, whose lock the server value must not restore.
         */
        SparseIntArray unlocked = new SparseIntArray();

        /**
         * Collects all stored theme ids into tids; a null cursor leaves it empty, which turns
         * every server theme into an insert.
         */
        void loadThemeIDS(ContentResolver cr) {
            Cursor c = cr.query(DBContentProvider.THEME_CONTENT_URI,
                    new String[] { "theme_id" }, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    int tid = c.getInt(0);
                    tids.add(tid);
                }
                c.close();
            }
        }

        /**
         * Fills downed, newed and unlocked from the local tables. Gallery rows are read first and
         * theme rows second, so where both hold a download id for one theme the theme table's
         * value wins. Any failure is logged and leaves the maps as far as they were filled.
         */
        void loadDownloaded(ContentResolver cr) {
            try {
                Cursor c = cr.query(DBContentProvider.GALLERY_CONTENT_URI,
                        new String[] { "theme_id", "download_id" },
                        "download_id>0", null, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        int tid = c.getInt(0);
                        int did = c.getInt(1);
                        downed.put(tid, did);
                    }
                    c.close();
                }

                c = cr.query(DBContentProvider.THEME_CONTENT_URI, new String[] {
                        "theme_id", "download_id", "is_new", "lock_type" },
                        null, null, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        int tid = c.getInt(0);
                        int did = c.getInt(1);
                        int nid = c.getInt(2);
                        int unlockid = c.getInt(3);
                        // Only positive download ids, is_new equal to 0 and the manual unlock type
                        // are recorded; other values are skipped.
                        if (did > 0) {
                            downed.put(tid, did);
                        }
                        if (nid == 0) {
                            newed.put(tid, nid);
                        }
                        if (unlockid == UnlockType.UNLOCK_MANUAL) {
                            unlocked.put(tid, unlockid);
                        }
                    }
                    c.close();
                }
            } catch (Exception e) {
                Log.e("loadDownloaded", Log.getStackTraceString(e));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = Global.gContext;
            final ContentResolver cr = context.getContentResolver();
            String channel = Utils.getChannel(context);
            StringBuilder sbURL = new StringBuilder(
                    "http://open.vendor.example/taotao/v2/theme_avatar_info?");

            sbURL.append("imei=");
            sbURL.append(Global.IMEI);
            sbURL.append("&channel=");
            sbURL.append(channel);
            sbURL.append("&list_type=unpaid");
            sbURL.append("&platform=android");

            String response = Utils.getUrl(sbURL.toString());
            try {
                JSONObject root = new JSONObject(response);
                JSONArray theme = root.getJSONArray("theme_avatar");
                // Local state must be loaded before the loop, which consults tids, downed, newed
                // and unlocked for every item.
                loadThemeIDS(cr);
                loadDownloaded(cr);
                for (int i = 0; i < theme.length(); i++) {
                    JSONObject item = theme.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("theme_name",
                            item.getString("theme_name"));
                    values.put("author",
                            item.getString("author"));
                    values.put("thumbnail_img",
                            item.getString("thumbnail_img"));
                    values.put("detail_img",
                            item.getString("detail_img"));
                    // An alternate package URL takes precedence when present and non-empty;
                    // otherwise package_file is required and a missing one aborts the whole parse.
                    String package_file = item.optString("package_file_alt", "");
                    if (TextUtils.isEmpty(package_file)) {
                        package_file = item.getString("package_file");
                    }
                    values.put("package_file", package_file);
                    values.put("size", item.getString("size"));
                    int theme_id = item.getInt("theme_id");
                    // indexOfKey returns a negative value for an absent key, so unlid > -1 means a
                    // local manual unlock, which then replaces whatever lock_type the server
                    // sends.
                    int unlid = unlocked.indexOfKey(theme_id);
                    // lock_type arrives as a string; a non-numeric value throws and fails the
                    // whole fetch.
                    int lock_type = Integer
                            .parseInt(item.getString("lock_type"));
                    if (unlid > -1) {
                        values.put("lock_type", UnlockType.UNLOCK_MANUAL);
                    } else {
                        values.put("lock_type", lock_type);
                    }
                    // Known themes become updates; new themes also get theme_id, amount and is_new
                    // and are inserted.
                    if (tids.contains(theme_id)) {
                        cvMap.put(theme_id, values);
                    } else {
                        // SparseIntArray.get returns 0 for an absent key, so themes never
                        // downloaded get no download_id column.
                        int did = downed.get(theme_id);
                        if (did > 0) {
                            values.put("download_id", did);
                        }
                        values.put("theme_id", theme_id);
                        // The server's quantity field is stored under the amount column.
                        values.put("amount",
                                item.getString("quantity"));
                        if (newed.indexOfKey(theme_id) > 0) {
                            values.put("is_new", 0);
                        } else {
                            values.put("is_new",
                                    item.getString("is_new"));
                        }

                        cvList.add(values);
                    }
                }

                // Categories and their theme relations are parsed in full; the write replaces
                // those tables rather than merging into them.
                JSONArray cates = root.getJSONArray("theme_avatar_category");
                for (int i = 0; i < cates.length(); i++) {
                    JSONObject item = cates.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("cate_id",
                            item.getInt("category_id"));
                    values.put("cate_name",
                            item.getString("category_name"));
                    values.put("cate_order",
                            item.getInt("order"));
                    cateList.add(values);
                }

                // Each relation places one theme in one category, with its order inside that
                // category.
                JSONArray caters = root.getJSONArray("theme_avatar_category_rel");
                for (int i = 0; i < caters.length(); i++) {
                    JSONObject item = caters.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("cate_id",
                            item.getInt("category_id"));
                    values.put("theme_id",
                            item.getInt("theme_id"));
                    values.put("cate_order",
                            item.getInt("order"));
                    catersList.add(values);
                }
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
            lock.lock();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (succ) {
                Log.e(TAG, "getRefreshOnline : " + "succ");
                // An empty feed writes nothing and leaves the update time unchanged, so the next
                // resume past EXPIRED_TIME tries again.
                if (cvList.size() > 0 || cvMap.size() > 0 || cateList.size() > 0 || catersList.size() > 0) {
                    try {
                        // Writes go straight to the database, bypassing the content provider, so
                        // the notifyChange after the commit is what tells the observer.
                        TDBHelper dbHelper = new TDBHelper(getActivity(),
                                DBContentProvider.DB_NAME, null, DBContentProvider.DB_VERSION);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // All inserts, updates and deletes share one transaction: if any step
                        // throws, setTransactionSuccessful is never reached and endTransaction
                        // rolls everything back.
                        db.beginTransaction();
                        try {
                            if (cvList.size() > 0) {
                                for (ContentValues cv : cvList) {
                                    db.insert("theme", null,
                                            cv);
                                }
                            }
                            if (cvMap.size() > 0) {
                                for (int i = 0; i < cvMap.size(); i++) {
                                    int theme_id = cvMap.keyAt(i);
                                    ContentValues value = cvMap.valueAt(i);
                                    db.update("theme", value,
                                            "theme_id=" + theme_id, null);
                                }
                            }
                            if (cateList.size() > 0) {
                            	// The category table is emptied and its AUTOINCREMENT counter
                            	// reset only when the feed has categories; an empty list keeps the
                            	// old ones.
                            	db.execSQL("DELETE FROM theme_cate;");
                                db.execSQL("UPDATE sqlite_sequence SET seq = 0 WHERE name = 'theme_cate';");
                                for (ContentValues cv : cateList) {
                                    db.insert("theme_cate", null,
                                            cv);
                                }
                            }
                            
                            if (catersList.size() > 0) {
                            	// Relations follow the same rule: replaced in full only when the
                            	// feed lists at least one.
                            	db.execSQL("DELETE FROM theme_cate_rel;");
                                db.execSQL("UPDATE sqlite_sequence SET seq = 0 WHERE name = 'theme_cate_rel';");
                                for (ContentValues cv : catersList) {
                                    db.insert("theme_cate_rel", null,
                                            cv);
                                }
                            }
                            
                            // The old download records, read into the new rows above, go with
                            // the same transaction.
                            db.execSQL("DELETE FROM gallery");
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                            db.close();
                            dbHelper.close();
                        }

                        // Notified only after the transaction has ended; the observer then calls
                        // loadData to rebuild the list.
                        Context context = Global.gContext;
                        final ContentResolver cr = context.getContentResolver();
                        cr.notifyChange(DBContentProvider.THEME_CONTENT_URI,
                                null);
                        // Recorded only when the write did not throw; onResume measures
                        // EXPIRED_TIME from this value.
                        Global.setUpGalleryTime(getActivity(),
                                System.currentTimeMillis());
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
            } else {
                // Failure toast; any exception from showing it, such as with no attached activity,
                // is swallowed.
                try {
                    Toast.makeText(getActivity(), "网络连接不可用，请稍后重试", Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception e) {
                }
            }
            mProgressBar.setVisibility(View.GONE);
            lock.unlock();
        }

    }

    /**
     * Rebuilds the list from the database whenever THEME_CONTENT_URI is notified. Its Handler
     * binds to the looper of the thread that constructs the fragment, so onChange, and with it
     * loadData, runs on that thread.
     */
    private class ThemeChangeObserver extends ContentObserver {
        public ThemeChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            OnlineListGalleryFragment.this.loadData();
            super.onChange(selfChange);
        }
    }

    // 从数据库中加载数据
    private void loadData() {
        // Holds the shared lock for the whole rebuild and releases it in finally, even if a query
        // throws. Reads categories, then themes, then the relations joining them, and only then
        // replaces the adapter contents.
        lock.lock();
        // items maps cate_id to its row, themes maps theme_id to its item, and order_cate_id maps
        // display rank to cate_id.
        SparseArray<ListItem> items = new SparseArray<ListItem>();
        SparseArray<ThemeItem> themes = new SparseArray<ThemeItem>();
        SparseIntArray order_cate_id = new SparseIntArray(); //用于排序
        
        try {
            Context context = Global.gContext;
            final ContentResolver cr = context.getContentResolver();

            Cursor c = cr.query(DBContentProvider.THEME_CATE_CONTENT_URI,
                    new String[] { "cate_id", "cate_name", "cate_order" },
                    null, null, "cate_order ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    int cate_id = c.getInt(0);
                    String cate_name = c.getString(1);
                    ListItem li = new ListItem();
                    li.cat_id = cate_id;
                    li.cat_name = cate_name;
                    items.put(cate_id, li);
                    // Keyed by rank in this cursor, already sorted by cate_order, so the keys run
                    // from 1 without gaps or clashes whatever orders the server gave.
                    order_cate_id.put(c.getPosition() + 1, cate_id);
                }
                try {
                    c.close();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            c = cr.query(DBContentProvider.THEME_CONTENT_URI, new String[] {
                    "theme_name", "thumbnail_img", "theme_id", "download_id",
                    "is_new", "lock_type" }, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String name = c.getString(0);
                    String thu_img = c.getString(1);
                    int tid = c.getInt(2);
                    int down_id = c.getInt(3);
                    int is_new = c.getInt(4);
                    int lock_type = c.getInt(5);
                    ThemeItem ti = new ThemeItem();
                    ti.name = name;
                    ti.thu_img = thu_img;
                    ti.tid = tid;
                    ti.down_id = down_id;
                    ti.is_new = is_new;
                    // Lock types from INSTALL_APP_1 up, other than a manual unlock, are lifted
                    // once the matching app is installed; the unlock is stored through
                    // Utils.removeLock and shown at once as UNLOCK_MANUAL.
                    if (lock_type >= UnlockType.INSTALL_APP_1
                            && lock_type != UnlockType.UNLOCK_MANUAL) {
                        String packName = UnlockType.getPackName(lock_type);
                        // 已安装对应的应用则直接解锁
                        if (Utils.hasPackage(getActivity(), packName)) {
                            Utils.removeLock(getActivity(), tid);
                            ti.lock_type = UnlockType.UNLOCK_MANUAL;
                        } else {
                            ti.lock_type = lock_type;
                        }
                    } else {
                        ti.lock_type = lock_type;
                    }
                    themes.put(tid, ti);
                }
                try {
                    c.close();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            // Sorted by cate_id and then cate_order, both descending, so within each category the
            // themes are appended from the highest relation order to the lowest.
            c = cr.query(DBContentProvider.THEME_CATE_REL_CONTENT_URI, new String[] {
                    "cate_id", "theme_id" },
                    null, null, "cate_id DESC, cate_order DESC");
            if (c != null) {
                while (c.moveToNext()) {
                    int cate_id = c.getInt(0);
                    int theme_id = c.getInt(1);

                    // Relations to themes missing from the theme table are skipped; a relation
                    // whose category is not in theme_cate makes items.get return null, which
                    // throws here and ends the load in the catch below before the adapter is
                    // cleared.
                    if (themes.get(theme_id) != null) {
                        items.get(cate_id).themeList.add(themes.get(theme_id));
                    }
                }
                try {
                    c.close();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            // Cleared only after all three queries succeed, so a failed load leaves the previous
            // list on screen.
            mAdapter.clear();
            int cnt = items.size();
            int order = 1; //order从1开始
            // Adds one row per category in rank order: with categories 7, 3 and 9 read in
            // ascending cate_order, ranks 1, 2 and 3 map to them and the adapter receives 7, 3, 9.
            for (int i=1; i<=cnt; i++){
            	Integer cate_id = order_cate_id.get(order);
            	while(cate_id == null){
            		order++;
            		cate_id = order_cate_id.get(order);
            	}            	
            	mAdapter.add(items.get(cate_id.intValue()));
            	order++;
            }
           
            
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }finally{
            lock.unlock();
        }
    }

    /**
     * One list row: a category and its themes in relation order; getView shows at most the first
     * six.
     */
    class ListItem {
        public int cat_id;
        public String cat_name;
        public List<ThemeItem> themeList = new ArrayList<OnlineListGalleryFragment.ThemeItem>();
    }

    /**
     * A theme as read from the theme table; loadData may already have raised lock_type to
     * UNLOCK_MANUAL, and a tap clears is_new in memory.
     */
    class ThemeItem {
        public String name;
        public String thu_img;
        public int tid;
        public int down_id;
        public int is_new;
        public int lock_type;
    }

    /**
     * Binds each ListItem to a row of two image strips and serves as the one click listener for
     * every clickable view in every row; clicks are told apart by view type and tag.
     */
    class MyAdapter extends ArrayAdapter<ListItem> implements
            View.OnClickListener {
        LayoutInflater mInflater = null;

        public MyAdapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder setup and listener wiring happen only for a freshly inflated view; a recycled
            // view keeps both and is only rebound below.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.online_list_gallery_item,
                        parent, false);
                TextView tv = (TextView) view.findViewById(R.id.cat_name_tv);
                TextView show_all = (TextView) view.findViewById(R.id.show_all);
                RelativeLayout bar = (RelativeLayout) view.findViewById(R.id.bar);
                Holder holder = new Holder();
                holder.cat_name_tv = tv;
                holder.show_all = show_all;
                holder.bar = bar;
                tv.setOnClickListener(this);
                show_all.setOnClickListener(this);
                bar.setOnClickListener(this);
                view.setTag(holder);
                int index = 0;
                LinearLayout image_list_1 = (LinearLayout) view
                        .findViewById(R.id.image_list_1);
                LinearLayout image_list_2 = (LinearLayout) view
                        .findViewById(R.id.image_list_2);
                LinearLayout[] ll = new LinearLayout[] { image_list_1,
                        image_list_2 };
                // Cells are numbered in layout order across both strips; only LinearLayout
                // children count, each holding the image at index 0 and its name at index 1. The
                // holder arrays have six slots, so the layout must offer no more than six such
                // cells.
                for (LinearLayout l : ll) {
                    int cnt = l.getChildCount();
                    for (int i = 0; i < cnt; i++) {
                        View v = l.getChildAt(i);
                        if (v instanceof LinearLayout) {
                            ViewGroup vg = (ViewGroup) v;
                            GallerySummaryImageView gsiv = (GallerySummaryImageView) vg
                                    .getChildAt(0);
                            gsiv.setMask(getResources().getDrawable(
                                    R.drawable.download_mask));
                            gsiv.setOnClickListener(this);
                            holder.image_arr[index] = gsiv;
                            holder.name_tv_arr[index] = (TextView) vg
                                    .getChildAt(1);
                            index++;
                        }
                    }
                }
            }
            // Tags are reset on every bind, so the shared click listener always reads the category
            // or theme of the row now shown.
            Holder holder = (Holder) view.getTag();
            ListItem listItem = getItem(position);
            holder.cat_name_tv.setText(listItem.cat_name);
            holder.show_all.setTag(listItem.cat_id);
            holder.cat_name_tv.setTag(listItem.cat_id);
            holder.bar.setTag(listItem.cat_id);
            for (int i = 0; i < 6; i++) {
                // A category of fewer than six themes leaves its other cells empty.
                ((View) holder.image_arr[i].getParent()).setVisibility(i < listItem.themeList.size() ? View.VISIBLE : View.INVISIBLE);
                if (i >= listItem.themeList.size()) {
                    continue;
                }
                ThemeItem ti = listItem.themeList.get(i);
                GallerySummaryImageView iv = holder.image_arr[i];
                holder.name_tv_arr[i].setText(ti.name);
                // Mask states for the thumbnail: downloaded when it has a positive download id,
                // new when is_new is positive, locked as UnlockType decides.
                iv.isSelected = ti.down_id > 0;
                iv.isNew = ti.is_new > 0;
                iv.isLock = UnlockType.isLock(ti.lock_type);
                iv.setTag(ti);
                imgLoader.displayImage(ti.thu_img, iv, Global.displayOptions);
            }
            return view;
        }

        @Override
        public void onClick(View v) {
            TabActivityBase tabActivity = (TabActivityBase) getActivity();
            if (v instanceof TextView || v instanceof RelativeLayout) {
                // A tagged header, show-all label or bar carries its category id and opens that
                // category; an untagged TextView or RelativeLayout opens the unlock screen with no
                // extras.
                if (v.getTag() != null) {
                    Integer cid = (Integer) v.getTag();
                    Intent intent = new Intent(getActivity(),
                            OnlineGalleryCategoryActivity.class);
                    intent.putExtra("category_id", cid.intValue());
                    intent.putExtra("type", tabActivity.mType);
                    tabActivity.startActivityForResult(intent, GalleryTabActivity.REQUEST_PREVIEW);
                    Activity act = tabActivity.getParent();
                    if (act != null) {
                        // The slide animation is set on the parent activity, when there is one,
                        // since the tab activity is nested inside it.
                        act.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                    }
                } else {
                    Intent intent = new Intent(getActivity(),
                            UnlockThemeActivity.class);
                    startActivity(intent);
                    Activity act = tabActivity.getParent();
                    if (act != null) {
                        act.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                    }
                }
            } else if (v instanceof GallerySummaryImageView) {
                ThemeItem ti = (ThemeItem) v.getTag();
                Integer theme_id = ti.tid;
                // Locked themes go to the unlock screen with the thumbnail, lock type and id
                // needed to show and identify the theme.
                if (UnlockType.isLock(ti.lock_type)) {
                    Intent intent = new Intent(getActivity(),
                            UnlockThemeActivity.class);
                    intent.putExtra("thu_img_url", ti.thu_img);
                    intent.putExtra("lock_type", ti.lock_type);
                    intent.putExtra("theme_id", theme_id.intValue());
                    startActivity(intent);
                } else {
                    // The new mark is dropped both in memory and in storage before any preview
                    // opens.
                    if (ti.is_new > 0) {
                        ti.is_new = 0;
                        Utils.removeNewMask(getActivity(), theme_id);
                    }
                    // Downloaded themes open the local preview and others the online preview; each
                    // uses its own request code so the tab activity can tell the results apart.
                    if (ti.down_id > 0) {
                        Intent intent = new Intent(getActivity(),
                                GalleryPreviewActivity.class);
                        intent.putExtra("type", tabActivity.mType);
                        intent.putExtra("id", theme_id.intValue());
                        tabActivity.startActivityForResult(intent, GalleryTabActivity.REQUEST_PREVIEW);
                        Activity act = tabActivity.getParent();
                        if (act != null) {
                            act.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                        }
                    } else {
                        Intent intent = new Intent(getActivity(),
                                GalleryOnlinePreviewActivity.class);
                        intent.putExtra("type", tabActivity.mType);
                        intent.putExtra("id", theme_id.intValue());
                        tabActivity.startActivityForResult(intent, GalleryTabActivity.REQUEST_ONLINE_PREVIEW);
                        Activity act = tabActivity.getParent();
                        if (act != null) {
                            act.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                        }
                    }
                }
            }
        }

    }

    /**
     * Views of one row, found once at inflation; the six slots pair each thumbnail with its name
     * label by index.
     */
    class Holder {
        public RelativeLayout bar;
        public TextView cat_name_tv;
        public View show_all;
        public TextView[] name_tv_arr = new TextView[6];
        public GallerySummaryImageView[] image_arr = new GallerySummaryImageView[6];
    }
}
