/*
 * Lets the user edit share text before sharing. onCreate reads the text, picture URL and type from
 * intent extras and shows the static shareBmp if a caller set it. The share button returns
 * RESULT_OK with the edited text, falling back to the original, plus the URL and type unchanged.
 * The back button only finishes.
 */
package com.quatetra.avatar.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.quatetra.avatar.R;

public class SNSShareEditActivity extends Activity implements View.OnClickListener {

	public static final String EXTRA_SHARE_TEXT = "share_text";
	public static final String EXTRA_SHARE_PIC_URL = "share_pic_url";
	public static final String EXTRA_SHARE_TYPE = "share_type";
	/**
	 * Must be assigned before this screen starts, because it is read only in onCreate.
	 */
	public static Bitmap shareBmp = null;

	private static final String TAG = SNSShareEditActivity.class.getName();

	ImageView iv;
	EditText et;
	String mShareText, mSharePicUrl;
	int mShareType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sns_share_edit);
		iv = (ImageView) findViewById(R.id.image);
		et = (EditText) findViewById(R.id.share_content);
		View btn = findViewById(R.id.share_btn);
		btn.setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);

		Intent intent = getIntent();
		mShareText = intent.getStringExtra(EXTRA_SHARE_TEXT);
		mSharePicUrl = intent.getStringExtra(EXTRA_SHARE_PIC_URL);
		// An absent type extra becomes 0.
		mShareType = intent.getIntExtra(EXTRA_SHARE_TYPE, 0);
		et.setText(mShareText);
		if (shareBmp != null)
			iv.setImageBitmap(shareBmp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_btn:
			Intent intent = new Intent();
			String text = et.getText().toString();
			// An emptied field sends back the text that came in rather than an empty string.
			if (!TextUtils.isEmpty(text))
				intent.putExtra(EXTRA_SHARE_TEXT, text);
			else
				intent.putExtra(EXTRA_SHARE_TEXT, mShareText);
			intent.putExtra(EXTRA_SHARE_PIC_URL, mSharePicUrl);
			intent.putExtra(EXTRA_SHARE_TYPE, mShareType);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.back_btn:
			// No setResult is called here, so the caller gets RESULT_CANCELED.
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;

		}
	}

}
