/*
 * Screen for editing an avatar. Tapping the image opens a picker and the text button opens a text
 * editor, both as activities started for a result that onActivityResult handles by request code.
 * On start, MyTask downloads one fixed thumbnail in the background, then shows it and inserts it
 * into the device's image gallery. Analytics sessions are tracked in onResume and onPause.
 */
package com.quatetra.avatar.ui.unuse;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.quatetra.avatar.EditAvatarPickActiviy;
import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class EditAvatarActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = EditAvatarActivity.class.getName();
	/**
	 * Request codes tell onActivityResult which child activity returned.
	 */
	private static final int EDIT_TEXT_REQ_CODE = 0;
	private static final int PICK_IMAGE_REQ_CODE = 1;
	
	ImageView iv;
	Button editTextBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_avatar);
		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		iv = (ImageView) findViewById(R.id.avatar_image);
		iv.setOnClickListener(this);
		editTextBtn = (Button)findViewById(R.id.edit_text_btn);
		editTextBtn.setOnClickListener(this);
		new MyTask().execute();
	}
	
	@Override
	public void onClick(View v) {
		Intent i = null;
		switch(v.getId()){
		case R.id.back_btn:
			finish();
			break;
		case R.id.avatar_image:
			i = new Intent(this, EditAvatarPickActiviy.class);
			startActivityForResult(i, PICK_IMAGE_REQ_CODE);
			break;
		case R.id.edit_text_btn:
			i = new Intent(this, EditAvatarTextActivity.class);
			startActivityForResult(i, EDIT_TEXT_REQ_CODE);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result returns early, so super.onActivityResult is skipped for those.
		if(resultCode != Activity.RESULT_OK){
			return;
		}
		if(requestCode == EDIT_TEXT_REQ_CODE){
			if(data != null && data.hasExtra("text")){
				String text = data.getStringExtra("text");
				// colorID is a color resource id, defaulting to text_color_1, and is resolved
				// through getColor before being applied.
				int resColorID = data.getIntExtra("colorID", R.color.text_color_1);
				Log.d("EditAvatarActivity", String.valueOf(resColorID));
				editTextBtn.setText(text);
				editTextBtn.setTextColor(getResources().getColor(resColorID));
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		}else if(requestCode == PICK_IMAGE_REQ_CODE){
			Toast.makeText(this,"avatar_image", Toast.LENGTH_LONG).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are paired so the analytics library can time each
		// session of this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * bmp is written on the background thread and read in onPostExecute on the UI thread, which
	 * runs after doInBackground finishes.
	 */
	class MyTask extends AsyncTask<Void, Void, Void>{
		
		Bitmap bmp;
		@Override
		protected Void doInBackground(Void... params) {
			String image_url = "http://tp.company.example/avatar_theme/thumbnail_img/0003.jpg";
			bmp = Utils.getImage(image_url);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			iv.setImageBitmap(bmp);
			try {
				ContentResolver cr = EditAvatarActivity.this.getContentResolver();
				// A failed insert returns null rather than throwing.
				if (MediaStore.Images.Media.insertImage(cr, bmp, "test.jpg", "") != null)
					Toast.makeText(EditAvatarActivity.this, "保存成功!" , Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				// Insert failures are only logged with their stack trace; no message is shown to
				// the user.
				Log.e(TAG, Log.getStackTraceString(e));
			}
			super.onPostExecute(result);
		}
		
	}

}
