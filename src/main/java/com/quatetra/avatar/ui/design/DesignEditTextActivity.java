/*
 * Asks for the text for the design editor's text widget. OK returns the text to the caller with
 * RESULT_OK, back leaves with no result, and both paths close with the same slide-out animation.
 */
package com.quatetra.avatar.ui.design;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quatetra.avatar.R;

/**
 * Text input for the editor's text widget; returns the typed text as "text".
 */
public class DesignEditTextActivity extends Activity implements View.OnClickListener {
	EditText et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_edit_text);
		et = (EditText) findViewById(R.id.edit_text);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.ok_btn:
			String text = et.getText().toString();
			// Empty input keeps the screen open and shows a toast, so a RESULT_OK from here always
			// carries non-empty text.
			if (TextUtils.isEmpty(text)) {
				Toast.makeText(this, R.string.edit_text_empty, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent data = new Intent();
			data.putExtra("text", text);
			setResult(RESULT_OK, data);
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Finishing without setResult leaves the caller's result as RESULT_CANCELED.
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}
}
