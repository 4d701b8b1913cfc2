/*
 * Shows a fixed list of four fonts and downloads a chosen one into the "font" external files
 * directory. initData makes one FontDownInfo per fontName entry, takes its preview from fontImage,
 * and marks it downloaded when a file of the same name, ignoring case, is already there. The
 * adapter gives only fonts not yet downloaded a live download button, tagged with the file name. A
 * tap starts a FontDownTask unless one is running, tracked by downloading and curTask; the task
 * shows the progress panel, streams baseUrl plus the file name to disk, deletes cut-short files,
 * then rebuilds the list. Back and cancel both stop the running task; back also returns RESULT_OK.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FontDownloadActivity extends Activity implements View.OnClickListener {
    private static final String FONT_FZJZJW = "fzjzjw.ttf";
    private static final String FONT_FZLXT = "fzlxt.ttf";
    private static final String FONT_FZPWJW = "fzpwjw.ttf";
    private static final String FONT_FZXJTJW = "fzxztjw.ttf";


    private static final String TAG = FontDownloadActivity.class.getName();

    /**
     * Maps each font file name to its display name; the list is built from this map, so row order
     * follows HashMap iteration, not insertion order.
     */
    public static final Map<String, String> fontName = new HashMap<>();
    /**
     * Uses the same keys as fontName, so each list row can look up its preview image.
     */
    private static final Map<String, Integer> fontImage = new HashMap<>();

    static {
        fontName.put(FONT_FZJZJW, "方正剪纸体");
        fontName.put(FONT_FZLXT, "方正流行简体");
        fontName.put(FONT_FZPWJW, "方正胖娃简体");
        fontName.put(FONT_FZXJTJW, "方正小篆体");
        fontImage.put(FONT_FZJZJW, R.drawable.font_fzjz_image);
        fontImage.put(FONT_FZLXT, R.drawable.font_fzlxt_image);
        fontImage.put(FONT_FZPWJW, R.drawable.font_fzpwt_image);
        fontImage.put(FONT_FZXJTJW, R.drawable.font_fzxjt_image);
    }

    FontDownAdapter mAdapter;
    View mProg;
    TextView mProgText;
    ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_download);
        View btn = findViewById(R.id.back_btn);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.cancel_btn);
        btn.setOnClickListener(this);
        mProg = findViewById(R.id.prog_layout);
        mProgText = (TextView) findViewById(R.id.prog_text);
        mList = (ListView) findViewById(android.R.id.list);
        mAdapter = new FontDownAdapter(this);
        mList.setAdapter(mAdapter);
        mList.setDivider(null);
        mList.setVerticalScrollBarEnabled(false);
        initData();
    }

    void initData() {
        // Names are lower-cased here and at the lookup below, so "FZLXT.TTF" on disk still marks
        // "fzlxt.ttf" as downloaded.
        Set<String> downloadedFontNames = new HashSet<>();
        File fontDir = this.getExternalFilesDir("font");
        if (fontDir != null && fontDir.isDirectory()) {
            File[] fonts = fontDir.listFiles();
            for (File font : fonts) {
                String name = font.getName();
                downloadedFontNames.add(name.toLowerCase());
            }
        }
        // Cleared first, so each call rebuilds the list instead of adding rows twice.
        mAdapter.clear();
        FontDownInfo fdi;
        for (Map.Entry<String, String> entry : fontName.entrySet()) {
            fdi = new FontDownInfo();
            fdi.fileName = entry.getKey();
            fdi.fontName = entry.getValue();
            fdi.fontImageResId = fontImage.get(fdi.fileName);
            if (downloadedFontNames.contains(fdi.fileName.toLowerCase())) {
                fdi.downloaded = true;
            }
            mAdapter.add(fdi);
        }
    }

    /**
     * True from onPreExecute until onPostExecute or cancel, and it blocks a second download from
     * starting.
     */
    boolean downloading = false;
    FontDownTask curTask;

    /**
     * A cancelled AsyncTask does not get onPostExecute, so this method hides the progress panel
     * and clears the flag itself.
     */
    void cancel() {
        if (curTask != null) {
            curTask.cancel(true);
            mProg.setVisibility(View.GONE);
        }
        downloading = false;
    }

    @Override
    public void onBackPressed() {
        cancel();
        Intent intent = new Intent();
        // Back always reports RESULT_OK with an empty intent, whether or not a font was
        // downloaded.
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.cancel_btn:
                cancel();
                break;
            case R.id.down_btn:
                // Only one download runs at a time; taps during a download are ignored. The file
                // name comes from the tag the adapter set on the button.
                if (!downloading) {
                    String fontFileName = (String) v.getTag();
                    curTask = new FontDownTask(fontFileName);
                    curTask.execute();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Downloads one font file on a worker thread while reporting whole-number percentages to the
     * progress text.
     */
    class FontDownTask extends AsyncTask<Void, Integer, Void> {
        private final static String baseUrl = "http://tp.avatarapp.example/ttf/";


        String fontFileName = null;

        public FontDownTask(String fontFileName) {
            super();
            this.fontFileName = fontFileName;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            if (values != null && values.length > 0) {
                // The first value is a percentage from 0 to 100.
                int prog = values[0];

                mProgText.setText("已下载:" + prog + "%");
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Re-reads the font directory so the new file shows as downloaded, then redraws the
            // rows.
            initData();
            mList.invalidateViews();
            mProg.setVisibility(View.GONE);
            curTask = null;
            downloading = false;
        }

        @Override
        protected void onPreExecute() {
            downloading = true;
            mProg.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fontFileName != null) {
                File path = null;
                try {


                    File fontDir = FontDownloadActivity.this.getExternalFilesDir("font");
                    // Creates the font directory if needed and removes any old copy before
                    // writing.
                    fontDir.mkdirs();
                    path = new File(fontDir, fontFileName);
                    if (path.exists()) {
                        path.delete();
                    }
                    Log.e(TAG, "path:" + path.getPath());
                    URL url = new URL(baseUrl + fontFileName);
                    URLConnection connection = url.openConnection();
                    connection.setReadTimeout(60000);
                    connection.setConnectTimeout(60000);
                    connection.connect();
                    // Stays -1 when the server gives no length; then no progress is published and
                    // the size check below never removes the file.
                    int fileLength = connection.getContentLength();
                    InputStream input = new BufferedInputStream(url.openStream());
                    OutputStream output = new FileOutputStream(path);

                    byte data[] = new byte[32 * 1024];

                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        if (this.isCancelled()) {
                            break;
                        }
                        total += count;

                        // the server may not report a content length
                        if (fileLength > 0) {
                            // Example: after 49152 of 98304 bytes, 49152 * 100 / 98304 gives 50.
                            int progress = (int) (total * 100 / fileLength);
                            publishProgress(progress);
                        }
                        output.write(data, 0, count);
                    }
                    output.close();
                    input.close();
                    // A download cut short is not kept, so the font is not listed as downloaded.
                    if (this.isCancelled() || total < fileLength) {
                        if (path.exists()) {
                            path.delete();
                        }
                    }

                } catch (Exception e) {
                    // On any error the partly written file is deleted so it is not listed as
                    // downloaded.
                    Log.e(TAG, Log.getStackTraceString(e));
                    if (path != null) {
                        path.delete();
                    }
                }
            }
            return null;
        }
    }


    /**
     * List adapter that inflates one font_down_item row per FontDownInfo, showing the preview and
     * a download button.
     */
    class FontDownAdapter extends ArrayAdapter<FontDownInfo> {

        LayoutInflater mInflater = null;

        public FontDownAdapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.font_down_item, parent, false);
            }
            FontDownInfo fdi = getItem(position);
            ImageView iv = (ImageView) v.findViewById(R.id.font_image);
            iv.setImageResource(fdi.fontImageResId);
            Button downBtn = (Button) v.findViewById(R.id.down_btn);
            // Downloaded rows lose their listener and tag, so tapping them does nothing, and show
            // the downloaded background and text.
            if (fdi.downloaded) {
                downBtn.setOnClickListener(null);
                downBtn.setTag(null);
                downBtn.setBackgroundResource(R.drawable.font_downloaded);
                downBtn.setText("已经下载");
            } else {
                // The tag carries the file name that onClick passes to FontDownTask.
                downBtn.setTag(fdi.fileName);
                downBtn.setOnClickListener(FontDownloadActivity.this);
            }
            return v;
        }
    }


    /**
     * One list row: the font file name, its display name, its preview drawable and whether the
     * file is already on disk.
     */
    class FontDownInfo {
        String fileName;
        String fontName;
        int fontImageResId;
        boolean downloaded = false;
    }
}
