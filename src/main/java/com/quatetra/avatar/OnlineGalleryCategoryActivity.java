/*
 * Shows the themes of one category in a grid, with the category name in the header. It reads the
 * name through the content provider, then joins theme and theme_cate_rel on its own database
 * handle, which onDestroy closes. Each cell keeps its theme id, thumbnail URL and lock type as
 * view tags so a click can pick one of three screens: unlock, local preview or online preview.
 * Preview results come back to onActivityResult, which either opens the local preview or passes
 * the result up and closes.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.GallerySummaryImageView;
import com.quatetra.constant.UnlockType;
import com.quatetra.db.TDBHelper;
import com.umeng.analytics.MobclickAgent;

public class OnlineGalleryCategoryActivity extends Activity implements View.OnClickListener {
  private static final String TAG = OnlineGalleryCategoryActivity.class.getName();
  public static final String EXTRA_CATEGORY_ID = "category_id";
  MyAdapter mAdapter;
  Cursor c = null;
  SQLiteDatabase mDB = null;
  TDBHelper mDBHelper = null;
  /**
   * The "type" extra, passed on unchanged to each preview screen.
   */
  int mType = -1;
  GridView mGrid = null;
  ImageLoader imgLoader = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gallery_grid);
    findViewById(R.id.header).setVisibility(View.VISIBLE);
    View btn = findViewById(R.id.back_btn);
    btn.setOnClickListener(this);
    mGrid = (GridView) findViewById(R.id.grid);
    imgLoader = ImageLoader.getInstance();
    // Both extras default to 1. The int category id is put straight into the query text.
    int cate_id = getIntent().getIntExtra(EXTRA_CATEGORY_ID, 1);
    mType = getIntent().getIntExtra("type", 1);
    Cursor cur = getContentResolver().query(
        DBContentProvider.THEME_CATE_CONTENT_URI,
        new String[] {"cate_name"}, "cate_id = " + cate_id, null, null);
    if (cur != null) {
      if (cur.moveToFirst()) {
        String cate_name = cur.getString(0);
        if (!TextUtils.isEmpty(cate_name)) {
          TextView tv = (TextView) findViewById(R.id.header_text);
          tv.setText(cate_name);
        }
      }
      cur.close();
    }
    mDBHelper = new TDBHelper(this, DBContentProvider.DB_NAME, null, DBContentProvider.DB_VERSION);
    mDB = mDBHelper.getReadableDatabase();
    String sql = "SELECT t._id, lock_type, is_new, theme_name, "
        + "thumbnail_img, download_id, t.theme_id FROM theme AS t, theme_cate_rel AS r "
        + "WHERE r.theme_id = t.theme_id AND "
        + " r.cate_id = " + cate_id + " ORDER BY t.download_id DESC, r.cate_order DESC";
    c = mDB.rawQuery(sql, null);
    // The adapter is built with autoRequery true, so a change notified on THEME_CONTENT_URI
    // requeries this raw cursor and refreshes the grid.
    c.setNotificationUri(getContentResolver(), DBContentProvider.THEME_CONTENT_URI);
    mAdapter = new MyAdapter(this, c, true);
    mGrid.setAdapter(mAdapter);
    mGrid.setOnItemClickListener(mAdapter);
    // Arguments are pauseOnScroll false and pauseOnFling true, so image loading pauses only during
    // a fling.
    PauseOnScrollListener listener = new PauseOnScrollListener(imgLoader, false, true);
    mGrid.setOnScrollListener(listener);
  }

  @Override
  protected void onDestroy() {
    // Closes the cursor first, then the database, then the helper; a failure is logged so
    // super.onDestroy still runs.
    try {
      if (c != null && !c.isClosed()) {
        c.close();
      }
      if (mDB != null && mDB.isOpen()) {
        mDB.close();
      }
      if (mDBHelper != null) {
        mDBHelper.close();
      }
    } catch (Exception e) {
      Log.e(TAG, Log.getStackTraceString(e));
    }
    super.onDestroy();
  }

  class MyAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {

    LayoutInflater mInflater = null;

    public MyAdapter(Context context, Cursor c, boolean autoRequery) {
      super(context, c, autoRequery);
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      TextView tv = (TextView) view.findViewById(R.id.gallery_name);
      tv.setText(cursor.getString(cursor.getColumnIndex("theme_name")));
      GallerySummaryImageView iv = (GallerySummaryImageView) view.findViewById(R.id.gallery_img);
      String image_url = cursor.getString(cursor.getColumnIndex("thumbnail_img"));
      int download_id = cursor.getInt(cursor.getColumnIndex("download_id"));
      int is_new = cursor.getInt(cursor.getColumnIndex("is_new"));
      int lock_type = cursor.getInt(cursor.getColumnIndex("lock_type"));
      // A positive download_id marks the theme as downloaded; in onItemClick this flag sends the
      // click to the local preview.
      iv.isSelected = download_id > 0;
      iv.isNew = is_new > 0;
      iv.isLock = UnlockType.isLock(lock_type);
      imgLoader.displayImage(image_url, iv, Global.displayOptions);
      int theme_id = cursor.getInt(cursor.getColumnIndex("theme_id"));
      // Three tags: the plain tag holds the Integer theme id, and R.id.msg and R.id.msg2 hold the
      // URL and lock type. onItemClick reads them back with these keys and casts.
      view.setTag(theme_id);
      view.setTag(R.id.msg, image_url);
      view.setTag(R.id.msg2, lock_type);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View view = mInflater.inflate(R.layout.gallery_item, parent, false);
      GallerySummaryImageView iv = (GallerySummaryImageView) view.findViewById(R.id.gallery_img);
      // The mask is set once per inflated view and stays on it while the view is reused by
      // bindView.
      iv.setMask(getResources().getDrawable(R.drawable.download_mask));
      return view;
    }

    @Override
    public long getItemId(int position) {
      // Ids are list positions; onItemClick takes the theme id from the view tag, not from this
      // id.
      return position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      GallerySummaryImageView iv = (GallerySummaryImageView) view.findViewById(R.id.gallery_img);
      Integer theme_id = (Integer) view.getTag();
      if (iv.isLock) {
        Intent intent = new Intent(OnlineGalleryCategoryActivity.this, UnlockThemeActivity.class);
        intent.putExtra("thu_img_url", (String) view.getTag(R.id.msg));
        intent.putExtra("lock_type", (Integer) view.getTag(R.id.msg2));
        intent.putExtra("theme_id", theme_id.intValue());
        startActivity(intent);
      } else {
        // Clears the new mark in storage, then rebinds the cells. The isSelected check below uses
        // the value read before that rebind.
        if (iv.isNew) {
          Utils.removeNewMask(OnlineGalleryCategoryActivity.this, theme_id);
          notifyDataSetChanged();
        }
        if (iv.isSelected) {
          Intent intent = new Intent(OnlineGalleryCategoryActivity.this,
              GalleryPreviewActivity.class);
          intent.putExtra("type", mType);
          intent.putExtra("id", theme_id.intValue());
          startActivityForResult(intent, GalleryTabActivity.REQUEST_PREVIEW);
        } else {
          Intent intent = new Intent(OnlineGalleryCategoryActivity.this,
              GalleryOnlinePreviewActivity.class);
          intent.putExtra("type", mType);
          intent.putExtra("id", theme_id.intValue());
          startActivityForResult(intent, GalleryTabActivity.REQUEST_ONLINE_PREVIEW);
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The request code is not checked. A positive id opens the local preview for that theme with
    // the returned open_type; an id of 0 or none passes the result to this screen's caller and
    // closes it.
    if (resultCode == RESULT_OK && data != null) {
      int tid = data.getIntExtra("id", 0);
      if (tid > 0) {
        int open_type = data.getIntExtra("open_type", 0);
        Intent intent = new Intent(this, GalleryPreviewActivity.class);
        intent.putExtra("type", mType);
        intent.putExtra("open_type", open_type);
        intent.putExtra("id", tid);
        startActivityForResult(intent, GalleryTabActivity.REQUEST_PREVIEW);
      } else {
        setResult(RESULT_OK, data);
        finish();
      }
    }
  }
  
  @Override
  public void onBackPressed() {
    // Finishes with no enter animation and the push_right_out exit; the header back button routes
    // through here as well.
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
  
  @Override
  public void onResume() {
    super.onResume();
    // Pairs with MobclickAgent.onPause below so analytics can time the visit.
    MobclickAgent.onResume(this); 
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPause(this); 
  }
}
