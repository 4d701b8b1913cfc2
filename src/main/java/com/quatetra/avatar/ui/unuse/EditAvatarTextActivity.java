/*
 * Picks the text and its colour for EditAvatarActivity. Each of five buttons selects one colour,
 * and OK returns the text together with the last colour picked. Unlike the design text screen,
 * empty text is returned as it is, and back closes with no animation.
 */
package com.quatetra.avatar.ui.unuse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.quatetra.avatar.R;

/**
 * Text and colour for EditAvatarActivity: returns "text" and "colorID" (a colour resource id).
 */
public class EditAvatarTextActivity extends Activity implements View.OnClickListener {
	/**
	 * BTNS and COLORS are parallel arrays: the button at index i selects the colour at index i, so
	 * the two must keep the same length and order.
	 */
	static final int[] BTNS = { R.id.color_btn_1, R.id.color_btn_2, R.id.color_btn_3,
			R.id.color_btn_4, R.id.color_btn_5 };
	static final int[] COLORS = { R.color.text_color_1, R.color.text_color_2,
			R.color.text_color_3, R.color.text_color_4, R.color.text_color_5 };

	EditText et;
	/**
	 * Starts at the first colour, so OK without any colour tap still returns a valid resource id.
	 */
	int colorID = R.color.text_color_1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_avatar_text);
		et = (EditText) findViewById(R.id.edit_text);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		for (int id : BTNS) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_btn) {
			finish();
		} else if (id == R.id.ok_btn) {
			Intent data = new Intent();
			// The text is not checked here, so it may be empty.
			data.putExtra("text", et.getText().toString());
			data.putExtra("colorID", colorID);
			setResult(RESULT_OK, data);
			finish();
		} else {
			for (int i = 0; i < BTNS.length; i++) {
				if (BTNS[i] == id) {
					colorID = COLORS[i];
					// Tints the input to preview the pick. The value returned is the resource id,
					// not the resolved colour.
					et.setTextColor(getResources().getColor(colorID));
				}
			}
		}
	}
}
