/*
 * Shows a grid of icons split into five tabs and returns the one the user taps to the calling
 * screen. A static initializer turns the number tables into shared per-tab lists of JbIcon, each
 * with a name, a thumbnail URL, a full-image URL and a drawable id. onCreate wires the tab buttons
 * to selectBtn, which refills the adapter, and then initDownloadJb flags icons whose image file
 * already sits in the app's external "jbimg" folder. A tap puts the drawable id in the result
 * intent and leaves the bitmap in Global.jbImg, read from the local file or downloaded and cached,
 * before the screen finishes.
 */
package com.quatetra.avatar.ui.design;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.JbImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectJBActivity extends Activity implements View.OnClickListener {
	public static final String	EXTRA_GALLERY_ID		= "gallery_id";
	public static final String	EXTRA_GALLERY_AMOUNT	= "gallery_amount";

	private static final String	TAG						= SelectJBActivity.class.getSimpleName();
	/**
	 * Index of the last chosen tab, or -1 before any tab was picked; because it is static it
	 * outlives this screen, so the next opening starts on the same tab.
	 */
	public static int			selbtn					= -1;

	/**
	 * Display names looked up by icon number minus one, so this array must have an entry for every
	 * number in the tables below or the static initializer throws ArrayIndexOutOfBoundsException.
	 */
	public static final String	jb_tips[]				= new String[] { "iPhone\u5728\u7ebf", "\u5c0f\u7c73\u5728\u7ebf", "QQ\u60c5\u4fa3",
			"QQ\u4f53\u9a8c", "QQ\u7eff\u94bb", "QQ\u9ec4\u94bb", "QQ\u84dd\u94bb", "QQ\u7ea2\u94bb", "QQ\u7d2b\u94bb",
			"QQ\u94bb\u7687", "\u7231\u5fc3\u73ab\u7470", "\u53d7\u4f24\u7684\u5fc3", "\u7231\u5fc3\u793c\u7269",
			"\u6df1\u7231", "\u73ab\u7470", "\u5fc3\u578b\u73ab\u7470", "\u5fae\u535a\u8ba4\u8bc1",
			"\u5fae\u535a\u8fbe\u4eba", "\u5fae\u535a\u4f1a\u5458", "\u4f01\u4e1a\u8ba4\u8bc1", "QQVIP", "QQVIP6",
			"\u94bb\u7687\u65b0\u751f", "QQ\u4f1a\u5458", "\u7eff\u4e1d\u5e26", "LOL", "WOW", "QQ\u70ab\u821e", "DOTA2",
			"\u68a6\u5e7b\u897f\u6e38", "CF", "DNF", "QQ\u4ed9\u7075", "\u6697\u9ed13", "\u661f\u9645\u4e89\u9738",
			"\u5f81\u9014", "\u5251\u7075", "\u5251\u7f513", "\u9f99\u4e4b\u8c37", "\u6843\u56ed",
			"\u5766\u514b\u4e16\u754c", "\u6597\u6218\u795e", "\u5929\u9f99\u516b\u90e8", "\u53e3\u888b\u897f\u6e38",
			"\u5200\u5251", "\u795e\u96d5\u4fa0\u4fa3", "\u6b66\u6797\u5916\u4f20", "\u7b11\u50b2\u6c5f\u6e56",
			"\u8bdb\u4ed92", "\u4e09\u56fd\u6740", "\u5029\u5973\u5e7d\u9b42", "\u7231\u4e4b\u5149", "love", "love",
			"love", "\u7231\u4f60", "\u7231\u4e4b\u6811", "love", "\u7231\u5fc3", "\u5fc3\u788e",
			"\u6bd4\u7ffc\u53cc\u98de", "\u6df1\u7231", "\u4f24\u75d5\u7d2f\u7d2f", "love you", "\u7231\u5fc3",
			"\u7231\u5fc3", "\u5feb\u64ad", "\u82b1\u75f4", "\u9006\u88ad", "\u5305\u90ae", "\u5c3c\u739b",
			"\u4f60\u59b9", "\u5356\u840c", "\u65b0\u5e74\u5feb\u4e50", "\u6eda", "\u6211\u64e6", "\u57fa\u53cb",
			"\u5c4c\u4e1d", "\u4e48\u4e48\u54d2", "\u9738\u6c14", "\u4eb2\u4eb2", "\u8ba8\u538c\u5566", "\u5b85\u5973",
			"\u5b85\u7537", "\u7b28\u86cb", "\u841d\u8389\u4e00\u53ea", "\u4eb2\u7231\u7684", "\u6c42\u5305\u517b",
			"\u60c5\u4fa3", "\u5403\u8d27", "\u6b63\u80fd\u91cf", "\u5996\u6c14\u51db\u7136", "sweet", "\u840c\u795e",
			"\u9ad8\u5e05\u5bcc", "iloveyou", "\u6b32\u54ed\u65e0\u6cea", "\u7b2c\u4e00\u592b\u4eba", "\u798f\u5a03",
			"\u6253\u52ab", "QQ\u98de\u8f66", "\u7b2c\u4e5d\u5927\u9646", "\u5251\u4fa0\u4e16\u754c",
			"\u4e5d\u9634\u771f\u7ecf", "\u6d1b\u514b\u82f1\u96c4", "\u68a6\u5e7b\u8bdb\u4ed9",
			"\u795e\u9b54\u5927\u9646", "NBA2k", "\u5c5e\u72d7", "\u5c5e\u9e21", "\u5c5e\u7334", "\u5c5e\u7f8a",
			"\u5c5e\u9a6c", "\u5c5e\u86c7", "\u5c5e\u9f99", "\u5c5e\u5154", "\u5c5e\u864e", "\u5c5e\u725b",
			"\u5c5e\u9f20", "\u5c5e\u732a", "\u80e1\u987b", "\u5934\u9970", "\u5934\u9970", "\u773c\u955c",
			"\u5934\u9970", "\u5934\u9970", "\u5934\u9970", "\u773c\u955c", "\u6c14\u7403", "\u80e1\u5b50",
			"\u80e1\u5b50", "\u80e1\u5b50", "\u5c0f\u718a", "\u7687\u51a0", "\u5934\u9970", "\u80e1\u5b50",
			"\u80e1\u5b50", "\u80e1\u5b50", "exo", "\u5934\u9970", "\u5934\u9970", "\u5934\u9970", "\u80e1\u987b",
			"\u80e1\u987b", "2014", "exo", "\u65b0\u5e74\u5feb\u4e50", "love", "\u80e1\u987b", "\u6293\u75d5",
			"\u80e1\u987b", "\u5934\u9970", "\u840c", "\u5c0f\u661f\u661f", "\u95ea\u7535", "\u55b7\u6c57",
			"\u6cea\u6d41\u6ee1\u9762", "\u6392\u6c14", "\u55b7\u9f3b\u8840", "\u60ca", "\u66dd\u5149", "\u60ca",
			"\u51b7\u6c57", "\u54c7\u54c7\u54ed", "\u54c7\u54c7\u54ed", "\u5443", "\u7206\u53d1", "\u5927\u6c57\u73e0",
			"\u5c3e\u6c14", "\u8138\u7ea2", "\u773c\u775b", "\u773c\u775b", "\u8272\u54aa\u54aa", "\u773c\u775b",
			"\u773c\u775b", "love", "\u5934\u9970", "\u86cb\u9ec4\u4eba", "\u5c0f\u732a", "\u5154\u5b50", "2014",
			"\u6124\u6012\u5c0f\u9e1f", "\u80e1\u987b", "\u5e7d\u7075", "\u5634", "\u5634", "\u5634", "\u5634",
			"\u5634", "\u897f\u74dc", "\u5634", "\u5634", "\u5634", "\u80e1\u987b", "\u80e1\u987b",
			"\u4e00\u9635\u98ce", "\u5934\u9970", "\u773c\u775b", "\u773c\u775b", "\u5634", "\u9ed1\u7ebf",
			"\u51b7\u573a", "\u9177\u773c\u955c", "\u5c0f\u65b9\u9a6c", "\u9a6c\u8d5b\u514b", "\u7ea2\u9a6c",
			"\u9a6c\u4e0a\u706b", "\u661f\u95ea\u95ea", "\u5657\u901a", "\u5403\u60ca", "\u5403\u60ca", "\u5403\u60ca",
			"\u80e1\u5b50", "love", "hello", "\u8721\u7b14\u732b", "\u840c\u4e91\u6735", "kitty\u8138", "\u68a6\u5e7b",
			"love", "\u840c\u8138", "\u80e1\u987b", "\u80e1\u987b", "2014", "\u6655", "\u53f2\u52aa\u6bd4",
			"\u9f3b\u6d95", "\u72ec\u773c", "\u80e1\u987b", "\u732a\u9f3b\u5b50", "\u7c73\u5947", "exo",
			"\u7ea2\u9f3b\u8138", "\u9ed1\u8138", "\u7687\u51a0", "\u8138\u7ea2", "\u8868\u60c5", "\u68a6\u5e7b",
			"\u8868\u60c5", "\u8868\u60c5", "\u8868\u60c5", "\u8868\u60c5", "\u661f\u661f", "\u88c5\u9970",
			"\u8868\u60c5", "\u8868\u60c5", "\u8868\u60c5", "\u8868\u60c5", "\u72ec\u773c\u602a", "\u82f9\u679c\u4eba",
			"\u5c0f\u9ec4\u9e21", "\u53ef\u7231\u718a", "ok", "yes", "thank", "\u5c0f\u9e21", "\u9707\u60ca",
			"\u9752\u86d9", "\u840c\u732b", "\u7687\u51a0", "\u5934\u9970", "\u5e3d\u5b50", "\u5e3d\u5b50",
			"\u5e3d\u5b50", "\u5e3d\u5b50", "\u5e3d\u5b50", "\u5e3d\u5b50", "\u5934\u9970", "\u5934\u9970", "\u5200",
			"\u5934\u9970", "\u6c14\u6ce1", "\u6c14\u6ce1", "\u5934\u9970", "\u706f\u6ce1", "\u7fc5\u8180",
			"\u7231\u60c5", "\u7231\u5fc3", "\u7231\u4f60", "\u5200\u75a4", "\u7231\u4e4b\u82b1", "\u773c\u955c",
			"\u773c\u955c", "\u773c\u955c", "\u773c\u955c", "love", "\u597d\u53ef\u7231", "\u5b9d\u8d1d", "\u7830",
			"\u725b\u903c\u9752\u5e74", "\u5c4c", "pretty", "\u55b5\u4e86\u4e2a\u54aa", "\u55b5\u545c",
			"\u96c5\u54a9\u8776", "baby", "\u840c\u5973\u90ce", "\u65e0\u8bed", "\u7889\u5821\u4e86",
			"\u52a0\u6cb9\u54e6~", "\u4e3a\u4ec0\u4e48", "oh", "\u8d31\u4eba", "\u7cdf", "\u54bb", "\u6eda", "\u5bd2",
			"\u975e\u8bda\u52ff\u6270", "\u5657\u901a", "\u9a74\u813e\u6c14", "\u6c42\u5e05\u9505", "\u6b21\u5965",
			"\u6211\u8981\u76f8\u516c", "\u6b27\u5df4~", "\u667a\u5546\u662f\u786c\u4f24", "\u841d\u8389",
			"\u4f60\u9017\u6211", "\u7761\u4e0d\u7740", "\u522b\u6b3a\u8d1f\u6211", "lovely", "\u7231",
			"\u4f60\u61c2\u7684", "\u571f\u80a5\u5706", "\u5154\u5b50", "\u8d31\u4eba", "\u8d31\u4eba", "\u82b1\u5fc3",
			"\u7ef4\u5c3c\u718a", "\u5c0f\u718a", "hello", "\u6cea\u5954", "\u72c2\u5954", "\u72c2\u5954",
			"\u6cea\u6d41\u6ee1\u9762", "\u54a6~", "\u8eb2\u8d77\u6765", "\u4e00\u8d77\u73a9", "\u6c42\u7ed9\u8d5e",
			"\u6263\u9f3b\u5c4e", "\u7231\u4f60", "\u7761\u795e", "\u5723\u8bde\u5e3d", "\u6c34\u5370", "\u6c34\u5370",
			"\u70df\u706b", "\u70df\u706b", "\u798f\u706f\u7b3c", "\u9a6c\u5e74", "\u9a6c", "\u653e\u97ad\u70ae",
			"\u526a\u7eb8\u9a6c", "\u526a\u7eb8\u9a6c", "\u798f\u5b57", "\u526a\u7eb8\u9a6c" };
	/**
	 * Each table lists the icon numbers of one tab in display order; which tab shows it depends on
	 * the order the tables are added to jbList, not on the digit in the name.
	 */
	private static final Integer[]	jb2						= new Integer[] { 343, 344, 345, 346, 347, 324, 329, 330, 331, 332, 333, 334, 335, 336, 3, 4, 5, 6, 7, 8, 9, 10, 17, 18, 19, 20, 21, 22, 23, 24, 25, 1, 2, 348, 349, 350, 351, 352, 353, 354, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 325, 326, 327, 328, 337, 338, 339, 340, 341 };
	private static final Integer[]	jb3						= new Integer[] { 52, 53, 54, 55, 56, 57, 58, 59, 89, 277, 278, 279, 281, 286, 321, 11, 12, 13, 14, 15, 16, 60, 61, 62, 63, 64, 65, 66, };
	private static final Integer[]	jb4						= new Integer[] { 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 101, 102, 103, 104, 105, 106, 107, 108 };
	private static final Integer[]	jb1						= new Integer[] { 300, 313, 294, 319, 215, 181, 85, 88, 214, 224, 145, 146, 147, 148, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 86, 87, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 287, 288, 289, 290, 291, 292, 293, 295, 296, 297, 298, 299, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 314, 315, 316, 317, 318, 320, 322, 323 };
	private static final Integer[]	jb0						= new Integer[] { 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 149, 150, 151, 152, 153, 154, 342, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 143, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 216, 217, 218, 219, 220, 221, 222, 223, 144, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 280, 282, 283, 284, 285 };
	/**
	 * Tab index i maps to entry i of this list and of jbIconList, and the tabs btn0 to btn4 carry
	 * the same indices as tags.
	 */
	private static List<Integer[]>	jbList					= new ArrayList<Integer[]>();
	/**
	 * Built once per process and shared by every instance, so the isDown and filePath values that
	 * initDownloadJb writes into these objects stay set across later openings.
	 */
	private static List<List<JbIcon>> jbIconList			= new ArrayList<List<JbIcon>>();
	static {
		jbList.add(jb0);
		jbList.add(jb1);
		jbList.add(jb2);
		jbList.add(jb3);
		jbList.add(jb4);
		for (Integer[] jbs : jbList) {
			List<JbIcon> li = new ArrayList<JbIcon>();
			for (Integer jb : jbs) {
				JbIcon jbIcon = new JbIcon();
				// drawable resource ids of the icons follow one another from this base id
				jbIcon.jbIconId = 2130837788 + jb;
				// The same string names the cached file and appears in both URLs, which is what
				// lets a saved download be matched back to its icon by file name.
				String n = Utils.makeIdTo3(jb.toString());
				jbIcon.fileName = n;
				// The thumbnail URL feeds the grid; the full-image URL is what gets downloaded on
				// selection, handed over through the item view's tag.
				jbIcon.jbThumURL = "http://cdn.example/jb_img/jb" + n + ".png";
				jbIcon.jbURL = "http://cdn.example/jb/jb" + n + ".png";
				// Numbers start at 1, so icon number 3 takes its name from jb_tips[2].
				jbIcon.name = jb_tips[jb - 1];
				li.add(jbIcon);
			}
			jbIconList.add(li);
		}
	}
	GridView					mGrid					= null;
	MyAdapter					mAdapter				= null;
	View						mProgressBar			= null;
	int							selected				= -1;
	ImageLoader					imgLoader				= null;
	/**
	 * The five tab views, filled in onCreate; position i matches the tab index used by selectBtn.
	 */
	View						btns[]					= new View[5];

	/**
	 * Names of the non-empty files found in the jbimg folder, compared against JbIcon.fileName.
	 */
	private List<String>		downJb					= new ArrayList<String>();

	/**
	 * One grid entry; isDown and filePath are only set by initDownloadJb, and only when a matching
	 * file exists.
	 */
	static class JbIcon {
		public int				jbIconId				= 0;
		public String			name					= null;
		public String			fileName				= null;
		public String			filePath				= null;
		public Drawable			jbIcon					= null;
		public String			jbThumURL				= null;
		public String			jbURL					= null;
		public boolean			isDown					= false;
	}

	/**
	 * Serves the current tab's icons to the grid and handles taps on them; its contents are
	 * replaced wholesale by selectBtn.
	 */
	class MyAdapter extends ArrayAdapter<JbIcon> implements AdapterView.OnItemClickListener {
		Context			mContext = null;
		LayoutInflater	mInflater = null;

		public MyAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			final Intent data = new Intent();
			final JbIcon jbicon = getItem(pos);
			data.putExtra("jbid", jbicon.jbIconId);
			if (jbicon.isDown) {
				Global.jbImg = Utils.getLocalImage(SelectJBActivity.this, new File(jbicon.filePath), false);
			} else {
				// The tag was set in getView to this same item's jbURL, so it is the full image,
				// not the thumbnail.
				final String url = (String) v.getTag();
				// The full image is downloaded off the UI thread; the screen closes once it is in.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// If the download yields null, nothing is saved and the screen still
						// finishes with RESULT_OK, leaving Global.jbImg null for the caller.
						Global.jbImg = Utils.getImage(url);
						if(Global.jbImg != null) {
							try{
								File f = SelectJBActivity.this.getExternalFilesDir("jbimg");
								if (!f.exists()) {
									f.mkdirs();
								}
								// Saving under fileName in jbimg, the folder initDownloadJb scans,
								// means the next opening treats this icon as downloaded; a failed
								// save is swallowed and the bitmap already in Global.jbImg is
								// still returned.
								Utils.saveBitmap2file(Global.jbImg, new File(f, jbicon.fileName));
							}catch(Exception ex){}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Runs on the UI thread after the download, so the result is only
						// delivered once Global.jbImg has been written.
						SelectJBActivity.this.setResult(RESULT_OK, data);
						SelectJBActivity.this.finish();
					}
				}.execute();
				// Returning here keeps the synchronous setResult and finish below from closing the
				// screen before the download ends.
				return;
			}
			SelectJBActivity.this.setResult(RESULT_OK, data);
			SelectJBActivity.this.finish();
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// A recycled view may have shown another icon, so the tag, image source and download
			// flag are all reset on every call, not only when inflating.
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.select_jb_item, parent, false);
			}
			JbIcon jb = getItem(pos);
			v.setTag(jb.jbURL);
			JbImageView i = (JbImageView) v.findViewById(R.id.appicon);
			if (jb.isDown) {
				// Set on both branches so a recycled view never keeps the previous item's value.
				i.isDownload = jb.isDown;
				imgLoader.displayImage("file://" + jb.filePath, i, Global.displayOptions);
			} else {
				i.isDownload = false;
				imgLoader.displayImage(jb.jbThumURL, i, Global.displayOptions);
			}
			TextView tv = (TextView) v.findViewById(R.id.appname);
			tv.setText(jb.name);
			return v;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_jb);

		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);

		mGrid = (GridView) findViewById(android.R.id.list);
		// The resource id 0 is never used to build rows, since getView inflates select_jb_item
		// itself.
		mAdapter = new MyAdapter(this, 0);
		mGrid.setAdapter(mAdapter);
		// The adapter doubles as the click listener, so taps reach onItemClick with positions in
		// the current tab's list.
		mGrid.setOnItemClickListener(mAdapter);
		mGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The buttons must be found before selectBtn runs below, because it reads every entry of
		// btns.
		btns[0] = findViewById(R.id.btn0);
		btns[1] = findViewById(R.id.btn1);
		btns[2] = findViewById(R.id.btn2);
		btns[3] = findViewById(R.id.btn3);
		btns[4] = findViewById(R.id.btn4);
		for (int i = 0; i < btns.length; i++) {
			btns[i].setOnClickListener(this);
			// The tag holds the tab index that onClick reads back and hands to selectBtn.
			btns[i].setTag(i);
		}
		// Restores the tab chosen on an earlier opening, falling back to the first tab.
		if (selbtn > -1) {
			selectBtn(selbtn);
		} else {
			selectBtn(0);
		}
		imgLoader = ImageLoader.getInstance();
		// With pauseOnScroll false and pauseOnFling true, image loading is suspended only while
		// the grid flings.
		PauseOnScrollListener listener = new PauseOnScrollListener(imgLoader, false, true);
		mGrid.setOnScrollListener(listener);
		// Runs after the adapter was filled, yet it updates the same shared JbIcon objects the
		// adapter holds, so rows built later read the new isDown and filePath.
		initDownloadJb();
	}

	@Override
	public void onBackPressed() {
		// No result is set on this path, so the caller receives RESULT_CANCELED; the custom
		// animation replaces the default exit transition.
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn0:
			case R.id.btn1:
			case R.id.btn2:
			case R.id.btn3:
			case R.id.btn4: {
				// Unboxes the Integer tag set in onCreate, for example 2 for btn2.
				int index = (Integer) v.getTag();
				// Stored in the static field so the tab is remembered for the next opening.
				selbtn = index;
				selectBtn(selbtn);
				break;
			}
			case R.id.back_btn: {
				onBackPressed();
				break;
			}
		}
	}

	/**
	 * Highlights exactly one tab and swaps the grid contents to that tab's icons; index must be 0
	 * to 4, as both btns and jbIconList hold five entries.
	 */
	private void selectBtn(int index) {
		for (int i = 0; i < btns.length; i++) {
			btns[i].setSelected(false);
		}
		btns[index].setSelected(true);
		mAdapter.clear();
		List<JbIcon> li = jbIconList.get(index);
		for (JbIcon jb : li) {
			mAdapter.add(jb);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics library can time each visit to this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Marks icons whose image was saved earlier, so taps on them skip the download and the grid
	 * shows the local file.
	 */
	private void initDownloadJb() {
		// getExternalFilesDir can return null when external storage is unavailable; then downJb
		// stays empty and no icon is marked.
		File jbDir = getExternalFilesDir("jbimg");
		if (jbDir != null && jbDir.exists() && jbDir.isDirectory()) {
			File[] jbFiles = jbDir.listFiles();
			if (jbFiles == null || jbFiles.length == 0) {
				return;
			}
			for (File fi : jbFiles) {
				String jbFileName = fi.getName();
				// Zero-length files are ignored, so an empty save is not taken as a downloaded
				// image.
				if (fi.length() > 0) {
					downJb.add(jbFileName);
				}
			}
		}
		for (List<JbIcon> jbicons : jbIconList) {
			for (JbIcon jbicon : jbicons) {
				// Matching is by exact file name; a file whose name equals an icon's fileName
				// marks that icon in whichever tab lists it.
				if (downJb.contains(jbicon.fileName)) {
					jbicon.isDown = true;
					jbicon.filePath = new File(jbDir, jbicon.fileName).getPath();
				}
			}
		}
	}
}
