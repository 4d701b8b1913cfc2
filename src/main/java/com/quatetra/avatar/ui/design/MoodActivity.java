/*
 * Lets the user either write a mood text or fill in a contact card, each on its own tab, and send
 * it to a remote API, returning the URL the server gives back to the calling activity. onCreate
 * wires the views, prefills the mood text from the intent's "mood_text" extra and selects the
 * first tab. onClick switches tabs, focuses card fields and routes the confirm button to ok, which
 * picks PostMood or PostCard from currentTab. Switching to the card tab starts GetCard to fill the
 * card fields when the phone check passes. The three AsyncTasks share the activity's EditText
 * fields and Global's device and user identifiers, and a successful post ends the activity with
 * RESULT_OK.
 */
package com.quatetra.avatar.ui.design;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.PhoneConstant;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MoodActivity extends Activity implements View.OnClickListener {

	private static final String TAG = MoodActivity.class.getName();

	View ok_btn;
	EditText et, et_name, et_qq, et_weibo, et_weixin, et_sign;

	View[] btns = new View[2];
	View tab1, tab2, tab3;
	/**
	 * Index into btns of the selected tab button; -1 means none, so the first switchTab call has
	 * nothing to deselect.
	 */
	int currentTab = -1;
	
	/**
	 * Placeholder text; a card field whose whole content equals it is cleared when that field is
	 * clicked.
	 */
	String input = "点击输入";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mood);

		btns[0] = findViewById(R.id.btn1);
		btns[1] = findViewById(R.id.btn2);

		tab1 = findViewById(R.id.tab1);
		tab2 = findViewById(R.id.tab2);
		// Only tab1 starts visible, matching the switchTab(0) call below.
		tab2.setVisibility(View.GONE);
		
		tab3 = findViewById(R.id.tab3);
		tab3.setVisibility(View.GONE);

		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);

		for (int i = 0; i < btns.length; i++) {
			btns[i].setOnClickListener(this);
		}

		ok_btn = findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(this);

		et_name = (EditText) findViewById(R.id.et_name);
		et_qq = (EditText) findViewById(R.id.et_qq);
		et_weibo = (EditText) findViewById(R.id.et_weibo);
		et_weixin = (EditText) findViewById(R.id.et_weixin);
		et_sign = (EditText) findViewById(R.id.et_sign);

		et = (EditText) findViewById(R.id.edit_text);
		
		String mood_text = getIntent().getStringExtra("mood_text");
		if(!TextUtils.isEmpty(mood_text)) {
			et.setText(mood_text);
		}
		
		switchTab(0);
		
		// Each row container carries its EditText as the view tag, so one onClick case can focus
		// whichever field the row holds.
		View l = findViewById(R.id.l_name);
		l.setTag(et_name);
		l.setOnClickListener(this);
		
		l = findViewById(R.id.l_qq);
		l.setTag(et_qq);
		l.setOnClickListener(this);
		
		l = findViewById(R.id.l_weibo);
		l.setTag(et_weibo);
		l.setOnClickListener(this);
		
		l = findViewById(R.id.l_weixin);
		l.setTag(et_weixin);
		l.setOnClickListener(this);
		
		l = findViewById(R.id.l_sign);
		l.setTag(et_sign);
		l.setOnClickListener(this);
		
		
	}

	/**
	 * Moves only the selected state between the two tab buttons; callers set tab visibility
	 * themselves. From -1, switchTab(0) selects btns[0]; a later switchTab(1) deselects btns[0]
	 * and selects btns[1]; passing the current index does nothing.
	 */
	void switchTab(int idx) {
		if (idx != currentTab) {
			if (currentTab >= 0)
				btns[currentTab].setSelected(false);
			currentTab = idx;
			if (currentTab >= 0)
				btns[currentTab].setSelected(true);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		// Called after finish so the closing transition gets the slide-out exit animation and no
		// enter animation.
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		
		switch (vid) {
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.ok_btn:
			ok();
			break;
		case R.id.btn1:
			switchTab(0);
			tab1.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.GONE);
			tab3.setVisibility(View.GONE);
			ok_btn.setVisibility(View.VISIBLE);
			break;
		case R.id.btn2:
			switchTab(1);
			tab1.setVisibility(View.GONE);
			
			// An invalid phone state shows tab3 instead of the card form and hides the confirm
			// button while keeping its space, and GetCard is not started.
			int s = Global.getPhoneValid(this);
			if(s == PhoneConstant.UNVALID){
				tab3.setVisibility(View.VISIBLE);
				tab2.setVisibility(View.GONE);
				
				ok_btn.setVisibility(View.INVISIBLE);
				break;
			}
			
			tab3.setVisibility(View.GONE);
			tab2.setVisibility(View.VISIBLE);
			ok_btn.setVisibility(View.VISIBLE);
			// Every switch to a valid card tab refetches the card, overwriting fields with each
			// non-empty server value.
			new GetCard().execute();
			break;
		case R.id.l_name:
		case R.id.l_qq:
		case R.id.l_weibo:
		case R.id.l_weixin:
		case R.id.l_sign:
			EditText ett = (EditText) v.getTag();
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(ett, 0);
			String text = ett.getText().toString();
			ett.requestFocus();
			// Puts the cursor after any existing text, or at 0 when the field is empty.
			ett.setSelection(TextUtils.isEmpty(text) ? 0 : text.length());
			break;
		case R.id.et_name:
		case R.id.et_qq:
		case R.id.et_weibo:
		case R.id.et_weixin:
		case R.id.et_sign:
			EditText edit = (EditText)v;
			if(!TextUtils.isEmpty(edit.getText())) {
				String text2 = edit.getText().toString();
				if(text2.equals(input))
					edit.setText("");
			}
		}
	}

	private void ok() {
		// currentTab decides what is submitted; with -1 nothing happens, though onCreate sets it
		// to 0.
		if(currentTab == 0) {
			MobclickAgent.onEvent(this, "moodClickOk");
			
			if(!TextUtils.isEmpty(et.getText())) {
				new PostMood().execute();
			} else {
				Toast.makeText(this, "你还没有填写心情密语~", Toast.LENGTH_LONG).show();
			}
		} else if(currentTab == 1) {
			MobclickAgent.onEvent(this, "userCardClickOk");
			
			// hasCard is true only when all five fields are empty, so the card is posted when at
			// least one field is filled.
			if(!hasCard()) {
				new PostCard().execute();
			} else {
				Toast.makeText(this, "你还没有填写你的名片信息~", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	//true when every card field is empty
	private boolean hasCard() {
		return TextUtils.isEmpty(et_name.getText())
				&& TextUtils.isEmpty(et_qq.getText())
				&& TextUtils.isEmpty(et_weibo.getText())
				&& TextUtils.isEmpty(et_weixin.getText())
				&& TextUtils.isEmpty(et_sign.getText());
	}

	/**
	 * Posts the mood text and, when a URL comes back, finishes with it as the result.
	 */
	class PostMood extends AsyncTask<Void, Void, Void> {

		private String mood_url;
		private String text;
		
		@Override
		protected void onPreExecute() {
			// The text is captured on the UI thread before doInBackground runs, and the same
			// string is returned as mood_text on success.
			text = et.getText().toString();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if(!TextUtils.isEmpty(text)) {
				// The device IMEI goes in the query string; the JSON body holds only the text.
				String url = "http://api.avatar.example/taotao/v1/post_mood_text?imei=";

				JSONObject json = new JSONObject();
				try {
					json.put("text", text);
				} catch (JSONException e) {
				}

				String postPsd = json.toString();

				StringBuilder sb = new StringBuilder(url);
				sb.append(Global.IMEI);
				String s = Utils.doJSONLPost(sb.toString(), postPsd);
				// mood_url stays null if the response is empty, unparsable or has no "url" key,
				// and onPostExecute then shows the failure toast and keeps the activity open.
				if (!TextUtils.isEmpty(s)) {
					try {
						JSONObject resobject = new JSONObject(s);
						if (resobject.has("url")) {
							mood_url = resobject.getString("url");
						}
					} catch (JSONException e) {
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (TextUtils.isEmpty(mood_url)) {
				Toast.makeText(MoodActivity.this, "心情密语提交失败，请稍后再试", Toast.LENGTH_LONG).show();
				return;
			}
			// The caller receives both the server URL and the submitted text, then this activity
			// closes.
			Intent i = new Intent();
			i.putExtra("mood_url", mood_url);
			i.putExtra("mood_text", text);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

	class PostCard extends AsyncTask<Void, Void, Void> {
		private String card_url;
		private Context mContext;

		@Override
		protected void onPreExecute() {
			mContext = MoodActivity.this;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// name, qq, weibo, weixin, sign
			JSONObject json = new JSONObject();
			try {
				JSONObject data = new JSONObject();

				data.put("name", et_name.getText().toString());
				data.put("qq", et_qq.getText().toString());
				data.put("weibo", et_weibo.getText().toString());
				data.put("weixin", et_weixin.getText().toString());
				data.put("sign", et_sign.getText().toString());

				json.put("cardinfo", data);
			} catch (JSONException e) {
			}

			// Same endpoint as GetCard; the card is identified by IMEI, stored phone and user id,
			// and the five fields are sent nested under "cardinfo".
			String url = "https://api.avatar.example/taotao/v1/avatar_card?imei=";
			StringBuilder sb = new StringBuilder(url);
			sb.append(Global.IMEI);
			sb.append("&phone=").append(Global.getPrefPhone(mContext));
			sb.append("&u_a_id=").append(Global.getTaotaoId(mContext));
			
			
			String post = json.toString();
			String s = Utils.doJSONLPost(sb.toString(), post);
			
			// As in PostMood, an empty or unparsable reply, or one without "url", leaves card_url
			// null.
			if (!TextUtils.isEmpty(s)) {
				try {
					JSONObject resobject = new JSONObject(s);
					if (resobject.has("url")) {
						card_url = resobject.getString("url");
					}
				} catch (JSONException e) {
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (TextUtils.isEmpty(card_url)) {
				Toast.makeText(MoodActivity.this, "名片保存失败，请稍后再试", Toast.LENGTH_LONG).show();
				return;
			}
			// Unlike PostMood, only card_url is returned, not the card fields.
			Intent i = new Intent();
			i.putExtra("card_url", card_url);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

	/**
	 * Loads the saved card for this device and user, then fills the card fields on the UI thread.
	 */
	class GetCard extends AsyncTask<Void, Void, Void> {
		private String name;
		private String qq;
		private String weibo;
		private String weixin;
		private String sign;

		private Context mContext = null;

		@Override
		protected void onPreExecute() {
			mContext = MoodActivity.this;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = "https://api.avatar.example/taotao/v1/avatar_card?imei=";

			StringBuilder sb = new StringBuilder(url);
			sb.append(Global.IMEI);
			sb.append("&phone=").append(Global.getPrefPhone(mContext));
			sb.append("&u_a_id=").append(Global.getTaotaoId(mContext));
			
			// A JSONException stops parsing at the failing key: if "weibo" is missing, name and qq
			// keep their values while weibo, weixin and sign stay null.
			String s = Utils.getUrl(sb.toString());
			if (!TextUtils.isEmpty(s)) {
				try {
					JSONObject jo = new JSONObject(s);
					JSONObject cardinfo = jo.getJSONObject("cardinfo");
					
					name = cardinfo.getString("name");
					qq = cardinfo.getString("qq");
					weibo = cardinfo.getString("weibo");
					weixin = cardinfo.getString("weixin");
					sign = cardinfo.getString("sign");
				} catch (JSONException e) {}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Null or empty values leave the field as it is, so GetCard never clears what the user
			// typed.
			if(!TextUtils.isEmpty(name)) {
				et_name.setText(name);
			}
			
			if(!TextUtils.isEmpty(qq)) {
				et_qq.setText(qq);
			}
			
			if(!TextUtils.isEmpty(weibo)) {
				et_weibo.setText(weibo);
			}
			
			if(!TextUtils.isEmpty(weixin)) {
				et_weixin.setText(weixin);
			}
			
			if(!TextUtils.isEmpty(sign)) {
				et_sign.setText(sign);
			}
		}
	}
}
