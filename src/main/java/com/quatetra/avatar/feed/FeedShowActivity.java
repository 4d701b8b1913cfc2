/*
 * Shows a pull-to-refresh list of picture posts from a feed service. The list has three modes,
 * held in feedType: everyone's posts, the user's own submissions, or another user's submissions.
 * GetFeed builds each request from the mode and the stored show uid, caches the first page, and
 * marks every item as the user's own or someone else's. It then replaces or extends feed_data,
 * which FeedShowAdapter draws through recycled FeedShowItemHolder rows. Each row button carries
 * its holder as a view tag, so the single onClick can like, comment on, share, delete or report
 * the right item. Actions that need an identity first pass checkShowUid, and results from the
 * other screens return to onActivityResult by request code.
 */
package com.quatetra.avatar.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quatetra.avatar.BaseLoginActivity;
import com.quatetra.avatar.R;
import com.quatetra.avatar.share.SNSShareEditActivity;
import com.quatetra.avatar.task.SNSShareTask;
import com.quatetra.avatar.ui.design.DesignActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.ProgressDialogFragment;
import com.quatetra.constant.FeedShowCommentType;
import com.quatetra.constant.FeedShowType;
import com.quatetra.constant.SNSType;
import com.quatetra.constant.ShareSnsType;
import com.quatetra.constant.ShareWxType;
import com.quatetra.model.CommentItem;
import com.quatetra.model.FeedItem;
import com.quatetra.model.SnsLoginInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedShowActivity extends BaseLoginActivity implements
		AddLikesTask.AddLikesListener, View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * Format string that setCommCnt fills with the item's total comment count; it is passed
	 * through Html.fromHtml, so its markup is rendered.
	 */
	private static final String showAllCommText = "<u>点击查看全部%s条评论</u>";
	public final static String shareMsg = "换成这个头像怎么样？用@头像淘淘 做的";
	public static final int REQUEST_PICK_GALLERY = 1007;
	private static final int REQUEST_SEND_COMMENT = 1001;
	private static final int REQUEST_GET_SHOW_UID = 1002;
	private static final int REQUEST_SHARE_EDIT = 1;
	private final String TAG = FeedShowActivity.class.getName();
	public static final String EXTRA_FEED_SHOW_TYPE = "feed_show_type";

	/**
	 * Current list mode; changeFeedType sets it, and GetFeed, the adapter, onClick and onResume
	 * all branch on it.
	 */
	private int feedType = FeedShowType.FEED_SHOW_ALL;
	List<FeedItem> feed_data;
	private static final int LOGIN_SHARE_TO_QZONE = 2;
	private static final int LOGIN_SHARE_TO_QQ = 3;
	PullToRefreshListView mPullToRefreshListView;
	Button mTitleBtn;
	ListView mListView;
	FeedShowAdapter mAdapter;
	Gson gson;
	/**
	 * Chooses whether afterLoginTencent continues with a QZone share or a QQ share.
	 */
	int loginType = LOGIN_SHARE_TO_QZONE;
	/**
	 * Set by GetFeed when a load falls back to the IMEI-based tid. The next load that has a show
	 * uid then calls transfer first and clears the flag once that request returns.
	 */
	boolean needTransfer = false;
	ProgressDialogFragment dialog = null;
	ImageLoader imageLoader = null;
	TextView emptyText = null;
	View mProgPanel;

	View mBackBtn;
	View mHeaderTextBtn;
	View mHeaderMenu;
	View mNoticeView;
	TextView mHeaderText;
	TextView mHeaderMenuText;
	/**
	 * Sent as before_id on pull-up loads; after each load it holds the id of the last item
	 * appended. For a page with ids 90, 85, 80 it ends as 80.
	 */
	int minFeedId = Integer.MAX_VALUE;
	/**
	 * Updated with the row position on every bind, but only in the all-posts mode.
	 */
	int currentPos = 0;

	Bitmap mixBMP;
	/**
	 * Holder of the row last used for share, avatar or comment clicks; the pull-to-refresh
	 * handlers also read its feed item's tid.
	 */
	FeedShowItemHolder mCurrentHolder;
	/**
	 * Holder of the row last liked; the AddLikesTask callback onPostExecute adds the new like
	 * comment to this row's item.
	 */
	FeedShowItemHolder curHolder;
	/**
	 * Bitmap and URL captured when a share button is pressed; the share actions read them through
	 * getCurrentImage and getCurrentImageURL.
	 */
	Bitmap mCurrentHeaderImage;
	/**
	 * Icon placed after like comments in showComments; onCreate gives it 16dp square bounds so it
	 * can be used as a compound drawable.
	 */
	Drawable heart = null;
	String mCurrentHeaderImageURL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_show);
		gson = new Gson();

		feed_data = new ArrayList<FeedItem>();
		imageLoader = ImageLoader.getInstance();

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView.setOnRefreshListener(this);

		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,
				false, true);

		mTitleBtn = (Button) findViewById(R.id.title_btn);
		mTitleBtn.setOnClickListener(this);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setOnScrollListener(listener);

		View emptyView = LayoutInflater.from(this).inflate(
				R.layout.list_empty, mListView, false);
		emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
		mListView.setEmptyView(emptyView);

		mNoticeView = LayoutInflater.from(this).inflate(
				R.layout.feed_show_comment_notice, mListView, false);
		mNoticeView.findViewById(R.id.comm_notice).setOnClickListener(this);
		mListView.addHeaderView(mNoticeView);

		mAdapter = new FeedShowAdapter();
		mListView.setAdapter(mAdapter);

		mListView.setVerticalScrollBarEnabled(false);

		mProgPanel = findViewById(R.id.prog_panel);

		mBackBtn = findViewById(R.id.back_btn);
		mBackBtn.setVisibility(View.INVISIBLE);
		mBackBtn.setOnClickListener(this);

		mHeaderTextBtn = findViewById(R.id.header_text);
		mHeaderTextBtn.setOnClickListener(this);

		mHeaderMenu = findViewById(R.id.header_menu);
		mHeaderMenu.setOnClickListener(this);

		mHeaderText = (TextView) mHeaderTextBtn;
		mHeaderMenuText = (TextView) findViewById(R.id.header_menu_text);

		// Cached JSON is shown at once, then LoadFeed requests fresh data with clear set, so the
		// network result replaces the cached rows when it arrives.
		LoadFeedFromCache();
		mPullToRefreshListView.setOnRefreshListener(this);
		Global.feedShowNeedReloadList = true;

		LoadFeed();

		heart = getResources().getDrawable(R.drawable.heart_bg_pressed);
		int w = (int) Utils.GetPixelFromDpi(this, 16);
		int h = (int) Utils.GetPixelFromDpi(this, 16);
		heart.setBounds(new Rect(0, 0, w, h));
	}

	protected void LoadFeed() {
		// first=true makes onPreExecute try to derive a show uid before the request; clear=true
		// replaces the list and refreshes the cache.
		new GetFeed(true, false, true).execute();
	}

	/**
	 * Reads the JSON stored by GetFeed under the key matching the current mode; the other-user
	 * mode has no cache. A parse failure or an empty list leaves feed_data unchanged.
	 */
	protected void LoadFeedFromCache() {
		String resp = null;
		if (feedType == FeedShowType.FEED_SHOW_ALL) {
			resp = Global.getFile("cached_show_feed");
		} else if (feedType == FeedShowType.FEED_SHOW_ME) {
			resp = Global.getFile("cached_show_me_feed");
		}

		if (!TextUtils.isEmpty(resp)) {
			List<FeedItem> li = null;
			try {
				li = gson.fromJson(resp, new TypeToken<List<FeedItem>>() {
				}.getType());
			} catch (Exception e) {
			}
			if (li != null && li.size() > 0) {
				feed_data.addAll(li);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * When exactly one SNS account is logged in (cnt == 1), its nick becomes the show uid; with
	 * zero or several accounts the stored uid is left as it is.
	 */
	void setShowUid() {
		SnsLoginInfo sli = Global.getSnsLoginInfo();
		if (sli.cnt == 1) {
			String showUid = sli.getSingleSnsNick();
			Global.setShowUid(this, showUid);
		}
	}

	/**
	 * Returns true when there is no show uid, or when the platform the uid belongs to reports not
	 * logged in. A uid whose type is none of QQ, Renren or Weibo keeps notLogin false, so this
	 * returns false.
	 */
	boolean getSNSLoginStatus() {
		boolean needLogin = true;
		boolean notLogin = false;
		String showUid = Global.getShowUid(this);

		if (!TextUtils.isEmpty(showUid)) {
			int snsType = SNSType.getSnsType(showUid);
			if (snsType == SNSType.TYPE_QQ) {
				notLogin = Global.qqNotLogin();
			} else if (snsType == SNSType.TYPE_RENREN) {
				notLogin = Global.renrenNotLogin();
			} else if (snsType == SNSType.TYPE_WEIBO) {
				notLogin = Global.weiboNotLogin();
			}
			needLogin = notLogin;
		}
		return needLogin;
	}

	/**
	 * Returns true only when a show uid exists and its platform is logged in. Otherwise it opens
	 * FeedShowLoginActivity and returns false; the caller's action is dropped, and the login
	 * result is handled under REQUEST_GET_SHOW_UID, which stores the uid and reloads the feed.
	 */
	boolean checkShowUid() {
		boolean ready = false;
		Intent intent = new Intent(this, FeedShowLoginActivity.class);

		if (TextUtils.isEmpty(Global.getShowUid(this))) {
			startActivityForResult(intent, REQUEST_GET_SHOW_UID);
		} else {
			boolean notLogin = getSNSLoginStatus();
			if (notLogin) {
				startActivityForResult(intent, REQUEST_GET_SHOW_UID);
			} else {
				ready = true;
			}
		}

		return ready;
	}

	/**
	 * Switches the header, title button and empty text to the given mode, then reloads the list
	 * with clear set. The other-user mode reads feedItem.name, so it needs a non-null item; the
	 * own and all modes are called with null.
	 */
	protected void changeFeedType(int type, FeedItem feedItem) {
		mHeaderText.setBackgroundColor(Color.TRANSPARENT);

		if (type == FeedShowType.FEED_SHOW_ME) {
			mHeaderMenuText.setVisibility(View.VISIBLE);

			mBackBtn.setVisibility(View.INVISIBLE);
			mHeaderText.setText("我的作品");
			mHeaderMenuText.setText("头像拍秀");
			emptyText.setText("你还没有作品哦");

			mTitleBtn.setVisibility(View.VISIBLE);
			mTitleBtn.setText("消息");
		} else if (type == FeedShowType.FEED_SHOW_ALL) {
			mHeaderMenuText.setVisibility(View.VISIBLE);

			mBackBtn.setVisibility(View.INVISIBLE);
			Drawable dr = getResources().getDrawable(
					R.drawable.inverted_triangle);
			BitmapDrawable bd = (BitmapDrawable) dr;
			int w = bd.getBitmap().getWidth();
			int h = bd.getBitmap().getHeight();
			// Setting bounds is required before setCompoundDrawables; here they match the bitmap's
			// own pixel size.
			dr.setBounds(new Rect(0, 0, w, h));

			mHeaderText.setCompoundDrawables(null, null, dr, null);
			mHeaderText.setText("头像拍秀");
			mHeaderMenuText.setText("我的作品");
			emptyText.setText("还没有数据");

			mTitleBtn.setVisibility(View.VISIBLE);
			mTitleBtn.setText("我要晒");
		} else if (type == FeedShowType.FEED_SHOW_OTHER) {
			mBackBtn.setVisibility(View.VISIBLE);
			mHeaderText.setCompoundDrawables(null, null, null, null);
			mHeaderMenuText.setVisibility(View.GONE);
			mHeaderText.setText(feedItem.name);
			emptyText.setText("加载中...");
			mTitleBtn.setVisibility(View.GONE);
		}

		feedType = type;

		// feedType must be assigned before the task runs, since doInBackground picks the endpoint
		// and tid from it.
		mHeaderMenu.setVisibility(View.GONE);
		GetFeed task = new GetFeed(false, false, true);
		if (feedItem != null && !TextUtils.isEmpty(feedItem.tid)) {
			// The tid is only read by GetFeed in the other-user mode.
			task.setOtherId(feedItem.tid);
		}

		task.execute();
	}

	void showShareDialog(final FeedShowItemHolder holder) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);

		// The position of each entry is the `which` value in the click handler below: 0 is save,
		// 1–2 are WeChat, 3 is QQ, 4 is QZone, 5 is Weibo, and 6 is the item-specific delete or
		// report entry. The last entry has no case, so it only dismisses.
		String[] choices = { "保存到本地", "分享到微信朋友圈", "分享给微信好友", "分享给QQ好友", "分享到QQ空间",
				"分享到新浪微博", FeedShowType.getMenuMsg(holder.feedItem.feed_item_type),
				getString(R.string.cancel) };
		ListAdapter adapter = new ArrayAdapter<String>(this,
				R.layout.alert_choice_item, R.id.alert_choicd_item_tv, choices);

		// Indexed by the same `which`; only index 5 is read, in the Weibo branch.
		final int indexToShareType[] = { 0, 0, 0, ShareSnsType.shareQQ, ShareSnsType.shareWeibo, ShareSnsType.shareWeibo };

		ab.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					saveToLocal();
					break;
				case 1:
					shareToWx(getCurrentImage(), ShareWxType.TYPE_WX_MOMENT);
					break;
				case 2:
					shareToWx(getCurrentImage(), ShareWxType.TYPE_WX_FRIEND);
					break;
				case 3:
					shareToQQ();
					break;
				case 4:
					shareToQZone();
					break;
				case 5:
					if (Global.weiboNotLogin()) {
						loginWeibo();
					} else {
						share(indexToShareType[which]);
					}
					break;
				case 6:
					showConfirmDialog(holder);
					break;
				}
			}
		});

		ab.show();
	}

	@SuppressWarnings("deprecation")
	public void showComments(LinearLayout ll, FeedShowItemHolder holder) {
		CommentItem ci;

		holder.mCommPanel.setVisibility(View.GONE);

		FeedItem feedItem = holder.feedItem;
		List<CommentItem> li = feedItem.last_comments;

		if (li != null) {
			int size = li.size();
			if (size == 0)
				return;

			size = Math.min(size, 3);

			holder.setCommCnt();
			holder.mCommPanel.setVisibility(View.VISIBLE);
			// Rows are recycled, so children left from an earlier item must be cleared before
			// adding.
			ll.removeAllViews();

			for (int i = 0; i < size; i++) {
				ci = li.get(i);

				TextView tv = new TextView(this);

				tv.setMaxLines(2);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				// Replies take precedence; a like-type comment without a reply target shows the
				// name plus the heart icon instead of text.
				if (!TextUtils.isEmpty(ci.reply_to_name)) {
					tv.setText(FeedUtils.getCommWithReplyAndCont(ci.name,
							ci.reply_to_name, ci.text));
				} else if (ci.type == FeedShowCommentType.LIKE_COMMENT) {
					tv.setText(FeedUtils.getCommCont(ci.name, " "));
					tv.setCompoundDrawables(null, null, heart, null);
				} else {
					tv.setText(FeedUtils.getCommCont(ci.name, ci.text));
				}

				ll.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	@Override
	protected void afterLoginWeibo() {
		share(1);
	}

	@Override
	protected void afterLoginRenren() {
		share(2);
	}

	@Override
	protected void afterLoginTencent() {
		if (loginType == LOGIN_SHARE_TO_QZONE) {
			shareToQZone();
		} else if (loginType == LOGIN_SHARE_TO_QQ) {
			shareToQQ();
		}
	}

	private void saveToLocal() {
		// Uses the bitmap captured from the pressed row, or the bundled default image when none
		// was captured.
		Bitmap bmp = getCurrentImage();

		// The file name comes from the item's file id; for example, file_id 42 gives "f42.jpg".
		String pic_save_file_name = "f"
				+ Long.toString(mCurrentHolder.feedItem.file_id) + ".jpg";

		File tar_file = Utils.getTaoaoAlbumFile(pic_save_file_name);

		boolean succ = Utils.saveBitmap2file(bmp, tar_file);

		if (succ) {
			// The album refresh, toast and analytics event happen only when the bitmap was
			// written.
			Utils.refreshAlbum(getApplicationContext());
			Toast.makeText(this, "已保存到/mmt/sdcard/头像淘淘", Toast.LENGTH_SHORT)
					.show();

			MobclickAgent.onEvent(this, "SaveFeedItemToAlbum");
		}
	}

	private void shareToQQ() {
		File f = Utils.SaveFileForQQShare(this, getCurrentImage());
		// Same path as shareToQZone; only the last argument differs, and true selects QZone.
		Utils.shareToQQ(this, mTencent, f, mProgPanel, false);
	}

	private void shareToQZone() {
		File f = Utils.SaveFileForQQShare(this, getCurrentImage());
		Utils.shareToQQ(this, mTencent, f, mProgPanel, true);
	}

	/**
	 * The bitmap goes to the edit screen through a static field, while type, text and URL go as
	 * extras. The edited values come back under REQUEST_SHARE_EDIT and are posted by SNSShareTask.
	 */
	void share(int shareType) {
		String pic_url = getCurrentImageURL();

		SNSShareEditActivity.shareBmp = getCurrentImage();
		Intent intent = new Intent(this, SNSShareEditActivity.class);
		intent.putExtra(SNSShareEditActivity.EXTRA_SHARE_TYPE, shareType);
		intent.putExtra(SNSShareEditActivity.EXTRA_SHARE_TEXT, shareMsg);
		intent.putExtra(SNSShareEditActivity.EXTRA_SHARE_PIC_URL, pic_url);

		startActivityForResult(intent, REQUEST_SHARE_EDIT);
	}

	protected void shareToWx(Bitmap bmp, int type) {
		if (Global.checkWeixin(this)) {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int thumb_w = 360;
			// The thumbnail height keeps the aspect ratio for a width of 360. For example,
			// 720×1080 gives 1080·360/720 = 540, so images wider than 400 are scaled to 360×540;
			// narrower ones are sent at their own size.
			int thumb_h = h * thumb_w / w;

			if (w > 400) {
				bmp = Bitmap.createScaledBitmap(bmp, thumb_w, thumb_h, true);
			}

			byte[] imageData = Utils.Bitmap2Bytes(bmp);

			String imageUrl = "http://www.feedhost.example/app";
			// The 150×150 preview is scaled from the possibly reduced bitmap and ignores the
			// aspect ratio.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);

			// scene 1 posts to the moments timeline, 0 to a chat session
			int scene;
			if (type == ShareWxType.TYPE_WX_MOMENT) {
				scene = 1;
			} else {
				scene = 0;
			}

			Global.wxShareImage(imageData, imageUrl, thumbBmp, null, null, scene);
		}
	}

	String getCurrentImageURL() {
		return mCurrentHeaderImageURL;
	}

	Bitmap getCurrentImage() {
		// Falls back to the default gallery drawable when no row image has been captured.
		return mCurrentHeaderImage != null ? mCurrentHeaderImage :
				(((BitmapDrawable) getResources().getDrawable(
					R.drawable.default_gallery)).getBitmap());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Login state, the notice count and the list refresh only apply to the user's own lists,
		// not while browsing another user.
		if (feedType != FeedShowType.FEED_SHOW_OTHER) {
			boolean notLogin = getSNSLoginStatus();

			if (notLogin) {
				// Clearing the uid here makes later checkShowUid calls open the login screen
				// again.
				Global.setShowUid(getApplicationContext(), null);
			}

			new GetNoticeCnt().execute();

			// Another screen can set this global flag; the flag is cleared before reloading so the
			// reload happens once per request.
			if (Global.feedShowNeedRefreshList) {
				Global.feedShowNeedRefreshList = false;
				new GetFeed(false, false, true).execute();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		Activity act;
		Intent intent;
		Bundle bundle;
		FeedShowItemHolder holder;

		switch (v.getId()) {
		case R.id.back_btn:
			clickBackBtn();
			break;
		case R.id.header_text:
			if (mHeaderMenu.isShown()) {
				mHeaderMenu.setVisibility(View.GONE);
			} else {
				mHeaderMenu.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.title_btn:
			if (feedType == FeedShowType.FEED_SHOW_ME) {
				startActivity(new Intent(this, FeedMessageActivity.class));

				// When the activity is hosted inside a parent activity, the slide animation is
				// applied through that parent.
				act = this.getParent();

				if (act != null) {
					act.overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
				}
			} else {
				if (checkShowUid()) {
					selectImage();
				}
			}
			break;
		case R.id.share_btn:
			mCurrentHolder = (FeedShowItemHolder) v.getTag();
			// Captures the row's displayed bitmap and image URL before the dialog opens, because
			// the share actions read these fields rather than the holder.
			BitmapDrawable bd = (BitmapDrawable) mCurrentHolder.mHeaderImage.getDrawable();
			mCurrentHeaderImage = bd.getBitmap();
			mCurrentHeaderImageURL = FeedUtils.getFeedImgUrl(mCurrentHolder.feedItem.file.file_path);
			showShareDialog(mCurrentHolder);
			break;
		case R.id.header_menu:
			if (feedType == FeedShowType.FEED_SHOW_ALL) {
				changeFeedType(FeedShowType.FEED_SHOW_ME, null);
			} else if (feedType == FeedShowType.FEED_SHOW_ME) {
				changeFeedType(FeedShowType.FEED_SHOW_ALL, null);
			}
			break;
		case R.id.heart_btn:
		case R.id.like_btn:
			holder = (FeedShowItemHolder) v.getTag();
			doLike(holder);
			break;
		case R.id.header_left_image:
		case R.id.header_name:
			// Opening a user's page is disabled when the list already shows one user's posts.
			if (feedType == FeedShowType.FEED_SHOW_OTHER ||
				feedType == FeedShowType.FEED_SHOW_ME)
				break;

			mCurrentHolder = (FeedShowItemHolder) v.getTag();
			intent = new Intent(this, FeedShowUserFeedActivity.class);
			bundle = new Bundle();
			bundle.putSerializable(FeedItem.FEED_ITEM, mCurrentHolder.feedItem);
			intent.putExtras(bundle);

			startActivity(intent);
			act = this.getParent();
			if (act != null) {
				act.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.comm_notice:
			// The notice is hidden on tap; GetNoticeCnt shows it again on the next resume if the
			// count is still non-zero.
			mNoticeView.findViewById(R.id.comm_notice).setVisibility(View.GONE);
			intent = new Intent(this, FeedCommentActivity.class);
			intent.putExtra(FeedCommentActivity.EXTRA_TID,
					Global.getShowUid(this));
			startActivity(intent);
			act = this.getParent();
			if (act != null) {
				act.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.show_comment_btn:
			if (checkShowUid()) {
				mCurrentHolder = (FeedShowItemHolder) v.getTag();
				// The second argument is showInput; the comments link opens the detail screen
				// without it, while the comment button opens it with the input shown.
				startActivityForResult(getDetailIntent(mCurrentHolder, false),
						REQUEST_SEND_COMMENT);

				act = this.getParent();
				if (act != null) {
					act.overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
				}
			}
			break;
		case R.id.comment_btn:
			if (checkShowUid()) {
				mCurrentHolder = (FeedShowItemHolder) v.getTag();
				startActivityForResult(getDetailIntent(mCurrentHolder, true),
						REQUEST_SEND_COMMENT);

				act = this.getParent();
				if (act != null) {
					act.overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
				}
			}
			break;
		default:
			break;
		}
	}

	protected void clickBackBtn() {
		changeFeedType(FeedShowType.FEED_SHOW_ALL, null);
	}

	public void doLike(FeedShowItemHolder holder) {
		// A like is sent only once per row state: an already selected heart is ignored. The row is
		// updated right away with like(), without waiting for the server reply.
		if (checkShowUid() && !holder.mHeartBtn.isSelected()) {
			curHolder = holder;
			AddLikesTask task = new AddLikesTask(Global.getShowUid(this),
					holder.feedItem.id, this);
			task.execute();

			holder.like();
		}
	}

	private Intent getDetailIntent(FeedShowItemHolder mCurrentHolder,
			boolean showInput) {
		Intent intent = new Intent(this, FeedDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(FeedItem.FEED_ITEM, mCurrentHolder.feedItem);
		intent.putExtras(bundle);
		// The row position goes with the item so the result under REQUEST_SEND_COMMENT can update
		// or remove the same index in feed_data.
		intent.putExtra(FeedItem.FEED_POS, mCurrentHolder.pos);
		intent.putExtra(FeedDetailActivity.EXTRA_SHOW_INPUT, showInput);
		intent.putExtra(FeedDetailActivity.EXTRA_FROM, FeedDetailActivity.FROM_FEED_SHOW);
		intent.putExtra(FeedDetailActivity.EXTRA_SHOW_UID, Global.getShowUid(this));
		return intent;
	}

	private void selectImage() {
		// 3024 is the request code matched in onActivityResult, which then starts cropping; the
		// cropped result returns as 3021.
		Utils.takeOrChoosePhoto(this, 3024);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode != RESULT_OK) {
			return;
		}
		Bitmap bmp = null;

		try {
			Intent intent = null;
			switch (requestCode) {
			case 3024:
				File f = Utils.getPhotoFromResult(this, data);
				Utils.doCropPhoto(this, f);
				return;
			case 3021:
				bmp = Utils.getCropedImage();
				if (bmp == null) {
					Utils.showToast(this, "无法正确获得照片");
					return;
				}
				break;
			case REQUEST_PICK_GALLERY:
				// gallery ids are prefixed by one character; ids below 10000 are bundled resources
				String content = data.getStringExtra("g_id");
				if (!TextUtils.isEmpty(content)) {
					String g_id_str = content.substring(1);
					int g_id = Integer.parseInt(g_id_str);
					if (g_id < 10000) {
						bmp = Utils.getResourceImage(this, g_id, false);
					} else {
						bmp = Utils.getDownloadGallery(this, g_id, false);
					}
				}
				// A bitmap returned directly in the "data" extra overrides one loaded from g_id.
				Bitmap bmp2 = data.getParcelableExtra("data");
				if (bmp2 != null) {
					bmp = bmp2;
				}
				break;
			case REQUEST_SEND_COMMENT:
				// A missing position (-1) skips the update. Otherwise a delete flag removes the
				// item at that index, and an added-comment flag replaces it with the updated
				// FeedItem returned by the detail screen.
				int pos = data.getIntExtra(FeedItem.FEED_POS, -1);
				if (pos >= 0) {
					if (data.getBooleanExtra(FeedItem.FEED_DELETE, false)) {
						feed_data.remove(pos);
					}

					if (data.getBooleanExtra(FeedItem.FEED_ADD_COMMENT, false)) {
						FeedItem fi = (FeedItem) data.getExtras().getSerializable(FeedItem.FEED_ITEM);
						feed_data.remove(pos);
						feed_data.add(pos, fi);
					}

					mAdapter.notifyDataSetChanged();
				}
				return;
			case REQUEST_GET_SHOW_UID:
				Global.setShowUid(this, data.getStringExtra(FeedShowLoginActivity.EXTRA_SHOW_UID));
				new GetFeed(false, false, true).execute();
				return;
			case REQUEST_SHARE_EDIT:
				String shareText = data.getStringExtra(SNSShareEditActivity.EXTRA_SHARE_TEXT);
				String sharePicUrl = data.getStringExtra(SNSShareEditActivity.EXTRA_SHARE_PIC_URL);
				int shareType = data.getIntExtra(SNSShareEditActivity.EXTRA_SHARE_TYPE, 0);
				new SNSShareTask(this, shareType, shareText, sharePicUrl, shareListener).execute();
				return;
			default:
				return;
			}

			// Only the crop and gallery cases reach here. A pending designBmp takes priority over
			// the picked bitmap and is consumed, and DesignActivity reads the image from
			// Global.showImg.
			Global.showImg = null;

			if (Global.designBmp != null) {
				Global.showImg = Global.designBmp;
				Global.designBmp = null;
			} else if (bmp != null) {
				Global.showImg = bmp;
			}

			if (Global.showImg != null) {
				intent = new Intent(this, DesignActivity.class);
				intent.putExtra(DesignActivity.FROM, DesignActivity.FROM_WEBSHOW);
				startActivity(intent);
			} else {
				Utils.showToast(this, "当前网络不给力，请选用本地头像");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Progress callbacks for SNSShareTask: a dialog is shown before the post and dismissed after
	 * it; any failure while dismissing is ignored.
	 */
	SNSShareTask.SNSShareListener shareListener = new SNSShareTask.SNSShareListener() {
		@Override
		public void onPreExecute() {
			dialog = ProgressDialogFragment.newInstance(getString(R.string.dialog_sharing));
			dialog.show(getSupportFragmentManager(), "dialog");
		}

		@Override
		public void onPostExecute() {
			try {
				dialog.dismiss();
			} catch(Exception e) {
			}
		}
	};

	void showConfirmDialog(final FeedShowItemHolder holder) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);

		ab.setTitle("提示");
		// The message and the action depend on whether the item was marked as the user's own by
		// GetFeed.
		ab.setMessage(FeedShowType.getConfirmMsg(holder.feedItem.feed_item_type));

		ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Deleting one's own item skips checkShowUid, while reporting someone else's item
				// requires a logged-in show uid.
				if (holder.feedItem.feed_item_type == FeedShowType.FEED_SHOW_ME) {
					new DeleteFeedTask(holder).execute();
				} else if (checkShowUid()) {
					new ComplainFeedTask(holder).execute();
				}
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

	/**
	 * Deletes one item on the server. On success it removes the list entry at the position
	 * captured when the task was created, so the list must not be reordered in between.
	 */
	class DeleteFeedTask extends AsyncTask<Void, Void, Void> {
		FeedItem feedItem = null;
		boolean succ = false;
		int feedPos = 0;

		public DeleteFeedTask(FeedShowItemHolder holder) {
			this.feedItem = holder.feedItem;
			this.feedPos = holder.pos;

			Log.e("DeleteFeedTask", "pos:" + holder.pos);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (succ) {
				Utils.showToast(FeedShowActivity.this, "删除成功");
				feed_data.remove(feedPos);
				mAdapter.notifyDataSetChanged();
			} else {
				Utils.showToast(FeedShowActivity.this, "删除失败，请稍后再试");
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				StringBuilder sb = new StringBuilder("http://api.feedhost.example/feed_show/v1");
				sb.append("/delete_feeds?");
				sb.append("tid=").append(Global.getShowUid(FeedShowActivity.this));
				sb.append("&fids=").append(feedItem.id);

				String url = sb.toString();
				String result = Utils.getUrl(url);

				if (!TextUtils.isEmpty(result)) {
					JSONObject obj = new JSONObject(result);
					// Success requires the first element of "feeds" to have deleted == 1; an empty
					// response, missing keys or any parse error leaves succ false and shows the
					// failure toast.
					JSONArray feeds_obj = obj.getJSONArray("feeds");
					JSONObject feed_obj = (JSONObject) feeds_obj.get(0);
					if (feed_obj.has("deleted")) {
						int i = feed_obj.getInt("deleted");
						if (i == 1) {
							succ = true;
						}
					}
				}
			} catch (Exception e) {
			}
			return null;
		}
	}

	/**
	 * Reports another user's item with a fixed, URL-encoded reason; only a "result" of "ok" counts
	 * as success.
	 */
	class ComplainFeedTask extends AsyncTask<Void, Void, Void> {
		boolean succ = false;
		FeedItem feedItem = null;

		public ComplainFeedTask(FeedShowItemHolder holder) {
			this.feedItem = holder.feedItem;
		}

		@Override
		protected void onPostExecute(Void result) {
			String msg = "举报失败";
			if (succ) {
				msg = "举报成功";
			}
			Utils.showToast(FeedShowActivity.this, msg);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				StringBuilder sb = new StringBuilder("http://api.feedhost.example/feed_show/v1");
				sb.append("/complain_feed?");
				sb.append("tid=").append(Global.getShowUid(FeedShowActivity.this));
				sb.append("&fid=").append(feedItem.id);
				sb.append("&reason=").append(URLEncoder.encode("complain reason~!", "utf-8"));

				String url = sb.toString();
				Log.e(TAG, "url:" + url);
				String result = Utils.getUrl(url);

				if (!TextUtils.isEmpty(result)) {
					JSONObject obj = new JSONObject(result);
					if (obj.has("result") && obj.getString("result").equals("ok")) {
						succ = true;
					}
				}
			} catch (Exception e) {
			}
			return null;
		}
	}

	/**
	 * Fetches the number of new comments for the show uid and shows or hides the notice header. No
	 * uid, a failed request, or a zero count all leave cnt at 0, which hides it.
	 */
	class GetNoticeCnt extends AsyncTask<Void, Void, Void> {
		int cnt = 0;

		@Override
		protected void onPostExecute(Void result) {
			if (cnt == 0) {
				FeedShowActivity.this.mNoticeView.findViewById(R.id.comm_notice).setVisibility(
						View.GONE);
			} else {
				TextView tv_cnt = (TextView) FeedShowActivity.this.mNoticeView
						.findViewById(R.id.tv_cnt);
				tv_cnt.setText(String.valueOf(cnt));
				FeedShowActivity.this.mNoticeView.findViewById(R.id.comm_notice).setVisibility(
						View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			String showUid = Global.getShowUid(getApplicationContext());

			if (!TextUtils.isEmpty(showUid)) {
				try {
					StringBuilder sb = new StringBuilder("http://api.feedhost.example/feed_show/v2");
					sb.append("/new_comment?");
					sb.append("op=cnt");
					sb.append("&tid=").append(showUid);

					String url = sb.toString();
					Log.e(TAG, "url:" + url);
					String result = Utils.getUrl(url);

					if (!TextUtils.isEmpty(result)) {
						JSONObject obj = new JSONObject(result);
						if (obj.has("cnt")) {
							cnt = obj.getInt("cnt");
						}
					}
				} catch (Exception e) {
				}
			}
			return null;
		}
	}

	/**
	 * Loads one page of the feed. `first` derives a show uid before the request, `before` asks for
	 * items older than minFeedId, and `clear` replaces the list and stores the cache instead of
	 * appending. For example, pull-up uses (false, true, false) and appends older items.
	 */
	class GetFeed extends AsyncTask<Void, Void, Void> {
		String tid;
		boolean succ = false;
		List<FeedItem> li;
		String other_tid;
		boolean first;
		boolean clear;
		boolean before;

		public GetFeed(boolean first, boolean before, boolean clear) {
			other_tid = null;
			this.first = first;
			this.clear = clear;
			this.before = before;
		}

		public GetFeed(boolean first, boolean before, boolean clear,
				String other_tid) {
			this(first, before, clear);
			this.other_tid = other_tid;
		}

		/**
		 * Sends the IMEI-based tid together with the current show uid to the transfer endpoint, so
		 * items created before login can be linked. The flag is cleared only when no exception is
		 * thrown; the response body is only logged.
		 */
		void transfer() {
			try {
				StringBuilder sb = new StringBuilder("http://api.feedhost.example/feed_show/v1");
				sb.append("/transfer_user?");
				sb.append("tid=");
				sb.append("imei");
				sb.append(Global.IMEI);
				sb.append("&tid2=").append(Global.getShowUid(FeedShowActivity.this));

				String url = sb.toString();
				Log.e(TAG, "url:" + url);
				String result = Utils.getUrl(url);
				Log.e(TAG, "result:" + result);
				needTransfer = false;
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			String showUid = Global.getShowUid(getApplicationContext());

			// The other-user mode queries the tid given through setOtherId. The own modes use the
			// show uid, running a pending transfer first.
			if (feedType == FeedShowType.FEED_SHOW_OTHER) {
				tid = other_tid;
			} else if (!TextUtils.isEmpty(showUid)) {
				tid = showUid;
				if (needTransfer) {
					transfer();
				}
			} else {
				// without a show uid the device is identified by its IMEI
				needTransfer = true;
				tid = "imei" + Global.IMEI;
			}

			try {
				StringBuilder sb = new StringBuilder("http://api.feedhost.example/feed_show/v1");
				if (feedType == FeedShowType.FEED_SHOW_ALL) {
					sb.append("/my_feeds?");
				} else if (feedType == FeedShowType.FEED_SHOW_ME || feedType == FeedShowType.FEED_SHOW_OTHER) {
					sb.append("/my_submits?");
				}

				sb.append("tid=");
				sb.append(tid);

				if (before) {
					sb.append("&before_id=");
					sb.append(minFeedId);
				}

				String url = sb.toString();
				Log.e(TAG, "url:" + url);
				String result = Utils.getUrl(url);

				if (!TextUtils.isEmpty(result)) {
					// Only replacing loads are cached, under the same keys LoadFeedFromCache
					// reads, so the cache always holds a first page.
					if (clear) {
						if (feedType == FeedShowType.FEED_SHOW_ALL) {
							Global.storeFile("cached_show_feed", result);
						} else if (feedType == FeedShowType.FEED_SHOW_ME) {
							Global.storeFile("cached_show_me_feed", result);
						}
					}

					li = gson.fromJson(result, new TypeToken<List<FeedItem>>() {
					}.getType());

					// Marks each item as the user's own when its tid equals the show uid, and as
					// someone else's otherwise, including when either tid is null. This decides
					// the menu entry and the delete-versus-report choice.
					for (FeedItem fi : li) {
						String suid = Global.getShowUid(FeedShowActivity.this);
						if (suid != null && fi.tid != null) {
							if (fi.tid.equals(suid)) {
								fi.feed_item_type = FeedShowType.FEED_SHOW_ME;
							} else {
								fi.feed_item_type = FeedShowType.FEED_SHOW_OTHER;
							}
						} else {
							fi.feed_item_type = FeedShowType.FEED_SHOW_OTHER;
						}
					}
					succ = true;
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request, so the uid derived here is visible to
			// doInBackground.
			if (first) {
				setShowUid();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Any network or parse failure leaves succ false and only shows a toast; the list is
			// untouched, but the refresh indicator is still reset below.
			if (!succ) {
				Utils.showToast(FeedShowActivity.this, "网络不给力，稍后再试下");
			} else if (li != null) {
				// With clear set, an empty page empties the list; without clear it adds nothing.
				if (clear) {
					feed_data.clear();
					Log.e(TAG, "clear");
				}

				for (FeedItem fi : li) {
					minFeedId = fi.id;
					feed_data.add(fi);
				}

				if (clear) {
					// A replacing load re-attaches the adapter, while appends only notify it.
					mPullToRefreshListView.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
				}
			} else {
				Utils.showToast(FeedShowActivity.this, "没有更多了");
			}

			// The refresh indicator is reset on every outcome, so the pull gesture can be used
			// again.
			mPullToRefreshListView.onRefreshComplete();
		}

		public void setOtherId(String other_id) {
			this.other_tid = other_id;
		}
	}

	class FeedShowAdapter extends BaseAdapter {
		LayoutInflater mInflater = null;

		public FeedShowAdapter() {
			mInflater = LayoutInflater.from(FeedShowActivity.this);
		}

		@Override
		public int getCount() {
			return feed_data.size();
		}

		@Override
		public Object getItem(int position) {
			return feed_data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			FeedShowItemHolder holder;
			View v;
			if (convertView == null) {
				v = mInflater.inflate(R.layout.feed_show_item, parent,
						false);
				holder = new FeedShowItemHolder();
				holder.mHeaderImage = (ImageView) v
						.findViewById(R.id.header_image);
				holder.mHeaderLeftImage = (ImageView) v
						.findViewById(R.id.header_left_image);
				holder.mHeaderName = (TextView) v.findViewById(R.id.header_name);
				holder.mHeaderName.setOnClickListener(FeedShowActivity.this);
				holder.mHeaderContent = (TextView) v
						.findViewById(R.id.header_content);
				holder.mHeaderTime = (TextView) v.findViewById(R.id.header_time);
				holder.mHeartBtn = (TextView) v.findViewById(R.id.heart_btn);
				holder.mCommPanel = v.findViewById(R.id.comm_panel);
				holder.mLikeBtn = (Button) v.findViewById(R.id.like_btn);
				holder.mCommentBtn = v.findViewById(R.id.comment_btn);
				holder.mShareBtn = v.findViewById(R.id.share_btn);
				holder.mShowCommentBtn = (TextView) v
						.findViewById(R.id.show_comment_btn);
				holder.mCommCnt = (TextView) v.findViewById(R.id.comm_cnt_tv);

				holder.mHeartBtn.setOnClickListener(FeedShowActivity.this);
				holder.mShareBtn.setOnClickListener(FeedShowActivity.this);
				holder.mCommentBtn.setOnClickListener(FeedShowActivity.this);
				holder.mShowCommentBtn.setOnClickListener(FeedShowActivity.this);
				holder.mLikeBtn.setOnClickListener(FeedShowActivity.this);

				holder.mHeaderLeftImage.setOnClickListener(FeedShowActivity.this);

				v.setTag(holder);
				// Gives every clickable child the same holder as tag; onClick relies on this to
				// find the row.
				holder.setHolder(holder);
			} else {
				v = convertView;
				holder = (FeedShowItemHolder) v.getTag();
			}

			holder.pos = pos;

			FeedItem feedItem = (FeedItem) getItem(pos);

			if (feedType == FeedShowType.FEED_SHOW_ALL) {
				currentPos = pos;
			}

			holder.mHeaderTime.setText(FeedUtils.formatDate(FeedUtils
					.parseDataString(feedItem.crtime)));

			holder.mHeaderContent.setText(feedItem.file.description);
			holder.mHeaderName.setText(feedItem.name);

			imageLoader.displayImage(
					FeedUtils.getFeedImgUrl(feedItem.file.file_path),
					holder.mHeaderImage,
					Global.picImageOptions);

			holder.feedItem = feedItem;
			// Must follow the feedItem assignment, since setLike reads the like count and state
			// from it.
			holder.setLike();

			imageLoader.displayImage(
					feedItem.avatar,
					holder.mHeaderLeftImage,
					Global.avatarImageOptions);

			LinearLayout ll = (LinearLayout) v.findViewById(R.id.comm_list);
			showComments(ll, holder);

			return v;
		}
	}

	class FeedShowItemHolder {
		private static final int SUMMARY_COMMENT_COUNT = 3;
		ImageView mHeaderImage;
		ImageView mHeaderLeftImage;
		public TextView mHeaderName;
		public TextView mHeaderContent;
		public TextView mHeaderTime;
		public TextView mHeartBtn;
		Button mLikeBtn;
		View mCommentBtn;
		View mShareBtn;
		TextView mShowCommentBtn;
		TextView mCommCnt;
		View mCommPanel;
		TextView mCommNo1;
		TextView mCommNo2;
		TextView mCommNo3;

		View mShadowLine;
		FeedItem feedItem;
		int pos;

		public void incrCommCnt() {
			incrCommCnt(1);
		}

		/**
		 * Changes the item's count and updates the displayed count and the show-all link to match.
		 */
		public void incrCommCnt(int step) {
			feedItem.total_cnt += step;
			setCommCnt();
		}

		public void setCommCnt() {
			mCommCnt.setText(String.valueOf(feedItem.total_cnt));
			// Up to three comments fit in the summary, so the show-all link appears only above
			// that. For example, a total of 5 shows it with 5 in the text.
			if (feedItem.total_cnt <= SUMMARY_COMMENT_COUNT) {
				mShowCommentBtn.setVisibility(View.GONE);
			} else {
				mShowCommentBtn.setVisibility(View.VISIBLE);

				mShowCommentBtn.setText(Html.fromHtml(String.format(
						showAllCommText, feedItem.total_cnt)));
			}
		}

		public void setHolder(FeedShowItemHolder holder) {
			mShareBtn.setTag(holder);
			mLikeBtn.setTag(holder);
			mHeartBtn.setTag(holder);
			mCommentBtn.setTag(holder);
			mShowCommentBtn.setTag(holder);
			mHeaderLeftImage.setTag(holder);
			mHeaderName.setTag(holder);

		}

		/**
		 * Optimistic local like: it raises the item's count, marks it as liked and updates both
		 * buttons, but only if the heart is not already selected.
		 */
		public void like() {
			TextView v = mHeartBtn;
			if (!v.isSelected()) {
				feedItem.likes++;
				feedItem.is_mylikes = 1;

				Utils.incrViewCnt(v, 1);
				v.setSelected(true);
				mLikeBtn.setText("已赞");
			}
		}

		public void setLike() {
			setLike(feedItem.is_mylike());
		}

		/**
		 * Redraws both like controls from the item's count string and the given state, for rows
		 * that are being rebound.
		 */
		public void setLike(boolean liked) {
			mHeartBtn.setText(feedItem.getLikeCntStr());
			if (liked) {
				mHeartBtn.setSelected(true);

				mLikeBtn.setText("已赞");
			} else {
				mHeartBtn.setSelected(false);
				mLikeBtn.setText("给赞");
			}
		}
	}

	/**
	 * Callback from AddLikesTask after a like is stored. It adds a like comment at the front of
	 * the liked row's recent comments and raises its total, creating the list if there was none,
	 * then redraws the list.
	 */
	@Override
	public void onPostExecute(String name, String avatar, String crtime, int cid) {
		CommentItem ci = new CommentItem();

		ci.name = name;
		ci.avatar = avatar;
		ci.crtime = crtime;
		ci.id = cid;
		ci.text = "赞";
		ci.type = 100;

		if (curHolder.feedItem.last_comments == null) {
			curHolder.feedItem.last_comments = new ArrayList<CommentItem>();
		}

		curHolder.feedItem.last_comments.add(0, ci);
		curHolder.feedItem.total_cnt++;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		GetFeed task = new GetFeed(false, false, true);
		if (mCurrentHolder != null && mCurrentHolder.feedItem != null &&
			!TextUtils.isEmpty(mCurrentHolder.feedItem.tid)) {
			task.setOtherId(mCurrentHolder.feedItem.tid);
		}

		task.execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		GetFeed task = new GetFeed(false, true, false);
		if (mCurrentHolder != null &&
			mCurrentHolder.feedItem != null &&
			!TextUtils.isEmpty(mCurrentHolder.feedItem.tid)) {
			Log.e(TAG, "setOtherId");
			task.setOtherId(mCurrentHolder.feedItem.tid);
		}

		task.execute();
	}
}
