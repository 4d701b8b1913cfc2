/*
 * Lets the user search one social network, chosen by the type extra, for accounts that match a
 * phone contact, and then link a picked account to that contact. onCreate reads the contact's
 * name, phone, network type, id and lookup key from the launching intent. It fills the search
 * field with the name and starts a search at once when the name is non-empty. Each search runs a
 * QueryTask, which sends the stored token of that network with the query, parses the JSON reply
 * into BasePeople rows and shows them through MyAdapter. Tapping a row's button stores that person
 * in currentPeople and runs a ConnectTask. ConnectTask binds on the server when a phone number is
 * present, writes the match to the local provider keyed by lookupKey, and finishes with the bound
 * uid as the activity result.
 */
package com.quatetra.avatar;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.ProgressDialogFragment;
import com.quatetra.constant.RequestURLs;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectActivity extends BaseLoginActivity implements TextWatcher, View.OnClickListener {
    
    public static final String TAG = ConnectActivity.class.getSimpleName();
    
    /**
     * Intent extra keys the caller uses to describe the contact; type and contact_id must be
     * present, or onCreate finishes the activity at once.
     */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PHONE = "phone";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CONTACT_ID = "contact_id";
    public static final String EXTRA_LOOKUPKEY = "lookupKey";
    
    String name = null;
    String phone = null;
    int type = -1;
    View progress = null;
    /**
     * Trimmed query of the latest search. A finished QueryTask only shows its results if the query
     * it ran still equals this.
     */
    String currentQuery = null;
    /**
     * The search in flight, if any. startSearch cancels it before starting a new one, and
     * onPostExecute clears it.
     */
    QueryTask currentTask = null;
    /**
     * The person picked in the list. It is set on the UI thread in onClick and read by ConnectTask
     * on its background thread.
     */
    BasePeople currentPeople = null;
    String lookupKey = null;
    long   contact_id = -2;

    ListView mList;
    EditText mSearchField;
    View search_clear;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_connect);
        
        Intent intent = getIntent();
        name = intent.getStringExtra(EXTRA_NAME);
        if ( name == null ) name = "";
        phone = intent.getStringExtra(EXTRA_PHONE);
        type = intent.getIntExtra(EXTRA_TYPE, -1);
        lookupKey = intent.getStringExtra(EXTRA_LOOKUPKEY);
        // A missing contact id yields -1, which the check below catches just as it catches a
        // missing type.
        contact_id = getIntent().getLongExtra(EXTRA_CONTACT_ID, -1);
        
        if (type == -1 || contact_id < 0) {
            finish();
            return;
        }
        TextView header = (TextView) findViewById(R.id.header_text);
        header.setText(getString(R.string.connect_header, name));
        
        mSearchField = (EditText) findViewById(R.id.search);
        search_clear = findViewById(R.id.search_clear);
        
        mSearchField.addTextChangedListener(this);
        search_clear.setOnClickListener(this);
        
        View btn = findViewById(R.id.back_btn);
        btn.setOnClickListener(this);
        
        btn = findViewById(R.id.search_btn);
        btn.setOnClickListener(this);
        
        progress = findViewById(R.id.progress_container);
        
        mList = (ListView) findViewById(android.R.id.list);
        mList.setEmptyView(findViewById(android.R.id.empty));
        
        // The text listener is already attached, so setText runs afterTextChanged, which toggles
        // the clear button; the explicit VISIBLE below repeats that before the automatic search.
        mSearchField.setText(name);
        if (name.length() > 0) {
            search_clear.setVisibility(View.VISIBLE);
            startSearch();
        }
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    @Override
    public void afterTextChanged(Editable s) {
        // The clear button shows only while the field holds at least one character.
        if (s.toString().length() > 0) {
            search_clear.setVisibility(View.VISIBLE);
        } else {
            search_clear.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void afterLoginTencent() {
        // Reruns the search with the field's current text when the base class's Tencent login hook
        // fires; the expired-authorization dialog in QueryTask starts such a login.
        startSearch();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Analytics sessions follow the activity's resume and pause.
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
        case R.id.back_btn:
            finish();
            break;
        case R.id.search_btn:
            startSearch();
            break;
        case R.id.search_clear:
            mSearchField.setText("");
            search_clear.setVisibility(View.GONE);
            break;
        // R.id.btn is the per-row button built by MyAdapter; its tag holds that row's BasePeople.
        case R.id.btn:
            currentPeople = (BasePeople) v.getTag();
            new ConnectTask().execute();
            break;
        }
    }

    void startSearch() {
        currentQuery = mSearchField.getText().toString().trim();
        // An empty or whitespace-only query only shows a toast, and no request is sent.
        if (TextUtils.isEmpty(currentQuery)) {
            Toast.makeText(this, R.string.connect_empty_query, Toast.LENGTH_LONG).show();
        }
        else {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // When the input method is active, toggleSoftInput flips the keyboard's state, which
            // closes it if it is showing.
            if (imm.isActive()) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
            }
            
            // The old task is cancelled and replaced, so only the newest search owns currentTask.
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so it never
            // attaches its adapter.
            if (currentTask != null) {
                currentTask.cancel(true);
                currentTask = null;
            }
            currentTask = new QueryTask();
            currentTask.execute();
        }
    }
    
    /**
     * Renders search results. Each row's button click reaches the activity's onClick, which reads
     * the button's tag to learn which person was picked.
     */
    class MyAdapter extends ArrayAdapter<BasePeople> {

        LayoutInflater mInflater = null;
        
        public MyAdapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.connect_item, parent, false);
                Button btn = (Button)view.findViewById(R.id.btn);
                // The listener is set once, when the row is inflated. Recycled rows keep it and
                // only get a new tag below.
                btn.setOnClickListener(ConnectActivity.this);
            }
            else {
                view = convertView;
            }
            
            TextView tv = (TextView)view.findViewById(R.id.text1);
            BasePeople p = getItem(position);
            tv.setText(p.name);
            
            tv = (TextView)view.findViewById(R.id.text2);
            // The common-friends line is hidden when the count is absent. QueryTask turns a count
            // of "0" into null, so such rows hide it too.
            if (!TextUtils.isEmpty(p.comm_friends_count)) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(getString(R.string.comm_friends, p.comm_friends_count));
            }
            else {
                tv.setVisibility(View.GONE);
            }
            
            ImageView iv = (ImageView)view.findViewById(R.id.image);
            ImageLoader.getInstance().displayImage(p.url, iv);
            Button btn = (Button)view.findViewById(R.id.btn);
            // The tag must be reset on every bind, because a recycled button would otherwise still
            // point at the person of its old row.
            btn.setTag(p);
            return view;
        }
    }
    
    /**
     * Runs one search into a fresh adapter. The adapter is attached to the list only in
     * onPostExecute, on the UI thread.
     */
    class QueryTask extends AsyncTask<Void, Void, Void> {
        
        /**
         * Copied from currentQuery in onPreExecute, so later edits to the field don't change what
         * this task sends.
         */
        String myQuery = null;
        MyAdapter mAdapter = new MyAdapter(ConnectActivity.this);
        /**
         * Set when the server replies with an error_code object; onPostExecute then offers a new
         * login.
         */
        boolean needNewToken = false;
        
        @Override
        protected Void doInBackground(Void... params) {
            TelephonyManager tm = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String token = null;
            String uid = null;
            // Token and uid come from the global login state of the chosen network. For any other
            // type both stay null and are sent as the text "null".
            switch (type) {
            case BasePeople.TYPE_WEIBO:
                token = Global.gWeiboToken.token.getToken();
                uid = Global.gWeiboToken.uid;
                break;
            case BasePeople.TYPE_QQ:
                token = Global.gTencentToken.token.getToken();
                uid = Global.gTencentToken.uid;
                break;
            case BasePeople.TYPE_RENREN:
                uid = String.valueOf(Global.gRenren.getUserId());
                // Renren's token is read from a preferences file whose name ends in the user id.
                // If that file has no token, the file without the id suffix is tried.
                token = getSharedPreferences("renren_sdk_config_2_" + Global.gRenren.getUserId(), MODE_PRIVATE)
                        .getString("access_token", "");
                if (TextUtils.isEmpty(token)) {
                    token = getSharedPreferences("renren_sdk_config_2_", MODE_PRIVATE)
                            .getString("access_token", "");
                }
                break;
            }
            
            String IMEI = tm.getDeviceId();
            
            if (ConnectActivity.this.name == null) ConnectActivity.this.name = "";
            if (myQuery == null) myQuery = "";
            
            // The IMEI is appended straight after the base search URL. name, phone and query are
            // URL-encoded with the platform default charset, and String.valueOf turns a null phone
            // into the text "null".
            String url = RequestURLs.getSearchURL(ConnectActivity.this) 
                    + IMEI
                    + "&type=" + type
                    + "&token=" + token
                    + "&uid=" + uid
                    + "&name=" + URLEncoder.encode(ConnectActivity.this.name)
                    + "&phone=" + URLEncoder.encode(String.valueOf(phone))
                    + "&query=" + URLEncoder.encode(myQuery);
            
            String response = Utils.getUrl(url);
            
            // A reply that is not a JSON object throws here, and the exception is ignored so the
            // array parse below runs. An error object clears only the QQ token, but it sets
            // needNewToken for every type.
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.has("error_code")) {
                    String code = obj.getString("error_code");
                    Log.e(TAG, code);
                    switch (type) {
                    case BasePeople.TYPE_QQ:
                        Global.gTencentToken.clear(ConnectActivity.this);
                        break;
                    }
                    needNewToken = true;
                    return null;
                }
            }
            catch (Exception e) {
            }
            
            try {
                // A normal reply is an array of objects with name, uid and avatar, plus an
                // optional sfc common-friends count. A missing key or a non-array reply stops
                // parsing, and the rows added so far are kept.
                JSONArray arr = new JSONArray(response);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    BasePeople p = new BasePeople();
                    p.type = ConnectActivity.this.type;
                    p.name = obj.getString("name");
                    p.uid = obj.getString("uid");
                    p.url = obj.getString("avatar");
                    if (obj.has("sfc")) {
                        p.comm_friends_count = obj.getString("sfc");
                        if (p.comm_friends_count.equals("0")) p.comm_friends_count = null;
                    }
                    
                    mAdapter.add(p);
                }
            }
            catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the snapshot matches the query
            // startSearch just stored.
            myQuery = currentQuery;
            progress.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            currentTask = null;
            // The fixed warning message asks the user to log in again; the positive button starts
            // that login.
            if (needNewToken) {
                AlertDialog.Builder ab = new AlertDialog.Builder(ConnectActivity.this);
                ab.setTitle(R.string.dialog_warning_title);
                ab.setMessage("您的授权过期了, 请注销后重新登录！");
                ab.setNegativeButton(android.R.string.cancel, null);
                ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Starts a new Tencent login with scope "all" and this activity as its
                        // listener.
                        mTencent.login(ConnectActivity.this, "all", ConnectActivity.this);
                    }
                });
                ab.show();
            }
            // Results are attached and the progress view hidden only when currentQuery still
            // equals the query this task ran; otherwise the progress view stays visible.
            if ( myQuery.equals(currentQuery) ) {
                progress.setVisibility(View.GONE);
                mList.setAdapter(mAdapter);
            }
        }
    }
    
    /**
     * Binds currentPeople to the contact. The network ids get a w, q or r prefix to form owner_uid
     * and bind_uid, and values collects that network's id and nick columns for the match row.
     */
    class ConnectTask extends AsyncTask<String, Void, Void> {
        
        ProgressDialogFragment dialog = null;
        boolean succ = false;
        String err_msg = "";
        boolean no_phone_skip = false;
        
        @Override
        protected Void doInBackground(String... params) {
            TelephonyManager tm = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String IMEI = tm.getDeviceId();
            
            String owner_uid = null;
            String bind_uid = null;
            ContentValues values = new ContentValues();
            switch (type) {
            case BasePeople.TYPE_WEIBO:
                MobclickAgent.onEvent(getApplicationContext(), "connect_weibo2");
                // For example, a Weibo owner with uid 123 who picks a person with uid 456 sends
                // owner_uid=w123 and bind_uid=w456.
                owner_uid = "w" + Global.gWeiboToken.uid;
                bind_uid = "w" + currentPeople.uid;
                values.put("weibo_id", currentPeople.uid);
                values.put("weibo_nick", currentPeople.name);
                break;
            case BasePeople.TYPE_QQ:
                MobclickAgent.onEvent(getApplicationContext(), "connect_qq2");
                owner_uid = "q" + Global.gTencentToken.uid;
                bind_uid = "q" + currentPeople.uid;
                values.put("qq_id", currentPeople.uid);
                values.put("qq_nick", currentPeople.name);
                break;
            case BasePeople.TYPE_RENREN:
                MobclickAgent.onEvent(getApplicationContext(), "connect_renren2");
                owner_uid = "r" + Global.gRenren.getUserId();
                bind_uid = "r" + currentPeople.uid;
                values.put("renren_id", currentPeople.uid);
                values.put("renren_nick", currentPeople.name);
                break;
            }
            
            // Without a phone number the server bind is skipped and only the local match is saved
            if (phone.length() == 0) {
                no_phone_skip = true;
            }
            
            try {
                // Only phone is URL-encoded; the IMEI and both uids are appended as they are.
                String url = "http://open.api.example/taotao/v1/bind?" +
                "imei=" + IMEI
                + "&owner_uid=" + owner_uid
                + "&bind_uid=" + bind_uid
                + "&phone=" + URLEncoder.encode(phone);
                String response = null;
                if (!no_phone_skip) {
                    response = Utils.getUrl(url);
                }
                // Success means either a skipped bind (no phone) or a server reply containing the
                // text success. A null reply while a phone is present falls through, and succ
                // stays false.
                if (response != null || no_phone_skip) {
                    succ = no_phone_skip || response.contains("success");
                    if (succ) {
                        // An existing row for this lookupKey gets only its network id and nick
                        // columns updated. contact_id and lookupKey are added to values only when
                        // a new row is inserted.
                        Cursor c = getContentResolver().query(DBContentProvider.MATCH_CONTENT_URI, 
                                null, "lookupKey=?", new String[] { lookupKey }, null);
                        if (c != null) {
                            if (c.getCount() > 0) {
                                getContentResolver().update(DBContentProvider.MATCH_CONTENT_URI, values, 
                                        "lookupKey=?", new String[] { lookupKey });
                            }
                            else {
                                values.put("contact_id", contact_id);
                                values.put("lookupKey", lookupKey);
                                getContentResolver().insert(DBContentProvider.MATCH_CONTENT_URI, values);
                            }
                            c.close();
                        }
                        // The caller receives the prefixed bind uid in the uid extra. finish is
                        // requested here, before onPostExecute dismisses the dialog and shows the
                        // result toast.
                        Intent intent = new Intent();
                        intent.putExtra("uid", bind_uid);
                        setResult(RESULT_OK, intent);
                        ConnectActivity.this.finish();
                    }
                    else {
                        Log.e(TAG, response);
                    }
                }
            }
            catch ( Exception e ) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialogFragment.newInstance(getString(R.string.connect_dialog));
            dialog.show(getSupportFragmentManager(), "dialog");
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Any exception from dismissing the dialog is ignored, so the result toast below is
            // still shown.
            try { dialog.dismiss(); } catch (Exception e) {}
            Toast.makeText(ConnectActivity.this, succ? R.string.connect_succ : R.string.connect_failed, Toast.LENGTH_LONG).show();
        }
    }
}
