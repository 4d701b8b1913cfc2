/*
 * Runs the avatar design screen, where a background bitmap in a DesignFrameLayout is decorated
 * with sticker, text and QR-code widgets and then saved or handed back to the caller. onCreate
 * wires the main tabs, the text-tool tabs and the sticker, color and font panels, and picks the
 * background from Global.showImg or a default drawable. Most edits launch another activity with
 * startActivityForResult and come back through onActivityResult, which builds widgets or swaps the
 * background; several of those results travel in Global fields rather than in the Intent. The text
 * styling code in onClick, the seek bars and the gravity helpers acts on
 * designCanvas.currentWidget's subView, so it needs a text widget to be selected. The title button
 * flattens the canvas with getMixImage and then either saves it in SaveTask or returns it for
 * FROM_CONTACT.
 */
package com.quatetra.avatar.ui.design;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.avatar.BaseLoginActivity;
import com.quatetra.avatar.FontDownloadActivity;
import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.ShareWxType;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DesignActivity extends BaseLoginActivity implements View.OnClickListener,
		DesignFrameLayout.WidgetSelectingListener, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = DesignActivity.class.getName();

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so each must
	 * stay distinct from the others and from the literal 3021 and 3024 cases.
	 */
	private static final int REQUEST_ADD_TEXT = 1008;
	private static final int REQUEST_EFFECT = 1009;

	/**
	 * Holds the background and every widget, and supplies currentWidget and QRWidget to the
	 * handlers below.
	 */
	private DesignFrameLayout designCanvas;
	ImageView jb_iv, qrcode_iv;
	/**
	 * Last text returned by MoodActivity. It is sent back as an extra so the next mood edit starts
	 * from it.
	 */
	String mood_text;

	public Button title_right_btn;

	/**
	 * curBMP is the base background, taken from Global.showImg, the default drawable or a photo or
	 * gallery result, and it is what the effect screen receives. mixBMP is the flattened canvas
	 * made when saving or returning.
	 */
	Bitmap curBMP = null, mixBMP = null;

	/**
	 * Progress overlay shown while SaveTask runs.
	 */
	View progPanel;

	/**
	 * 图览 是否已经修改过
	 */
	boolean has_edit = false;
	private static final int REQUEST_FONT_DOWN = 1013;
	private static final int REQUEST_EDIT_TEXT = 1012;
	View title_left_btn;
	private static final int REQUEST_MOOD = 1011;
	private static final int REQUEST_SELJB = 1010;
	HorizontalScrollView jb_panel;
	View text_tool_panel;

	/**
	 * 文字背景色 字体颜色 色板
	 */
	View color_panel;
	/**
	 * The swatches and color_alpha_seek act on the text background when color_for_bg is true and
	 * on the text color otherwise. Seek progress is used directly as the alpha in Color.argb.
	 */
	SeekBar color_alpha_seek, font_size_seek;
	boolean color_for_bg; // 设置颜色 用于背景 或 字体
	/**
	 * Launch source read from the FROM extra. It sets the title button label and decides whether
	 * the title button saves and shares or returns the image.
	 */
	int from;
	/* 启动来源 */
	public static final String FROM = "from";
	public static final int FROM_DESIGN = 0, FROM_CONTACT = 1, FROM_WEBSHOW = 2;
	/**
	 * Swatch palette. Index i becomes button id ID_COLOR + i and is stored as a widget's
	 * bgColorIndex, so reordering changes the color of indices already in use. Only the RGB is
	 * kept when applied; alpha comes from the seek bar or from a fixed value.
	 */
	public static final int[] colors = {
			Color.argb(230, 208, 166, 88), Color.argb(230, 165, 196, 79),
			Color.argb(230, 124, 231, 192), Color.argb(230, 102, 170, 199),
			Color.argb(230, 186, 104, 197), Color.argb(230, 223, 112, 164),
			Color.argb(230, 0, 0, 0),  Color.argb(230, 255, 255, 255),

			Color.argb(230, 191, 83, 84), Color.argb(230, 193, 193, 86),
			Color.argb(230, 71, 200, 103), Color.argb(230, 71, 194, 201),
			Color.argb(230, 71, 86, 201), Color.argb(230, 37, 29, 69),
			Color.argb(230, 118, 123, 121),
	};

	/**
	 * 保存图片异步task
	 */
	class SaveTask extends AsyncTask<Void, Void, Void> {
		/**
		 * ret is written in doInBackground and read in onPostExecute on the UI thread to choose
		 * the toast.
		 */
		String msg = null;
		boolean ret = false;

		@Override
		protected void onPreExecute() {
			// The title button stays disabled until onPostExecute, so a second tap cannot start
			// another save while one runs.
			title_right_btn.setEnabled(false);
			progPanel.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			progPanel.setVisibility(View.GONE);
			title_right_btn.setEnabled(true);

			if (ret) {
				msg = "已保存到我的作品与SD卡";
				save_succ_panel.setVisibility(View.VISIBLE);
			} else {
				msg = "保存失败";
			}
			Toast.makeText(DesignActivity.this, msg, Toast.LENGTH_SHORT).show();
			// After 2000 ms the success panel hides and a share screen opens, DesignShareActivity
			// for FROM_WEBSHOW and DesignShareMoreActivity otherwise. This runs whether or not the
			// save succeeded.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					save_succ_panel.setVisibility(View.GONE);
					if (from == FROM_WEBSHOW) {
						startActivity(new Intent(DesignActivity.this,
								DesignShareActivity.class));
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_left_out);
					} else {
						startActivity(new Intent(DesignActivity.this,
								DesignShareMoreActivity.class));
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_left_out);
					}
				}
			}, 2000);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// App-specific external directory. It is null when external storage is unavailable, in
			// which case ret stays false and the failure toast shows.
			File f = getExternalFilesDir("diyimg");
			if (f == null) {
				return null;
			}
			if (!f.exists()) {
				f.mkdirs();
			}
			// Each save gets a new name from getPicSaveFileName.
			ret = Utils.saveBitmap2file(mixBMP,
					new File(f, getPicSaveFileName()));
			return null;
		}
	}

	View save_succ_panel;
	/**
	 * Last result of the effect screen. It replaces the canvas background but not curBMP, so the
	 * next effect run starts again from curBMP.
	 */
	private Bitmap mEffectBitmap = null;
	/**
	 * -1 means no tab is selected. Used by switchTab and clearTab.
	 */
	int currentTab = -1;
	View[] tabs = new View[4];
	View[] text_tabs = new View[5];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_design);
		// Registered here and unregistered in onDestroy. A local broadcast of this action with
		// extra_finish true closes the screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.quatetra.avatar.action_finish"));

		progPanel = findViewById(R.id.prog_panel);

		tabs[0] = findViewById(R.id.tab1);
		tabs[1] = findViewById(R.id.tab2);
		tabs[2] = findViewById(R.id.tab3);
		tabs[3] = findViewById(R.id.tab4);

		text_tabs[0] = findViewById(R.id.design_text);
		text_tabs[1] = findViewById(R.id.design_background);
		text_tabs[2] = findViewById(R.id.design_font);
		text_tabs[3] = findViewById(R.id.design_color);
		text_tabs[4] = findViewById(R.id.design_style);

		// The loop covers four entries of each array. text_tabs has five, so the fifth gets its
		// listener after the loop.
		for (int i = 0; i < 4; ++i) {
			tabs[i].setOnClickListener(this);
			text_tabs[i].setOnClickListener(this);
		}
		text_tabs[4].setOnClickListener(this);

		save_succ_panel = findViewById(R.id.save_succ_panel);

		jb_panel = (HorizontalScrollView) findViewById(R.id.jb_panel);
		text_tool_panel = findViewById(R.id.text_tool_panel);
		color_panel = findViewById(R.id.color_panel);
		color_alpha_seek = (SeekBar) findViewById(R.id.color_alpha_seek);
		color_alpha_seek.setOnSeekBarChangeListener(this);
		font_size_seek = (SeekBar) findViewById(R.id.font_size_seek);
		font_size_seek.setOnSeekBarChangeListener(this);
		font_panel = findViewById(R.id.font_panel);

		style_panel = findViewById(R.id.style_panel);
		// min_font and max_font bound the text size. The seek bar max is their difference, and
		// onProgressChanged applies min_font + progress as a pixel size.
		min_font = (int) Utils.GetPixelFromDpi(this, 8);
		max_font = (int) Utils.GetPixelFromDpi(this, 48);
		font_size_seek.setMax(max_font - min_font);

		alignLeft = findViewById(R.id.design_text_left);
		alignCenH = findViewById(R.id.design_text_cen_h);
		alignRight = findViewById(R.id.design_text_right);
		alignTop = findViewById(R.id.design_text_top);
		alignCenV = findViewById(R.id.design_text_cen_v);
		alignBottom = findViewById(R.id.design_text_bottom);

		alignLeft.setOnClickListener(this);
		alignCenH.setOnClickListener(this);
		alignRight.setOnClickListener(this);
		alignTop.setOnClickListener(this);
		alignCenV.setOnClickListener(this);
		alignBottom.setOnClickListener(this);

		Intent intent = getIntent();
		from = intent.getIntExtra(FROM, FROM_DESIGN); // 默认设计页启动

		designCanvas = (DesignFrameLayout) findViewById(R.id.image);
		// The canvas reports selection changes back through hideAllPanels and showTextPanel.
		designCanvas.mListener = this;
		container = this.findViewById(R.id.image_container);
		// A tap on the area around the canvas deselects the current widget.
		container.setOnClickListener(this);

		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);

		findViewById(R.id.down_more_font).setOnClickListener(this);
		title_right_btn = (Button) findViewById(R.id.title_right_btn);
		title_right_btn.setOnClickListener(this);
		if (from == FROM_CONTACT) {
			title_right_btn.setText("保存");
		}

		// A shared image in Global wins. Otherwise the default avatar drawable is used, which must
		// be a BitmapDrawable for the cast in getDrawableBitmap.
		if (Global.showImg != null) {
			curBMP = Global.showImg;
		} else {
			curBMP = getDrawableBitmap(R.drawable.show_default_avatar);
		}
		designCanvas.setBackgroundDrawable(new BitmapDrawable(curBMP));
		designCanvas.clearSelectWidget();
		// 初始化集宝面板
		initJBPanel();
		// 颜色面板
		initColorPanel();
		// 字体面板
		initFontPanel();

		// Start with the sticker tab marked and its panel open.
		showJBPanel(true);
	}

	void initJBPanel() {
		// An online config value picks the sticker list. A missing or non-numeric value leaves ce
		// at 0, which selects the default list.
		String currEvent = MobclickAgent
				.getConfigParams(this, "CurrEvent");
		int ce = 0;
		try {
			ce = Integer.parseInt(currEvent);
		} catch (Exception e) {
		}
		int jbs[] = null;
		switch (ce) {
		case 2:
			jbs = new int[] { 344, 347, 353, 345, 348 };
			break;
		default:
			jbs = new int[] {132, 122, 3, 311, 128 };
			break;
		}

		// The "more" entry is added first, then one entry per sticker id in list order.
		LinearLayout ll = (LinearLayout) jb_panel.findViewById(R.id.jb_panel_list);
		LayoutInflater inflater = LayoutInflater.from(this);
		View more_v = inflater.inflate(R.layout.design_jb_item, ll,
				false);
		ImageView imv = (ImageView) more_v.findViewById(R.id.appicon);
		// 设置图片
		imv.setBackgroundResource(R.drawable.jb_more);
		imv.setImageBitmap(null);
		TextView tmv = (TextView) more_v.findViewById(R.id.appname);
		tmv.setText("更多");
		ll.addView(more_v);
		// 用于点击查看更多集宝
		more_v.setId(ID_JB_MORE);
		more_v.setOnClickListener(this);

		int length = jbs.length;
		for (int i = 0; i < length; i++) {
			int jbId = jbs[i];
			View v = inflater.inflate(R.layout.design_jb_item, ll,
					false);
			ImageView iv = (ImageView) v.findViewById(R.id.appicon);
			// 设置图片
			String iconId = String.format("jb%03d", jbId);
			// The drawable name is "jb" plus the id padded to three digits, so id 3 gives jb003.
			// getIdentifier returns 0 when no drawable has that name.
			int icon = getResources().getIdentifier(iconId, "drawable",
					this.getPackageName());
			iv.setImageResource(icon);

			TextView tv = (TextView) v.findViewById(R.id.appname);
			// Sticker ids are 1-based, hence jbId - 1 into jb_tips.
			tv.setText(SelectJBActivity.jb_tips[jbId - 1]);

			ll.addView(v);
			// 用于判断集宝
			v.setId(ID_JB);
			// Every sticker item shares the id ID_JB, so onClick reads the bitmap from the tapped
			// view itself rather than from its id.
			v.setOnClickListener(this);
		}
	}

	void initColorPanel() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.color_lists);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) Utils.GetPixelFromDpi(this, 40));

		// onClick subtracts ID_COLOR from the button id to get back the palette index i.
		for (int i = 0; i < colors.length; ++i) {
			int color = colors[i];
			Button iv = new Button(this);
			iv.setBackgroundColor(color);
			iv.setId(ID_COLOR + i);
			iv.setOnClickListener(this);
			ll.addView(iv, lp);
		}
	}

	/**
	 * Shared look for font buttons. onClick later copies the button's own typeface to the text, so
	 * each button's typeface is the font it applies.
	 */
	void setFontButton(Button b) {
		b.setBackgroundDrawable(null);
		b.setOnClickListener(this);
		b.setTextColor(Color.WHITE);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		b.setMaxLines(1);
	}

	void initFontPanel() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.font_lists);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) Utils.GetPixelFromDpi(this, 48));

		// Cleared first because the REQUEST_FONT_DOWN result calls this again to pick up newly
		// downloaded fonts.
		ll.removeAllViews();
		Button b = new Button(this);
		b.setText("System font");
		b.setId(ID_FONT);
		setFontButton(b);
		ll.addView(b, lp);

		Button b1 = new Button(this);
		b1.setText("Bold font");
		b1.setId(ID_FONT + 1);
		b1.setTypeface(null, Typeface.BOLD);
		setFontButton(b1);
		ll.addView(b1, lp);

		Button b2 = new Button(this);
		b2.setText("Italic font");
		b2.setId(ID_FONT + 2);
		b2.setTypeface(null, Typeface.ITALIC);
		setFontButton(b2);
		ll.addView(b2, lp);

		// 方正行黑demo
		Button b3 = new Button(this);
		b3.setText("方正行黑简体");
		// The bundled asset font is fourth, with id ID_FONT + 3; if no typeface is returned, the
		// button keeps the default typeface.
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/fzxhjw.ttf");
		if (tf != null) {
			b3.setTypeface(tf);
		}
		b3.setId(ID_FONT + 3);
		setFontButton(b3);
		ll.addView(b3, lp);

		// 在外部文件夹中查找下载好的字体文件获得对应的字体
		initDownloadFont(ll, lp);

	}

	private void initDownloadFont(LinearLayout ll,
			LinearLayout.LayoutParams lp) {
		// Downloaded fonts are read from the app's external "font" directory. A missing directory
		// or an empty listing adds no buttons.
		File fontDir = getExternalFilesDir("font");
		if (fontDir == null || !fontDir.exists() || !fontDir.isDirectory()) {
			return;
		}
		File fonts[] = fontDir.listFiles();
		if (fonts == null || fonts.length == 0) {
			return;
		}
		int index = 1;
		for (File font : fonts) {
			boolean succ = true;
			String path = font.getPath();
			Button b = new Button(this);
			String fontFileName = font.getName();
			b.setText(FontDownloadActivity.fontName.get(fontFileName));
			Typeface tf = null;
			// A file that fails to load as a typeface is skipped and does not use up an id.
			try {
				tf = Typeface.createFromFile(path);
			} catch (Exception e) {
				succ = false;
			}
			if (!succ || tf == null) {
				continue;
			}
			b.setTypeface(tf);
			// index starts at 1, so downloaded fonts take ids from ID_DOWN_FONT + 1 upward.
			// onClick accepts ids up to ID_DOWN_FONT + 299.
			b.setId(ID_DOWN_FONT + index++);
			setFontButton(b);
			ll.addView(b, lp);

		}
	}

	private Bitmap getDrawableBitmap(int id) {
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(id);
		return bd.getBitmap();
	}
	private static final int REQUEST_PICK_GALLERY = 1007;

	/**
	 * Id bases for generated views. onClick treats each of the first three as a range of 300 ids,
	 * so the ranges must not overlap each other or the layout's ids. ID_JB_MORE is ID_JB + 1.
	 */
	public final static int ID_COLOR = 100001, ID_FONT = 110001,
			ID_DOWN_FONT = 120001; // 下载好的
	public final static int ID_JB = 130000, ID_JB_MORE = 130001;

	View alignLeft, alignCenH, alignRight, alignTop, alignCenV, alignBottom;

	/**
	 * Closes the sticker panel and disables every tab except the tapped one while its child screen
	 * is open. onResume re-enables them all.
	 */
	private void clickTab(int id) {
		showJBPanel(false);
		for (View v : tabs) {
			if (v.getId() != id) {
				v.setEnabled(false);
			}
		}
	}

	@Override
	protected void onResume() {
		// Re-enables every tab, undoing clickTab when returning from a child screen.
		for (View v : tabs) {
			v.setEnabled(true);
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Generated ids are matched by range first. Only the remaining ids reach the switch, which
		// handles layout ids and the two sticker ids.
		int v_id = v.getId();
		if (v_id >= ID_COLOR && v_id < ID_COLOR + 300) {
			// For example, swatch id ID_COLOR + 2 uses colors[2]: its RGB is kept and its alpha is
			// replaced by the seek bar progress.
			int color = colors[v_id - ID_COLOR];
			int newColor = Color.argb(color_alpha_seek.getProgress(),
					Color.red(color), Color.green(color), Color.blue(color));
			TextView tv = (TextView) designCanvas.currentWidget.subView;
			// Only the background choice is stored on the widget as a palette index. The text
			// color lives on the TextView, which is where onProgressChanged reads it back.
			if (color_for_bg) {
				designCanvas.currentWidget.bgColorIndex = v_id - ID_COLOR;
				tv.setBackgroundColor(newColor);
			} else {
				tv.setTextColor(newColor);
			}
		} else if ((v_id >= ID_FONT && v_id < ID_FONT + 300)
				|| (v_id >= ID_DOWN_FONT && v_id < ID_DOWN_FONT + 300)) {
			TextView tv = (TextView) designCanvas.currentWidget.subView;
			Typeface tf = ((Button) v).getTypeface();
			tv.setTypeface(tf);
		} else {
			switch (v.getId()) {

			/* 单击集宝 */
			case ID_JB: {
				jb_panel.setVisibility(View.GONE);
				// The bitmap comes from the tapped item's icon. Passing zoomin false keeps its
				// pixel size, shrunk only if it does not fit the canvas.
				ImageView iv = (ImageView) v.findViewById(R.id.appicon);
				Bitmap jbBmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
				createJBWidget(jbBmp, false);
			}
				break;

			/* 单击更多集宝 */
			case ID_JB_MORE: {
				Intent intent = new Intent(this, SelectJBActivity.class);
				startActivityForResult(intent, REQUEST_SELJB);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
				break;

			case R.id.back_btn:
				designCanvas.clearSelectWidget();
				back();
				break;

			/* 生成名片或分享 */
			case R.id.title_right_btn:
				designCanvas.clearSelectWidget();
				/* 根据不同的启动来源做不同的处理 */
				switch (from) {
				default:
					/* 保存并分享 */
					saveAndshare();
					break;
				case FROM_CONTACT:
					/* 从人脉过来 再回到人脉 */
					mixBMP = getMixImage();
					if (mixBMP != null) {
						Global.designMixBmp = mixBMP;
					}
					setResult(RESULT_OK);
					finish();
					break;
				}

				break;

			/*************************** 文字操作面板 **********************************/
			case R.id.image_container:
				designCanvas.clearSelectWidget();
				break;

			case R.id.design_text: {
				clearTextTabs();
				setText(REQUEST_EDIT_TEXT);
			}
				break;

			case R.id.design_background: {
				// Tapping an already selected text tab closes all text panels. Otherwise the other
				// tabs are cleared and this one opens its panel.
				if (v.isSelected()) {
					/* reverse */
					clearTextTabs();
				} else {
					clearTextTabs();
					color_for_bg = true;
					v.setSelected(true);
					DesignWidget w = designCanvas.currentWidget;
					// The cast relies on the text background being a ColorDrawable, which
					// View.setBackgroundColor installs in createTextWdiget and in onClick.
					ColorDrawable cd = (ColorDrawable) w.subView.getBackground();
					int alpha = cd.getAlpha();
					// The slider starts at the current alpha, so a drag continues from the color
					// as it is.
					color_alpha_seek.setProgress(alpha);
					showLeftPanelAnimation(color_panel);
				}
			}
				break;
			case R.id.design_font: {
				if (v.isSelected()) {
					/* reverse */
					clearTextTabs();
				} else {
					clearTextTabs();
					v.setSelected(true);
					showLeftPanelAnimation(font_panel);
				}
			}
				break;
			case R.id.design_color: {
				if (v.isSelected()) {
					/* reverse */
					clearTextTabs();
				} else {
					clearTextTabs();
					color_for_bg = false;
					v.setSelected(true);
					DesignWidget w = designCanvas.currentWidget;
					TextView tv = (TextView) w.subView;
					int alpha = Color
							.alpha(tv.getTextColors().getDefaultColor());
					color_alpha_seek.setProgress(alpha);
					showLeftPanelAnimation(color_panel);
				}

			}
				break;
			case R.id.design_style:
				if (v.isSelected()) {
					/* reverse */
					clearTextTabs();
				} else {
					clearTextTabs();
					v.setSelected(true);
					showStylePanel();
				}
				break;

			/* 点击 查看更多字体 */
			case R.id.down_more_font:
				// 启动 字体下载界面
				Intent intent_font_down = new Intent(this,
						FontDownloadActivity.class);
				// The result rebuilds the font panel through initFontPanel so new fonts appear.
				startActivityForResult(intent_font_down, REQUEST_FONT_DOWN);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				break;
			/***************************** style panel **************************************/
			case R.id.design_text_left:
				// setHGravity keeps the vertical part and clears the whole row of horizontal
				// buttons, so the selected state must be set after it. The vertical cases below
				// work the same way.
				setHGravity(Gravity.LEFT);
				v.setSelected(true);
				break;
			case R.id.design_text_cen_h:
				setHGravity(Gravity.CENTER_HORIZONTAL);
				v.setSelected(true);
				break;
			case R.id.design_text_right:
				setHGravity(Gravity.RIGHT);
				v.setSelected(true);
				break;
			case R.id.design_text_top:
				setVGravity(Gravity.TOP);
				v.setSelected(true);
				break;
			case R.id.design_text_cen_v:
				setVGravity(Gravity.CENTER_VERTICAL);
				v.setSelected(true);
				break;
			case R.id.design_text_bottom:
				setVGravity(Gravity.BOTTOM);
				v.setSelected(true);
				break;

			/*************************** 按钮操作面板 **********************************/

			case R.id.tab1:
				// This tab opens no screen, so it skips clickTab and only shows the sticker panel.
				showJBPanel(true);
				MobclickAgent.onEvent(this, "addJB");
				designCanvas.clearSelectWidget();
				jb_panel.setVisibility(View.VISIBLE);
				break;

			case R.id.tab2:
				clickTab(v.getId());
				designCanvas.clearSelectWidget();
				MobclickAgent.onEvent(this, "addText");
				setText(REQUEST_ADD_TEXT);
				break;

			case R.id.tab3: {
				clickTab(v.getId());
				designCanvas.clearSelectWidget();
				MobclickAgent.onEvent(this, "addEffect");

				Intent i = new Intent(this, DesignEffectActivity.class);
				// The effect screen reads its input from Global.img and returns its output through
				// Global.eimg.
				Global.img = curBMP;
				startActivityForResult(i, REQUEST_EFFECT);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
				break;

			case R.id.tab4: {
				clickTab(v.getId());
				designCanvas.clearSelectWidget();
				MobclickAgent.onEvent(this, "addSecret");
				Intent intent = new Intent(this, MoodActivity.class);
				// The previous mood text is passed back only when there is some.
				if (!TextUtils.isEmpty(mood_text)) {
					intent.putExtra("mood_text", mood_text);
				}
				startActivityForResult(intent, REQUEST_MOOD);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
				break;

			}
		}
	}

	/**
	 * Unselects every text tab and hides the three sub-panels. Called before any text tab opens
	 * its own panel.
	 */
	void clearTextTabs() {
		for (View v : text_tabs) {
			v.setSelected(false);
		}
		color_panel.setVisibility(View.GONE);
		font_panel.setVisibility(View.GONE);
		style_panel.setVisibility(View.GONE);
	}

	/**
	 * Draws the canvas into a new ARGB_8888 bitmap of the view's size after deselecting. The view
	 * must be laid out, since Bitmap.createBitmap rejects a width or height of 0.
	 */
	private Bitmap getMixImage() {
		designCanvas.clearSelectWidget();
		int w = designCanvas.getWidth();
		int h = designCanvas.getHeight();

		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		Bitmap newb = Bitmap.createBitmap(w, h, config);
		Canvas cv = new Canvas(newb);
		designCanvas.draw(cv);

		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		return newb;
	}

	@Override
	protected void afterLoginTencent() {
		setQQAvatar();
	}

	private void setQQAvatar() {
		Utils.setQQAvatar(this, mTencent, mixBMP);
	}

	private String getPicSaveFileName() {
		// The name is the hex MD5 of the current time in milliseconds plus ".jpg", so saves made
		// in different milliseconds get different files.
		MessageDigest algorithm = null;
		try {
			algorithm = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		algorithm.reset();
		algorithm.update(String.valueOf(System.currentTimeMillis()).getBytes());
		return Utils.toHexString(algorithm.digest()) + ".jpg";
	}

	/**
	 * Flattening runs on the UI thread; SaveTask then writes the bitmap in the background.
	 */
	private void saveAndshare() {
		mixBMP = getMixImage();
		if (mixBMP != null) {
			Global.designMixBmp = mixBMP;
		}
		new SaveTask().execute();
	}

	protected void shareToWx(Bitmap bmp, int type) {
		// Images wider than 400 are scaled to width 360 with the same aspect ratio: 720x540
		// becomes 360x270. A separate 150x150 thumbnail is made from the result. TYPE_WX_MOMENT
		// selects scene 1 and any other type selects scene 0.
		if (Global.checkWeixin(this)) {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int thumb_w = 360;
			int thumb_h = (h * thumb_w) / w;
			if (w > 400) {
				bmp = Bitmap.createScaledBitmap(bmp, thumb_w, thumb_h, true);
			}
			byte[] imageData = Utils.Bitmap2Bytes(bmp);
			String imageUrl = "http://www.designapp.example/share";
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
			// 0: chat session, 1: timeline
			int scene = 0;
			if (type == ShareWxType.TYPE_WX_MOMENT) {
				scene = 1;
			}
			Global.wxShareImage(imageData, imageUrl, thumbBmp, null, null,
					scene);
		}
	}

	/**
	 * Moves the selected state to another tab. An index of -1 clears without selecting, and an
	 * equal index changes nothing.
	 */
	void switchTab(int index) {
		if (index != currentTab) {
			if (currentTab >= 0) {
				tabs[currentTab].setSelected(false);
			}
			currentTab = index;
			if (currentTab >= 0) {
				tabs[currentTab].setSelected(true);
			}
		}
	}

	void clearTab() {
		if (currentTab >= 0) {
			tabs[currentTab].setSelected(false);
		}
	}

	/**
	 * The same edit screen serves both adding and editing. The request code tells onActivityResult
	 * whether to create a widget or retext the selected one.
	 */
	private void setText(int request) {
		Intent intent = new Intent(this, DesignEditTextActivity.class);
		startActivityForResult(intent, request);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	void createQRWidget() {
		// The widget spans from two thirds of the canvas to its bottom-right edge, widened by
		// margin on each side. For a 600x600 canvas with margin 10, that gives left 390, right
		// 610, top 390 and bottom 610. It starts hidden and is kept in designCanvas.QRWidget, so
		// later mood results reuse this one widget.
		ImageView content = new ImageView(this);
		content.setScaleType(ImageView.ScaleType.FIT_XY);
		DesignWidget w = new DesignWidget(designCanvas, content, DesignWidget.WIDGET_TYPE_QR);
		w.left = designCanvas.getWidth() * 2 / 3 - w.margin;
		w.right = designCanvas.getWidth() + w.margin;
		w.top = designCanvas.getHeight() * 2 / 3 - w.margin;
		w.bottom = designCanvas.getHeight() + w.margin;
		w.setVisibility(View.GONE);

		designCanvas.QRWidget = w;
		designCanvas.addView(w);
	}

	void createJBWidget(Bitmap bmp, boolean zoomin) {
		// The size is scaled by Global.jbScale when zoomin is true, then fitted to the canvas
		// keeping the aspect ratio, then centered. Example: for a 400x300 canvas and an 800x400
		// bitmap, the width step gives 400x200, the height already fits, and the widget sits at
		// left 0, top 50.
		int b_width = bmp.getWidth();
		int b_height = bmp.getHeight();
		if (zoomin) {
			b_width *= Global.jbScale;
			b_height *= Global.jbScale;
		}
		ImageView content = new ImageView(this);
		content.setImageBitmap(bmp);
		content.setScaleType(ImageView.ScaleType.FIT_XY);

		DesignWidget w = new DesignWidget(designCanvas, content, DesignWidget.WIDGET_TYPE_JB);
		if (b_width > designCanvas.getWidth()) {
			b_height = b_height * designCanvas.getWidth() / b_width;
			b_width = designCanvas.getWidth();
		}
		if (b_height > designCanvas.getHeight()) {
			b_width = b_width * designCanvas.getHeight() / b_height;
			b_height = designCanvas.getHeight();
		}

		w.left = (designCanvas.getWidth() - b_width) / 2;
		w.right = w.left + b_width;
		w.top = (designCanvas.getHeight() - b_height) / 2;
		w.bottom = w.top + b_height;
		designCanvas.addView(w);
		designCanvas.invalidate();
		designCanvas.selectWidget(w);
	}

	void createTextWdiget(String text) {
		// Creates a full-width band, overhanging by margin on both sides, at one third of the
		// canvas height and 42 dp tall plus two margins.
		TextView content = new TextView(this);
		content.setMaxLines(1);
		content.setText(text);
		content.setTextSize(26);
		content.setTextColor(Color.WHITE);
		content.setGravity(Gravity.CENTER);

		DesignWidget w = new DesignWidget(designCanvas, content, DesignWidget.WIDGET_TYPE_TEXT);
		// The background starts as palette entry 4 at alpha 200. bgColorIndex records that entry
		// so the alpha slider can rebuild the color later.
		w.bgColorIndex = 4;
		int origC = colors[w.bgColorIndex];
		int c = Color.argb(200, Color.red(origC), Color.green(origC),
				Color.blue(origC));
		content.setBackgroundColor(c);

		w.left = -w.margin;
		w.right = designCanvas.getWidth() + w.margin;
		w.top = designCanvas.getHeight() / 3;
		w.bottom = w.top + (int) Utils.GetPixelFromDpi(this, 42) + w.margin * 2;
		designCanvas.addView(w);
		designCanvas.invalidate();
		designCanvas.selectWidget(w);
	}

	/***************************** 广播接收器 *****************************/
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only an explicit true extra finishes the screen; other broadcasts of the action are
			// ignored.
			boolean finish = intent.getBooleanExtra("extra_finish", false);
			if (finish) {
				DesignActivity.this.finish();
			}
		}

	};

	/******************** onActivityResult ********************/
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Bitmap bmp = null;
		// Every OK result sets has_edit, so back() asks for confirmation afterwards. Results that
		// are not OK change nothing.
		if (resultCode == RESULT_OK) {
			has_edit = true;
			switch (requestCode) {
			// Photo results: 3024 passes the picked file on to cropping, and 3021 loads the
			// cropped image, which becomes the background through bmp below.
			case 3024: {
				File f = Utils.getPhotoFromResult(this, data);
				Utils.doCropPhoto(this, f);
			}
				break;
			case 3021:
				bmp = Utils.getCropedImage();
				if (bmp == null) {
					Utils.showToast(this, "无法正确获得照片");
					return;
				}
				break;

			case REQUEST_ADD_TEXT: {
				String text = data.getStringExtra("text");
				createTextWdiget(text);
			}
				break;
			case REQUEST_PICK_GALLERY: {
				// The g_id extra loses its first character and the rest is parsed. Values under
				// 10000 load a bundled image and others load a downloaded one. A "data" bitmap
				// extra overrides either.
				String content = data.getStringExtra("g_id");
				int g_id = 0;
				if (!TextUtils.isEmpty(content)) {
					content = content.substring(1);
					g_id = Integer.parseInt(content);
					if (g_id < 10000) {
						bmp = Utils.getResourceImage(this, g_id, false);
					} else {
						bmp = Utils.getDownloadGallery(this, g_id, false);
					}
				}
				Bitmap pickedBmp = data.getParcelableExtra("data");
				if (pickedBmp != null) {
					bmp = pickedBmp;
				}
			}
				break;
			case REQUEST_EFFECT:
				// The effect image changes only the displayed background; curBMP is left
				// unchanged.
				if (Global.eimg != null) {
					mEffectBitmap = Global.eimg;
					designCanvas.setBackgroundDrawable(new BitmapDrawable(mEffectBitmap));
				}
				break;

			case REQUEST_SELJB: {
				showJBPanel(false);
				// The sticker panel closes whatever was chosen. A "clear" result adds nothing.
				boolean clear = data.getBooleanExtra("clear", false);
				if (clear)
					break;
				int jbid = data.getIntExtra("jbid", -1);
				// Only positive ids add a sticker. The bitmap comes through Global.jbImg, and a
				// null there shows the network toast instead.
				if (jbid > 0) {
					Bitmap jbImg = Global.jbImg;
					if (jbImg == null) {
						Utils.showToast(this, "网络不给力，请选择已下载的素材");
						break;
					}
					createJBWidget(jbImg, true);
				}
			}
				break;
			case REQUEST_MOOD: {
				boolean clear = data.getBooleanExtra("clear", false);
				if (clear) {
					if (designCanvas.QRWidget != null) {
						designCanvas.QRWidget.setVisibility(View.GONE);
					}
					break;
				}
				// mood_url, when present, takes precedence over card_url as the text encoded into
				// the 180-pixel QR bitmap.
				String card_url = data.getStringExtra("card_url");
				String mood_url = data.getStringExtra("mood_url");
				mood_text = data.getStringExtra("mood_text");
				String url = card_url;
				if (!TextUtils.isEmpty(mood_url)) {
					url = mood_url;
				}
				Bitmap qrbmp = Utils.getQRCode(url, 180);
				if (designCanvas.QRWidget == null) {
					createQRWidget();
				}
				ImageView iv = (ImageView) designCanvas.QRWidget.subView;
				iv.setImageBitmap(qrbmp);
				designCanvas.QRWidget.setVisibility(View.VISIBLE);
				designCanvas.invalidate();
				designCanvas.selectWidget(designCanvas.QRWidget);
			}
				break;
			/** 编辑文字回来 */
			case REQUEST_EDIT_TEXT: {
				String text = data.getStringExtra("text");
				// A new text applies only if a text widget is still selected; otherwise it is
				// dropped.
				if (designCanvas.currentWidget != null
						&& designCanvas.currentWidget.type == DesignWidget.WIDGET_TYPE_TEXT) {
					DesignWidget w = designCanvas.currentWidget;
					TextView tv = (TextView) w.subView;
					tv.setText(text);
				}
			}
				break;
			/** 字体下载页面回来 */
			case REQUEST_FONT_DOWN: {
				initFontPanel();
				break;
			}
			}

			// Only the photo and gallery cases set bmp. It becomes curBMP and the background,
			// replacing any effect background on screen.
			if (bmp != null) {
				curBMP = bmp;
				designCanvas.setBackgroundDrawable(new BitmapDrawable(curBMP));
			}
		}
	}

	/**************************************************************************
	 ****************************** 整体操作 *****************************
	 **************************************************************************/

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to back() and super is not called, so the default finish is skipped and the
		// confirmation dialog can intervene.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			back();

		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/*********
	 * 点击返回键时会提示
	 */
	private void back() {
		// An unedited design closes at once. After any OK result, a dialog asks before discarding
		// the work.
		if (!has_edit) {
			finish();
		} else {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("提示");
			ab.setMessage("是否放弃当前图片的操作?");
			ab.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							finish();
						}
					});
			ab.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ab.create().show();
		}
	}
	View container;

	@Override
	public void hideAllPanels() {
		// Listener callback from the canvas. INVISIBLE keeps the text tool panel's layout space
		// while hiding it, unlike the GONE used for the other panels.
		text_tool_panel.setVisibility(View.INVISIBLE);
		showJBPanel(false);
		clearTextTabs();
	}

	@Override
	public void showTextPanel() {
		text_tool_panel.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps the sticker panel's visibility and the first tab's selected state in step.
	 */
	public void showJBPanel(boolean show) {
		if (show) {
			jb_panel.setVisibility(View.VISIBLE);
			tabs[0].setSelected(true);
		} else {
			jb_panel.setVisibility(View.GONE);
			tabs[0].setSelected(false);
		}
	}

	View font_panel, style_panel;
	int min_font, max_font;

	void showLeftPanelAnimation(final View v) {
		// Slides the panel in from the left by its own width over 300 ms with overshoot. At the
		// end the animation is cleared and the container redrawn, leaving the panel at its layout
		// position.
		v.setVisibility(View.VISIBLE);

		TranslateAnimation animation = new TranslateAnimation(-v.getWidth(), 0,
				0, 0);
		animation.setInterpolator(new OvershootInterpolator());
		animation.setDuration(300);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.clearAnimation();
				container.invalidate();
			}
		});
		v.startAnimation(animation);
	}

	/********* Style **********/

	void clearHButton() {
		alignLeft.setSelected(false);
		alignCenH.setSelected(false);
		alignRight.setSelected(false);
	}

	void clearVButton() {
		alignTop.setSelected(false);
		alignCenV.setSelected(false);
		alignBottom.setSelected(false);
	}

	// Masks test the pull-before / pull-after / specified bits of each gravity axis
	int setVGravity(int gravity) {
		// Keeps the horizontal part of the current gravity and replaces the vertical part with the
		// one requested. LEFT and RIGHT both include the 0x01 bit, so the 0x02 and 0x04 tests must
		// come before it. Example: a current LEFT|TOP with BOTTOM requested gives BOTTOM|LEFT.
		clearVButton();
		TextView tv = (TextView) designCanvas.currentWidget.subView;
		int res = 0;
		int g = tv.getGravity();
		if ((g & 0x02) > 0) {
			res = gravity | Gravity.LEFT;
		} else if ((g & 0x04) > 0) {
			res = gravity | Gravity.RIGHT;
		} else if ((g & 0x01) > 0) {
			res = gravity | Gravity.CENTER_HORIZONTAL;
		}
		tv.setGravity(res);
		return res;
	}

	int setHGravity(int gravity) {
		// This is the mirror of setVGravity: it keeps the vertical part and replaces the
		// horizontal part. TOP and BOTTOM both include 0x10, so the 0x20 and 0x40 tests come
		// first.
		clearHButton();
		TextView tv = (TextView) designCanvas.currentWidget.subView;
		int res = 0;
		int g = tv.getGravity();
		if ((g & 0x20) > 0) {
			res = gravity | Gravity.TOP;
		} else if ((g & 0x40) > 0) {
			res = gravity | Gravity.BOTTOM;
		} else if ((g & 0x10) > 0) {
			res = gravity | Gravity.CENTER_VERTICAL;
		}
		tv.setGravity(res);
		return res;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drags by the user apply. The setProgress calls in onClick and showStylePanel do not
		// restyle the text.
		if (fromUser) {
			if (seekBar.getId() == R.id.color_alpha_seek) {
				TextView tv = (TextView) designCanvas.currentWidget.subView;
				int newColor, origC;
				if (color_for_bg) {
					// The background color is rebuilt from its palette entry by index. The text
					// color is rebuilt from the TextView's current color; only its alpha changes.
					origC = colors[designCanvas.currentWidget.bgColorIndex];
				} else {
					ColorStateList textColor = tv.getTextColors();
					origC = textColor.getDefaultColor();
				}

				newColor = Color.argb(progress, Color.red(origC),
						Color.green(origC), Color.blue(origC));

				if (color_for_bg) {
					tv.setBackgroundColor(newColor);
				} else {
					tv.setTextColor(newColor);
				}
			} else if (seekBar.getId() == R.id.font_size_seek) {
				TextView tv = (TextView) designCanvas.currentWidget.subView;
				// Example: progress 10 sets a size of min_font + 10 pixels.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, min_font + progress);
			}
		}
	}

	void showStylePanel() {
		final View v = style_panel;
		TextView tv = (TextView) designCanvas.currentWidget.subView;
		// getTextSize is in pixels, matching the seek bar's pixel offset from min_font. SeekBar
		// clamps progress that falls outside 0 to max.
		int value = (int) tv.getTextSize();
		font_size_seek.setProgress(value - min_font);

		clearHButton();
		clearVButton();

		int g = tv.getGravity();

		// Uses the same bit tests as setVGravity and setHGravity to mark the buttons that match
		// the current alignment.
		if ((g & 0x02) > 0) {
			alignLeft.setSelected(true);
		} else if ((g & 0x04) > 0) {
			alignRight.setSelected(true);
		} else if ((g & 0x01) > 0) {
			alignCenH.setSelected(true);
		}

		if ((g & 0x20) > 0) {
			alignTop.setSelected(true);
		} else if ((g & 0x40) > 0) {
			alignBottom.setSelected(true);
		} else if ((g & 0x10) > 0) {
			alignCenV.setSelected(true);
		}

		v.setVisibility(View.VISIBLE);

		// Slides the style panel down from above by its own height, with the same 300 ms timing
		// and cleanup as showLeftPanelAnimation.
		TranslateAnimation animation = new TranslateAnimation(0, 0,
				-v.getHeight(), 0);
		animation.setInterpolator(new OvershootInterpolator());
		animation.setDuration(300);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.clearAnimation();
				container.invalidate();
			}
		});
		v.startAnimation(animation);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
