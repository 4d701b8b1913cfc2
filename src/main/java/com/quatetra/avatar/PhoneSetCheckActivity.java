/*
 * Runs a two-step phone verification screen: the first page takes a phone number and the second
 * takes the SMS code. Pressing next on the first page switches to the code page at once and starts
 * SavePhoneAndSendValidCodeTask, which registers the number with the server and, if that succeeds,
 * requests a code; if it fails, it returns to the number page. Submitting a code runs
 * ValidPhoneTask, which finishes with RESULT_OK on success. The field next tracks the visible
 * page, and a persisted pending flag in Global lets onNewIntent reopen on the code page.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.PhoneConstant;
import com.quatetra.constant.RequestURLs;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PhoneSetCheckActivity extends Activity implements
		View.OnClickListener {
	EditText phone_set_edit;
	EditText code_edit;
	TextView lable_phone;
	Button next_btn;
	/**
	 * phone_set and phone_check are the two page containers; showPage2 and back each show one and
	 * hide the other.
	 */
	View phone_set;
	View phone_check;
	/**
	 * True while the number page is active; next(), back() and showPage2 branch on it, so it must
	 * stay in step with which container is visible.
	 */
	boolean next = true;
	/**
	 * Read from the launching intent with a default of 0, and returned unchanged in the result
	 * intent after a successful check.
	 */
	int invite_type;
	public static final String FROM= "from";
	public static final String FROM_EDIT = "from_edit";//表示从设置页面进来
	public static final String FROM_ADD_AVATAR = "from_add_avatar";//表示从添加头像界面进来
	public static final String FROM_UNLOCK_THEME= "from_unlock_theme";//表示从解锁主题界面进来
	/**
	 * Value of the FROM extra, possibly null; only FROM_ADD_AVATAR changes behavior here, choosing
	 * the message text and the analytics event.
	 */
	String from;
	String phoneNumber ;
	TextView skip;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_set_check);
		Global.init(this);
		invite_type = getIntent().getIntExtra("invite_type", 0);
		from = getIntent().getStringExtra(FROM);
		// The emptiness check guards the equals call; an absent extra keeps the layout's default
		// message.
		if(!TextUtils.isEmpty(from)){
			TextView tv = (TextView)findViewById(R.id.phone_check_msg);
			if(from.equals(FROM_ADD_AVATAR)){
				tv.setText(getString(R.string.phone_check_msg1));
			}
		}
		phone_set = findViewById(R.id.phone_set);
		phone_check = findViewById(R.id.phone_check);
		phone_set_edit = (EditText) findViewById(R.id.phone_set_edit);
		// The previously saved number prefills the field so the user can resend without retyping.
		phoneNumber = Global.getPrefPhone(this);
		if(!TextUtils.isEmpty(phoneNumber)){
			phone_set_edit.setText(phoneNumber);
		}
		code_edit = (EditText) findViewById(R.id.code_edit);
		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		next_btn = (Button) findViewById(R.id.next_btn);
		next_btn.setOnClickListener(this);
		skip = (TextView)findViewById(R.id.skip);
		// Underlined label that acts as a link; tapping it calls skip().
		skip.setText(Html.fromHtml("<u>没收到短信，点此跳过验证</u>"));
		skip.setOnClickListener(this);
		lable_phone = (TextView) findViewById(R.id.lable_phone);
		// Reuses the onNewIntent logic so a fresh launch with a pending verification opens
		// directly on the code page, showing the saved number.
		onNewIntent(getIntent());
	}

	@Override
    protected void onNewIntent(Intent intent) {
	    // The pending flag is set only after a save succeeds, and is cleared by back, skip and a
	    // successful check.
	    if(Global.getPhoneValidState(this)){
	    	showPage2();
	    	String p = Global.getPrefPhone(this);
	    	lable_phone.setText(p);
	    }
	    super.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is not called for the back key, so only back() handles it; on the code page this
		// returns to the number page instead of closing.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			back();
			return false;
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only changes the UI and the next field; it does not touch the pending flag.
	 */
	private void showPage2() {
		next_btn.setText(R.string.sumbit);
		phone_check.setVisibility(View.VISIBLE);
		phone_set.setVisibility(View.GONE);
		next = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			back();
			break;
		case R.id.next_btn:
			next();
			break;
		case R.id.skip:
			skip();
			break;
		}
	}
	
	/**
	 * Leaves without verifying: it clears the pending flag but still reports RESULT_OK, with no
	 * result intent, unlike a successful check which attaches invite_type.
	 */
	private void skip(){
		Global.setPhoneValidState(this, false);
		this.setResult(RESULT_OK);
		this.finish();
	}
	
	/**
	 * Always clears the pending flag. On the number page it finishes; on the code page it undoes
	 * showPage2. SavePhoneAndSendValidCodeTask also calls it when saving fails.
	 */
	private void back() {
		Global.setPhoneValidState(this, false);
		if(next){
			this.finish();
		}else{
			next = true;
			next_btn.setText(R.string.next);
			phone_check.setVisibility(View.GONE);
			phone_set.setVisibility(View.VISIBLE);
		}
	}

	private void next(){
		if(next){
			String phone = phone_set_edit.getText().toString();
			if(TextUtils.isEmpty(phone)){
				showToast("请输入手机号");
			}else{
				// The code page is shown before the request finishes; if the save fails, the
				// task's onPostExecute calls back() to return here.
				showPage2();
				// Normalizes the number: trims it, removes every '+' and '-', then drops a leading
				// 86. For example, "+86-13800000000" becomes "8613800000000" and then
				// "13800000000".
				String p = phone.trim().replace("+", "").replace("-", "");
				if(p.startsWith("86")){
					p = p.substring(2);
				}
				lable_phone.setText(p);
				// The normalized value, not the raw field text, is sent and, on success, saved as
				// the phone.
				new SavePhoneAndSendValidCodeTask(p).execute();
			}
		}else{
			String code = code_edit.getText().toString();
			if(TextUtils.isEmpty(code)){
				showToast("请输入验证码");
			}else{
				// Surrounding whitespace is trimmed from the code before it is sent.
				new ValidPhoneTask(code.trim()).execute();
			}
		}
	}
	
	private void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Sends the entered code to the server and reports the outcome; the spinner dialog's cancel
	 * button dismisses the dialog and cancels the task.
	 */
	class ValidPhoneTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnClickListener{

		ProgressDialog dialog = null;
		Context mContext = null;
		String code = "";
		/**
		 * Set only when the response JSON has a message equal to success, ignoring case; an empty
		 * response, a parse error or any other message leaves it false and shows the failure
		 * alert.
		 */
		boolean succ = false;
		public ValidPhoneTask(String code) {
			this.code = code;
		}
		@Override
		protected void onPreExecute() {
			// The context is captured here on the UI thread and later read by doInBackground.
			mContext = PhoneSetCheckActivity.this;
			dialog = new ProgressDialog(mContext);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(R.string.dialog_warning_title);
			dialog.setMessage(getText(R.string.dialog_saving));
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Query carries the IMEI, the stored account id and the code.
			StringBuilder sb = new StringBuilder(RequestURLs.getValidPhoneURL(mContext));
			sb.append("imei=");
			sb.append(Global.IMEI);
			sb.append("&u_a_id=");
			sb.append(Global.getTaotaoId(mContext));
			sb.append("&code=");
			sb.append(code);
			String url = sb.toString();
			String response = Utils.getUrl(url);
			try {
				if(!TextUtils.isEmpty(response)){
					JSONObject root = new JSONObject(response);
					// import_cnt is optional; when present it is stored through
					// Global.setImportCnt.
					if(root.has("message") && root.getString("message").equalsIgnoreCase("success")){
						succ = true;
						if(root.has("import_cnt")){
							int import_cnt = root.getInt("import_cnt");
							Global.setImportCnt(mContext, import_cnt);
							Log.e("res", "res:"+response);
						}
					}	    
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Dismissal is guarded, and any exception is swallowed, so the result below is still
			// handled.
			try{
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}catch (Exception e) {
			}
			if(succ){
				// Any origin other than FROM_ADD_AVATAR, including none, counts as the settings
				// flow for analytics.
				if(!TextUtils.isEmpty(from) && from.equals(FROM_ADD_AVATAR)){
					MobclickAgent.onEvent(mContext, "ValidPhoneOKInSave");
				}else{
					MobclickAgent.onEvent(mContext, "ValidPhoneOKInSetting");
				}
				new UpdateInfoTask(mContext).execute();
				// VALID marks the phone as verified. Clearing the pending state keeps the next launch
				// from reopening on the code page.
				Global.setPhoneValid(mContext, PhoneConstant.VALID);
				Global.setPhoneValidState(mContext, false);
				showToast("验证成功");
				// The result intent carries invite_type back to the caller.
				Intent intent = new Intent();
				intent.putExtra("invite_type", invite_type);
				PhoneSetCheckActivity.this.setResult(RESULT_OK,intent);
				PhoneSetCheckActivity.this.finish();
			}else {
				// On failure the screen stays on the code page so the user can retry.
				AlertDialog.Builder ab = new AlertDialog.Builder(PhoneSetCheckActivity.this);
				ab.setTitle("消息");
				ab.setMessage("验证失败，请检查验证码是否正确");
				ab.setPositiveButton("确定", null);
				ab.create().show();
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			this.cancel(true);
		}
	}
	
	/**
	 * Makes two sequential requests on one background thread: it uploads the phone with the social
	 * account ids and IMEI, then, only if that reply's message is success, requests the SMS code.
	 */
	class SavePhoneAndSendValidCodeTask extends AsyncTask<Void, Void, Void>{

		boolean succ = false;
		String phone;
		/**
		 * Server-assigned account id; stays -1 when the reply has no id.
		 */
		int uid = -1;
		Context mContext = null;
		
		public SavePhoneAndSendValidCodeTask(String phone) {
			this.phone = phone;
			// Captured in the constructor, which runs where execute is called on the UI thread.
			mContext = PhoneSetCheckActivity.this;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			StringBuilder urlSB = new StringBuilder(RequestURLs.getUploadAvatarURL(mContext));
			urlSB.append("ruid=");
			urlSB.append(Global.gRenren.getUserId());
			urlSB.append("&wuid=");
			urlSB.append(Global.gWeiboToken.uid);
			urlSB.append("&quid=");
			urlSB.append(Global.gTencentToken.uid);
			urlSB.append("&imei=");
			urlSB.append(Global.IMEI);
			urlSB.append("&phone=");
			urlSB.append(phone);
			HttpURLConnection httpUrlConnection = null;
			try {
				URL url = new URL(urlSB.toString());
				httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
				httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
				InputStream is = null;
				// Non-200 replies are still read, from the error stream, so a JSON body in an
				// error reply is parsed the same way.
				if(httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){//200
					is = httpUrlConnection.getInputStream();
				}else{
					is = httpUrlConnection.getErrorStream();
				}
				String result = Utils.read(is);
				if(result != null){
					try {
						JSONObject root = new JSONObject(result);
						// getString throws when message is absent, which also skips storing the id
						// and leaves succ false.
						String message = root.getString("message");
						// The id is stored even when message is not success; the code request
						// below reads it back through Global.getTaotaoId.
						if(root.has("id"))
						{
							uid = root.getInt("id");
							Global.setTaotaoId(mContext, uid);
			            }
						if(message.equalsIgnoreCase("success")){
							succ = true;
						}
					} catch (Exception e) {
				    }
				}
			} catch (Exception e) {
			} finally {
				// Disconnects whether the request completed or threw.
				if (httpUrlConnection != null) {
					httpUrlConnection.disconnect();
					httpUrlConnection = null;
				}
			}
			// Its response is ignored, so succ reflects only the save request.
			if(succ){
				StringBuilder sb = new StringBuilder(RequestURLs.getSendValidCodeURL(mContext));
				sb.append("imei=");
				sb.append(Global.IMEI);
				sb.append("&u_a_id=");
				sb.append(Global.getTaotaoId(mContext));
				sb.append("&phone=");
				sb.append(phone);
				String url = sb.toString();
				Utils.getUrl(url);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(succ){
				// Stores the number being verified; it prefills the field the next time the screen
				// opens.
				Global.setPhoneNum(mContext, phone);
				// UNVALID marks the saved phone as unverified. The pending state true makes a reopened
				// screen land on the code page.
				Global.setPhoneValid(mContext, PhoneConstant.UNVALID);
				showToast("短信正在发送，请稍候");
				Global.setPhoneValidState(mContext, true);
			}else{
				showToast("保存失败，请检查后重试");
				// This runs while the code page is showing, so back() returns to the number page
				// and clears the pending flag.
				back();
			}
			super.onPostExecute(result);
		}	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session reporting, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
