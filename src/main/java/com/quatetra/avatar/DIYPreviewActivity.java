/*
 * Lists the non-empty image files in the app's "diyimg" external files directory as a grid and
 * lets the user open, pick or delete one. onCreate builds the grid and adapter, then initDIYPack
 * fills the adapter. A tap stores the position in selected and the file in sel_fn; the adapter
 * reads selected to mark the cell, and the confirm button reads sel_fn to build the result. The
 * "type" extra sets the mode: import mode opens a single-image screen on tap and hides the button,
 * pick mode returns a decoded bitmap through Global.designBmp, and get-content mode returns a file
 * Uri. A long press asks before deleting, and the screen closes once no images remain.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.GalleryImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class DIYPreviewActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    MyDiyAdapter mAdapter;
    GridView mGrid;
    /**
     * Grid position of the last tapped cell, or -1 when none is chosen; getView compares each
     * position with it to set the highlight.
     */
    int selected = -1;
    int mType = 0;
    Button bottomBtn = null;
    ImageLoader imgLoader = null;


    public static final int REQUEST_PICK = 1011;
    public static final int REQUEST_SELECT_APPICON = 1010;
    /**
     * File of the last tapped cell; it is null until the first tap and again after a delete.
     */
    File sel_fn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery_preview);
        Global.init(this);

        View btn = findViewById(R.id.back_btn);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.title_btn);
        btn.setVisibility(View.GONE);
        btn = findViewById(R.id.msg);
        btn.setVisibility(View.VISIBLE);
        TextView txt = (TextView) findViewById(R.id.header_text);
        txt.setText("我的作品");

        // Read before the button setup below, because the mode decides whether the confirm button
        // is shown.
        mType = getIntent().getIntExtra("type", 0);

        // One layout object shared by every cell that getView creates; it must be set before the
        // adapter builds its first view.
        lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        imgLoader = ImageLoader.getInstance();
        mGrid = (GridView) findViewById(android.R.id.list);
        // The loader keeps working during a touch scroll and pauses only while the grid flings,
        // which keeps fast scrolling smooth.
        PauseOnScrollListener listener = new PauseOnScrollListener(imgLoader,
                false, true);
        mGrid.setOnScrollListener(listener);
        mGrid.setOnItemClickListener(this);
        mGrid.setOnItemLongClickListener(this);
        mAdapter = new MyDiyAdapter(this, 0);

        mGrid.setAdapter(mAdapter);
        bottomBtn = (Button) findViewById(R.id.import_btn);
        // The button starts hidden and, outside import mode, shown but disabled until a tap sets
        // sel_fn.
        bottomBtn.setVisibility(View.GONE);
        if (mType != GalleryTabActivity.TYPE_IMPORT) {
            bottomBtn.setOnClickListener(this);
            bottomBtn.setText(getString(android.R.string.ok));
            bottomBtn.setVisibility(View.VISIBLE);
            bottomBtn.setEnabled(false);
        }
        initDIYPack();
    }

    /**
     * Asks for confirmation before deleting; the cancel button has no listener, so it only closes
     * the dialog.
     */
    private void del(final File f) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(R.string.dialog_warning_title);
        ab.setMessage("确定要删除此图片吗?");
        ab.setNegativeButton(android.R.string.cancel, null);
        ab.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        f.delete();
                        // The list is made again, so no earlier choice stands.
                        selected = -1;
                        sel_fn = null;
                        bottomBtn.setEnabled(false);
                        initDIYPack();
                        // Once the last image is gone there is nothing left to show, so the screen
                        // closes.
                        if (mAdapter.isEmpty())
                            DIYPreviewActivity.this.finish();
                    }
                });
        ab.show();
    }

    /**
     * Clears the adapter first, so calling this again after a delete rebuilds the list instead of
     * appending duplicates.
     */
    private void initDIYPack() {
        mAdapter.clear();
        File diyDir = getExternalFilesDir("diyimg");
        // A missing directory or a non-directory path leaves the grid empty.
        if (diyDir == null || !diyDir.exists() || !diyDir.isDirectory())
            return;
        File[] diyFiles = diyDir.listFiles();
        if (diyFiles == null || diyFiles.length == 0)
            return;
        for (File fi : diyFiles) {
            // Zero-length files are skipped, so adapter positions count only non-empty files, in
            // the order listFiles returns them.
            if (fi.length() > 0) {
                mAdapter.add(fi);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        selected = pos;
        // Redraws every visible cell so the old highlight is removed and the new one drawn.
        mGrid.invalidateViews();
        bottomBtn.setEnabled(true);
        sel_fn = mAdapter.getItem(pos);

        if (mType == GalleryTabActivity.TYPE_IMPORT) {
            Intent intent = new Intent(this, GalleryPreviewSingleActivity.class);
            // The tapped position and the total count are passed along with the "diy" source tag.
            intent.putExtra("pos", pos);
            intent.putExtra("theme_count", mAdapter.getCount());
            intent.putExtra("type", "diy");
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
        // Called right after finish so the closing screen slides out to the right.
        overridePendingTransition(0, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.import_btn:
                if (mType == GalleryTabActivity.TYPE_PICK) {
                    Intent intent = new Intent();
                    // Pick mode hands the bitmap over through the static Global.designBmp; the
                    // returned intent itself carries no data.
                    Bitmap bmp = Utils.getLocalImage(this, sel_fn, false);
                    Global.designBmp = bmp;
                    this.setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if (mType == GalleryTabActivity.TYPE_GET_CONTENT) {
                    Uri uri = Uri.fromFile(sel_fn);
                    Intent intent = new Intent();
                    intent.setData(uri);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only a successful result is handled; the chosen image is decoded again and scaled to
            // a LAUNCHER_ICON_SIZE square before either shortcut is made.
            Bitmap orginBMP = Utils.getLocalImage(this, sel_fn, false);

            Bitmap bmp = Utils.resizeImage(orginBMP,
                    Global.LAUNCHER_ICON_SIZE, Global.LAUNCHER_ICON_SIZE);

            switch (requestCode) {
                case REQUEST_SELECT_APPICON:
                    String pName = data.getStringExtra(ShortCutActivity.SHORT_CUT_PACKAGENAME);
                    String short_cut_name = data.getStringExtra(ShortCutActivity.SHORT_CUT_NAME);
                    doAddAppShortCut(pName, short_cut_name, bmp);
                    break;
                case REQUEST_PICK:
                    // The contact picker returns the chosen contact as the intent's data Uri.
                    Uri contactData = data.getData();
                    Utils.addPhoneShortCut(this, contactData, bmp);
                    MobclickAgent.onEvent(this, "search_clickContactShortcutOK");

                    break;
                default:
                    break;
            }
        }
    }

    private void doAddAppShortCut(String pName, String name, Bitmap bmp) {
        // Without a package name no app shortcut is added.
        if (TextUtils.isEmpty(pName)) {
            return;
        }
        Utils.addAppShortCut(this, pName, name, bmp);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
                                   long id) {
        File f = mAdapter.getItem(pos);
        // Only files still on disk are offered for deletion; returning true consumes the long
        // press.
        if (f.exists()) {
            del(f);
        }
        return true;
    }

    /**
     * Grid adapter that shows one GalleryImageView per File; getView is overridden, so the
     * resource id given to the constructor is not used.
     */
    class MyDiyAdapter extends ArrayAdapter<File> {

        public MyDiyAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when one is given; new cells get the shared layout params and
            // the selector mask once.
            GalleryImageView view = (GalleryImageView) convertView;
            if (view == null) {
                view = new GalleryImageView(DIYPreviewActivity.this);
                view.setLayoutParams(lp);
                view.setMask(getResources().getDrawable(R.drawable.gallery_selector));
            }
            // The highlight is shown only outside import mode, where a tap selects instead of
            // opening a new screen.
            if (pos == selected && mType != GalleryTabActivity.TYPE_IMPORT) {
                view.isSelected = true;
            } else {
                view.isSelected = false;
            }
            File fi = getItem(pos);
            imgLoader.displayImage("file://" + fi.getPath(), view,
                    Global.displayOptions);
            return view;
        }

    }

    AbsListView.LayoutParams lp;
}
