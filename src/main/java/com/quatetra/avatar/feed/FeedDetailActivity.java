/*
 * Shows one feed post as a list header with its comments below, and lets the user like the post,
 * comment on it or reply to a comment, and pull up to load older comments. The comment list `data`
 * is filled from `feedItem.last_comments`, and every comment added later goes into both lists so
 * they stay in step. Network calls run in AsyncTasks, and their results are applied on the UI
 * thread in `onPostExecute`. The shared field `cid` holds the reply target: tapping a comment or
 * launching from a notice sets it, each send captures it and then clears it. When the screen
 * closes, `back()` returns the changed post and its list position to the caller.
 */
package com.quatetra.avatar.feed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.FeedShowCommentType;
import com.quatetra.model.CommentItem;
import com.quatetra.model.FeedItem;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the click handler for the header, send button and comment rows, as the
 * like-task listener, and as the pull-to-refresh listener.
 */
public class FeedDetailActivity extends Activity implements View.OnClickListener, AddLikesTask.AddLikesListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	private final String TAG = FeedDetailActivity.class.getSimpleName();
	/**
	 * Intent extra keys that callers use to pass the launch source, the post and an optional
	 * comment to reply to.
	 */
	public static final String EXTRA_FROM = "extra_from";
	public static final String EXTRA_FID = "extra_fid";
	public static final String EXTRA_FEED_ITEM = "extra_feed_item";
	public static final String EXTRA_COMMENT_ITEM = "extra_comment_item";
	public static final String EXTRA_SHOW_INPUT = "extra_show_input";
	public static final String EXTRA_SHOW_UID = "extra_show_uid";
	
	/**
	 * Launch sources stored in `from`; each one reads the post from a different extra in
	 * `onCreate`.
	 */
	public static final int FROM_FEED_SHOW = 101;
	public static final int FROM_COMM_NOTICE = 102;
	public static final int FROM_MESSAGE = 103;
	
	private int from = 101;
	ImageLoader imageLoader = null;
	
	ListView mList;
	FeedDetailCommentAdapter mAdapter;
	PullToRefreshListView mPullToRefreshListView;
	
	ImageView mHeaderImage;
	ImageView mHeaderLeftImage;
	TextView mHeaderName;
	TextView mHeaderContent;
	TextView mHeaderTime;
	TextView mHeartBtn;
	
	/**
	 * `feedPos` is read only for `FROM_FEED_SHOW`; for the other sources it stays 0, and `back()`
	 * returns it only when something changed.
	 */
	FeedItem feedItem;
	int feedPos;
	String show_uid;
	
	/**
	 * Rows shown by the adapter; index 0 is the newest comment, because new comments and likes are
	 * inserted at the front.
	 */
	List<CommentItem> data = new ArrayList<CommentItem>();
	/**
	 * When set, `back()` attaches the updated `feedItem` to the result so the caller can refresh
	 * its copy.
	 */
	boolean hasEdit = false;
	boolean hasDelete = false;
	
	EditText et;
	
	Gson gson = new Gson();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_detail);
		
		View v = findViewById(R.id.back_btn);
		v.setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		et = (EditText) findViewById(R.id.et_sendmessage);
		imageLoader = ImageLoader.getInstance();
		show_uid = Global.getShowUid(this);
		
		this.from = getIntent().getIntExtra(EXTRA_FROM, FROM_FEED_SHOW);
		// For feed-list launches, the post comes from the extras bundle under
		// `FeedItem.FEED_ITEM`, together with its list position.
		if(from == FROM_FEED_SHOW) {
			feedItem = (FeedItem) getIntent().getExtras().getSerializable(FeedItem.FEED_ITEM);
			feedPos = getIntent().getIntExtra(FeedItem.FEED_POS, 0);
		} else if(from == FROM_COMM_NOTICE) {
			feedItem = (FeedItem) getIntent().getSerializableExtra(EXTRA_FEED_ITEM);
			CommentItem ci = (CommentItem) getIntent().getSerializableExtra(EXTRA_COMMENT_ITEM);
			// For a comment notice, the reply target is set before the screen is shown, so the
			// first send answers that comment.
			if(ci != null) {
				String str = "回复" + ci.name;
				this.cid = ci.id;
				et.setHint(str);
			}
		} else if(from == FROM_MESSAGE) {
			feedItem = (FeedItem) getIntent().getSerializableExtra(EXTRA_FEED_ITEM);
		}
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Only pulling from the bottom is enabled, so `onPullUpToRefresh` loads older comments and
		// `onPullDownToRefresh` is not reached by a normal gesture.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullToRefreshListView.setOnRefreshListener(this);
		// Image loading keeps running while the list scrolls and pauses only while it flings.
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true);
		mList = mPullToRefreshListView.getRefreshableView();
		mList.setOnScrollListener(listener);
		// The header is added before `setAdapter`, because older `ListView` versions reject
		// `addHeaderView` once an adapter is set.
		initHeader(feedItem);
		mAdapter = new FeedDetailCommentAdapter();
		mList.setAdapter(mAdapter);
		
		initData(feedItem);
		
		// Rows use `setCompoundDrawables`, which needs the drawable's bounds set, so it is given a
		// fixed 16x16 dp box. Rows are laid out only after `onCreate` returns, so `getView` sees
		// this value.
		heart = getResources().getDrawable(R.drawable.heart_bg_pressed);
		int hWidth = (int) Utils.GetPixelFromDpi(this, 16);
		int hHeight = (int) Utils.GetPixelFromDpi(this, 16);
		heart.setBounds(new Rect(0, 0, hWidth, hHeight));
	}
	
	/**
	 * `SHOW_FORCED` brings up the keyboard even when the field did not gain focus through a touch;
	 * the hide path needs the field's window token.
	 */
	protected void hideShowInput(boolean show) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if(show) {
			et.requestFocus();
			imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
		} else {
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
	}
	
	void initHeader(FeedItem feedItem) {
		View v = LayoutInflater.from(this).inflate(R.layout.feed_detail_header, mList, false);
		mHeaderImage = (ImageView) v.findViewById(R.id.header_image);
		mHeaderLeftImage = (ImageView) v.findViewById(R.id.header_left_image);
		mHeaderName = (TextView) v.findViewById(R.id.header_name);
		mHeaderContent = (TextView) v.findViewById(R.id.header_content);
		mHeaderTime = (TextView) v.findViewById(R.id.header_time);
		mHeartBtn = (TextView) v.findViewById(R.id.heart_btn);
		
		mHeartBtn.setOnClickListener(this);
		
		mHeartBtn.setText(feedItem.getLikeCntStr());
		mHeartBtn.setSelected(feedItem.is_mylike());
		
		mHeaderName.setText(feedItem.name);
		mHeaderContent.setText(feedItem.file.description);
		
		mHeaderTime.setText(FeedUtils.formatDate(FeedUtils.parseDataString(feedItem.crtime)));
		imageLoader.displayImage(FeedUtils.getFeedImgUrl(feedItem.file.file_path), mHeaderImage, Global.displayOptions);
		imageLoader.displayImage(feedItem.avatar, mHeaderLeftImage, Global.displayOptions);
		
		mList.addHeaderView(v);
	}
	
	/**
	 * Copies the comments that arrived with the post into the adapter list; a null list leaves the
	 * screen with only the header.
	 */
	void initData(FeedItem feedItem) {
		if(feedItem.last_comments != null) {
			for(CommentItem ci : feedItem.last_comments) {
				data.add(ci);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			back();
			break;
		case R.id.btn_send:
			doSend();
			break;
		// The avatar's tag holds that row's `CommentItem`, set in `getView`. A stub `FeedItem`
		// carrying only the name and `tid` is passed on to open that user's posts.
		case R.id.leftImg:
			Intent intent = new Intent(this, FeedShowUserFeedActivity.class);
			CommentItem ci = (CommentItem) v.getTag();
			FeedItem fi = new FeedItem();
			fi.name = ci.name;
			fi.tid = ci.tid;
			Bundle b = new Bundle();
			b.putSerializable(FeedItem.FEED_ITEM, fi);
			intent.putExtras(b);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.item:
			FeedDetailCommentHolder holder = (FeedDetailCommentHolder) v.getTag();
			String name = holder.commentItem.name;
			String tid = holder.commentItem.tid;
			String uid = Global.getShowUid(this);
			// Tapping your own comment, or a row with no `tid` or no local uid, clears the reply
			// target instead of setting it. In both cases the input text is cleared.
			if(TextUtils.isEmpty(tid) || TextUtils.isEmpty(uid) || tid.equals(uid)) {
				// 自己
				cid = 0;
				et.setHint("");
			} else {
				String str = "回复" + name;
				cid = holder.commentItem.id;
				et.setHint(str);
				hideShowInput(true);
			}
			et.setText("");
			break;
		case R.id.heart_btn:
			// Likes are applied at once and only once: a selected button ignores taps. The count,
			// the flag and the view are updated before the server answers; the task's callback
			// later adds the like row.
			if(!v.isSelected()) {
				AddLikesTask alt = new AddLikesTask(Global.getShowUid(this), this.feedItem.id, this);
				alt.execute();
				this.feedItem.likes++;
				this.feedItem.is_mylikes = 1;
				Utils.incrViewCnt(v, 1);
				v.setSelected(true);
				hasEdit = true;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Always finishes with `RESULT_OK`. `FEED_POS` is -1 unless an edit or delete flag is set, in
	 * which case the real position is sent along with those flags.
	 */
	private void back() {
		Intent intent = new Intent();
		intent.putExtra(FeedItem.FEED_POS, -1);
		if(hasEdit) {
			Bundle b = new Bundle();
			b.putSerializable(FeedItem.FEED_ITEM, feedItem);
			intent.putExtras(b);
			intent.putExtra(FeedItem.FEED_ADD_COMMENT, true);
			intent.putExtra(FeedItem.FEED_POS, feedPos);
		}
		if(hasDelete) {
			intent.putExtra(FeedItem.FEED_DELETE, true);
			intent.putExtra(FeedItem.FEED_POS, feedPos);
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	private void doSend() {
		// 发送评论
		String msg = et.getText().toString();
		if(!TextUtils.isEmpty(msg)) {
			// The task reads `cid` in its constructor, so the reply target must be cleared only
			// after the task is created, as the next lines do.
			AddCommentTask task = new AddCommentTask(this.feedItem.id, show_uid, msg);
			task.execute();
			et.setText("");
			et.setHint("");
			cid = 0;
			// Hides the keyboard 100 ms later on the main thread instead of at once, right after
			// the field is cleared.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideShowInput(false);
				}
			}, 100);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode ==KeyEvent.KEYCODE_BACK) {
			back();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	Drawable heart = null;
	/**
	 * Binds `data` to comment rows. Like entries show the heart icon in place of text, and a reply
	 * shows both names.
	 */
	class FeedDetailCommentAdapter extends BaseAdapter {
		LayoutInflater mInflater = null;
		
		public FeedDetailCommentAdapter() {
			mInflater = LayoutInflater.from(FeedDetailActivity.this);
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are unused: every row reports 0.
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			// Inflates and wires a row only when there is no recycled view; a reused view keeps
			// its holder and click listeners.
			if(v == null) {
				v = mInflater.inflate(R.layout.feed_detail_comment_item, parent, false);
				FeedDetailCommentHolder holder = new FeedDetailCommentHolder();
				holder.mLeftImage = (ImageView) v.findViewById(R.id.leftImg);
				holder.mName = (TextView) v.findViewById(R.id.name);
				holder.mContent = (TextView) v.findViewById(R.id.content);
				holder.mTime = (TextView) v.findViewById(R.id.time);
				
				holder.mLeftImage.setOnClickListener(FeedDetailActivity.this);
				v.setOnClickListener(FeedDetailActivity.this);
				v.setTag(holder);
			}
			CommentItem item = (CommentItem) getItem(pos);
			FeedDetailCommentHolder holder = (FeedDetailCommentHolder) v.getTag();
			// Both the avatar tag and the holder point at the current item, because `onClick`
			// reads them to know which comment was tapped.
			holder.mLeftImage.setTag(item);
			holder.commentItem = item;
			
			holder.mTime.setText(FeedUtils.getDateShow(FeedUtils.parseDataString(item.crtime)));
			// Text and icon are reset first because rows are recycled; otherwise a heart from a
			// like row would remain on a text row.
			holder.mContent.setText("");
			holder.mContent.setCompoundDrawables(null, null, null, null);
			if(!TextUtils.isEmpty(item.reply_to_name)) {
				holder.mName.setText(FeedUtils.getCommWithReply(item.name, item.reply_to_name));
			} else {
				holder.mName.setText(item.name);
			}
			if(item.type == FeedShowCommentType.LIKE_COMMENT) {
				// 赞
				holder.mContent.setCompoundDrawables(null, null, heart, null);
			}
			else {
				holder.mContent.setText(item.text);
			}
			imageLoader.displayImage(item.avatar, holder.mLeftImage, Global.displayOptions);
			return v;
		}
	}
	
	class FeedDetailCommentHolder {
		TextView mTime;
		TextView mContent;
		ImageView mLeftImage;
		TextView mName;
		CommentItem commentItem;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		mPullToRefreshListView.onRefreshComplete();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Asks for comments older than the id `FeedUtils.getMinCommentId` derives from the post's
		// comment list, which this task also extends.
		GetCommentTask task = new GetCommentTask(feedItem.id, FeedUtils.getMinCommentId(feedItem));
		task.execute();
	}
	
	class GetCommentTask extends AsyncTask<Void, Void, Void> {
		int fid;
		int before_id;
		List<CommentItem> li = null;
		
		public GetCommentTask(int fid, int bid) {
			this.fid = fid;
			before_id = bid;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed request, an error or an empty page all leave `li` null or empty and give
			// the same toast. In every case the refresh spinner is stopped.
			if(li == null || li.size() == 0) {
				Utils.showToast(FeedDetailActivity.this, "没有更多评论了～！");
			} else {
				if(feedItem.last_comments == null) {
					feedItem.last_comments = new ArrayList<CommentItem>();
				}
				for(CommentItem ci : li) {
					// Older comments go at the end of both lists, so the next pull-up reads a
					// smaller id from `feedItem`.
					feedItem.last_comments.add(ci);
					data.add(ci);
				}
				mAdapter.notifyDataSetChanged();
			}
			mPullToRefreshListView.onRefreshComplete();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {StringBuilder sb = new StringBuilder("http://feeds.example/feed_show/v1");
			sb.append("/get_comments?");
			sb.append("fid=").append(fid);
			sb.append("&before_id=").append(before_id);
			String url = sb.toString();
			String rs = Utils.getUrl(url);
			if(!TextUtils.isEmpty(rs)) {
				JSONObject obj = new JSONObject(rs);
				if(obj.has("result") && obj.getString("result").equals("ok")) {
					JSONArray ja = obj.getJSONArray("comments");
					li = gson.fromJson(ja.toString(), new TypeToken<List<CommentItem>>(){}.getType());
				}
				
			}
			} catch (Exception e) {};
			return null;
		}
	}
	
	/**
	 * `AddLikesListener` callback: puts a like row at the top of both lists and raises the post's
	 * `total_cnt` by one.
	 */
	public void onPostExecute(String name, String avatar, String crtime, int cid) {
		CommentItem ci = new CommentItem();
		ci.name = name;
		ci.avatar = avatar;
		ci.crtime = crtime;
		ci.id = cid;
		ci.text = "赞";
		ci.type = 100;
		// 显示
		if(feedItem.last_comments == null) {
			feedItem.last_comments = new ArrayList<CommentItem>();
		}
		feedItem.last_comments.add(0, ci);
		feedItem.total_cnt ++;
		
		data.add(0, ci);
		
		mAdapter.notifyDataSetChanged();
		// Scrolls toward the top, where the new row sits just below the header.
		mList.smoothScrollToPosition(2);
	}
	
	/**
	 * Comment id being replied to; 0 means a plain comment on the post.
	 */
	int cid;
	class AddCommentTask extends AsyncTask<Void, Void, Void> {
		int fid;
		String tid;
		String text;
		String name;
		String reply_to_name;
		String avatar;
		String crtime;
		// comment id being replied to, taken when the task is created
		int replyTo;
		// the new comment's id; the screen's reply target is left to the user
		int cid;
		
		boolean succ = false;
		ProgressDialog dialog = null;
		
		/**
		 * The reply target is copied here, so resetting the activity's `cid` after construction
		 * does not change this request.
		 */
		public AddCommentTask(int fid, String tid, String text) {
			this.fid = fid;
			this.tid = tid;
			this.text = text;
			this.replyTo = FeedDetailActivity.this.cid;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				StringBuilder sb = new StringBuilder("http://feeds.example/feed_show/v2");
				sb.append("/add_comment?");
				sb.append("fid=").append(fid);
				sb.append("&tid=").append(tid);
				sb.append("&reply_to=").append(replyTo);
				sb.append("&text=").append(URLEncoder.encode(text, "utf-8"));
				String url = sb.toString();
				Log.e(TAG, "url:" + url);
				String rs = Utils.getUrl(url);
				if(!TextUtils.isEmpty(rs)) {
					JSONObject obj = new JSONObject(rs);
					if(obj.has("result") && obj.getString("result").equals("ok")) {
						// `succ` is set before `comment` is parsed, so an "ok" reply without that
						// object still counts as sent, leaving `crtime` null and `cid` 0.
						succ = true;
						if(obj.has("name"))
							name = obj.getString("name");
						if(obj.has("avatar"))
							avatar = obj.getString("avatar");
						if(obj.has("reply_to_name"))
							reply_to_name = obj.getString("reply_to_name");
						JSONObject o = obj.getJSONObject("comment");
						crtime = o.getString("crtime");
						cid = o.getInt("id");
					}
				}
				
				Log.e(TAG, "rs:" + rs);
			} catch (Exception e) {};
			return null;
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				dialog = new ProgressDialog(FeedDetailActivity.this);
				dialog.setMessage("发送中, 请稍候");
				dialog.show();
			} catch (Exception e) {};
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {};
			if(succ) {
				// 显示评论
				if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(avatar)) {
					CommentItem ci = new CommentItem();
					ci.name = name;
					ci.text = text;
					ci.avatar = avatar;
					ci.crtime = crtime;
					ci.id = cid;
					ci.reply_to_name = reply_to_name;
					
					feedItem.addComment(0, ci);
					data.add(0, ci);
					hasEdit = true;
					
					mAdapter.notifyDataSetChanged();
					mList.smoothScrollToPosition(2);
				}
			} else {
				Utils.showToast(FeedDetailActivity.this, "评论发送失败");
			}
			cid = 0;
		}
		
	}
	
}
