/*
 * Entry screen of the design flow: it obtains a source image, puts it into Global.showImg and
 * starts DesignActivity. The image can come from the camera or photo picker followed by a crop
 * step, or from the in-app avatar gallery. When the launching intent passes false for
 * EXTRA_NO_BACKGROUND, the guide screen is hidden and the picker dialog opens at once. In that
 * mode the activity finishes on cancel or after a successful result. Otherwise a config value read
 * through MobclickAgent picks the guide artwork, and the start button opens the dialog. Every
 * result is handled in onActivityResult, which chains photo capture into cropping before
 * continuing.
 */
package com.quatetra.avatar.ui.design;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;

import com.quatetra.avatar.GalleryTabActivity;
import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class DesignGuideActivity extends Activity {

	public static final String EXTRA_NO_BACKGROUND = "extra_no_background";
	public static final String TAG = DesignGuideActivity.class.getSimpleName();
	public static final int REQUEST_EFFECT = 1009;
	public static final int REQUEST_SELJB = 1010;

	public static final int REQUEST_EDIT_TEXT = 1008;
	public static final int REQUEST_PICK_GALLERY = 1007;

	/**
	 * Defaults to true and is false only when the intent explicitly passes false for
	 * EXTRA_NO_BACKGROUND; finishIfNecessary closes the activity only when this is false.
	 */
	private boolean hasBackground = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_guide);
		View startBtn = findViewById(R.id.start);
		hasBackground = getIntent().getBooleanExtra(
				EXTRA_NO_BACKGROUND, true);
		View root = findViewById(R.id.root);
		if (!hasBackground) {
			root.setVisibility(View.GONE);
			// 如果没有背景，触摸直接退出设计页面
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			selectImage();
		} else {
			// 从友盟获取指定内容，用于切换首页的引导页
			String value = MobclickAgent.getConfigParams(this, "CurrEvent");
			// A missing or non-numeric config value leaves this at 0 because the parse exception
			// is swallowed, and 0 selects the default artwork.
			int currEvent = 0;
			try {
				currEvent = Integer.parseInt(value);
			} catch(Exception ex) { }
			switch (currEvent) {
				case 2: // 春节
					root.setBackgroundResource(R.drawable.design_guide_lny);
					startBtn.setBackgroundResource(R.drawable.design_start_lny);
					break;
				default:
					root.setBackgroundResource(R.drawable.design_guide_normal);
					startBtn.setBackgroundResource(R.drawable.design_start_btn);
					break;
			}
			startBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(DesignGuideActivity.this,
							"clickStartDesign");
					selectImage();
				}
			});
		}
	}

	private void selectImage() {
		// 拍照 / 相册／ 取消
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		final String[] choices = { "拍照/相册", "从头像库选择", "取消" };
		ArrayAdapter<CharSequence> ada = new ArrayAdapter<CharSequence>(this,
				R.layout.alert_choice_item, R.id.alert_choicd_item_tv, choices);
		// A checked item of -1 shows the list with nothing preselected; each tap dismisses the
		// dialog before acting on the choice.
		ab.setSingleChoiceItems(ada, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					// 3024 is the request code that onActivityResult matches to send the returned
					// photo to cropping.
					Utils.takeOrChoosePhoto(DesignGuideActivity.this, 3024);
					break;
				case 1:
					Intent it = new Intent(DesignGuideActivity.this,
							GalleryTabActivity.class);
					it.putExtra(GalleryTabActivity.EXTRA_TYPE, GalleryTabActivity.TYPE_PICK);
					startActivityForResult(it, REQUEST_PICK_GALLERY);
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
					break;
				case 2:
					finishIfNecessary();
					break;
				}
			}
		});
		ab.create().show();
	}
	
	void finishIfNecessary() {
		if (!hasBackground) {
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Non-OK results are ignored entirely, so finishIfNecessary is not called on that path.
		if (resultCode == RESULT_OK) {
			Bitmap bmp = null;
			try {
				switch (requestCode) {
				case REQUEST_PICK_GALLERY:
					String content = data.getStringExtra("g_id");
					if (!TextUtils.isEmpty(content)) {
						// Expects a single leading letter followed by digits; a non-numeric
						// remainder throws NumberFormatException, which the outer catch turns into
						// the failure toast.
						String g_id_str = content.substring(1); // 切掉第一个字母g
						int g_id = Integer.parseInt(g_id_str);
						// 取原图就行，不需要大图
						if (g_id < 10000) {
							bmp = Utils.getResourceImage(this, g_id, false);
						} else { // 扩展头像
							bmp = Utils.getDownloadGallery(this, g_id, false);
						}
					}

					// A bitmap returned in the "data" extra overrides whatever was loaded from the
					// id above.
					Bitmap bmp2 = data.getParcelableExtra("data");

					// 扩展头像不会返回bitmap而是通过data返回，所以可以以此判断
					if (bmp2 != null)
						bmp = bmp2;

					break;
				case 3021:
					bmp = Utils.getCropedImage();
					if(bmp == null){
						Utils.showToast(this, "无法正确获得照片");
						return;
					}
					break;
				case 3024:
					File f = Utils.getPhotoFromResult(this, data);
					Utils.doCropPhoto(this, f);
					// Returns early without starting the designer; only the 3021 branch reads the
					// cropped image, through Utils.getCropedImage.
					return;
				}
				
				Global.showImg = null;
				// A pending Global.designBmp takes priority over the newly picked bitmap and is
				// cleared here, so it is consumed exactly once.
				if (Global.designBmp != null) { // 二次编辑，相当于二次选择
					Global.showImg = Global.designBmp;
					Global.designBmp = null;
				} else if (bmp != null) { //从相册里选择出来默认的宫格图像
					Global.showImg = bmp;
				}
				if (Global.showImg != null) {
					Intent it = new Intent(this, DesignActivity.class);
					it.putExtra(DesignActivity.FROM, DesignActivity.FROM_DESIGN);
					startActivity(it);
					overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				} else {
					// 提示这个可能是网络问题比较卡
					Utils.showToast(this, "当前网络不给力，请选用本地头像");
				}
				// Finishing runs whether or not an image was found, so in no-background mode even
				// a failed pick closes this screen after the toast.
				finishIfNecessary();
			} catch (Exception ex) {
				Utils.showToast(this, "无法正确获得照片");
				finishIfNecessary();
			}
		}
	}




}
