/*
 * Downloads the user's own posts in the background and flattens each post's recent comments into
 * two lists kept at the same index: one holds the comment and the other holds its post. Comments
 * written under the user's own tid are left out, so a post appears once for each comment by
 * someone else. Each row shows one comment, and tapping a row opens FeedDetailActivity with that
 * row's post.
 */
package com.quatetra.avatar.feed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.FeedShowCommentType;
import com.quatetra.model.CommentItem;
import com.quatetra.model.FeedItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments and likes others left on the user's posts (taken from the posts' my_submits
 * list). A tap opens the post's detail.
 */
public class FeedMessageActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Parallel to comments: feeds.get(i) is the post of comments.get(i), and both the adapter and
	 * onItemClick read the two lists at the same position.
	 */
	List<FeedItem> feeds = new ArrayList<FeedItem>();
	List<CommentItem> comments = new ArrayList<CommentItem>();
	MessageAdapter mAdapter;
	ImageLoader imageLoader;
	Drawable heart;
	String tid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_message);
		Global.init(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setEmptyView(findViewById(android.R.id.empty));
		mAdapter = new MessageAdapter();
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		imageLoader = ImageLoader.getInstance();

		heart = getResources().getDrawable(R.drawable.heart_bg_pressed);
		// setCompoundDrawables draws a drawable only within its bounds, so the heart is sized here
		// once, to 14 dp square.
		int size = (int) Utils.GetPixelFromDpi(this, 14);
		heart.setBounds(new Rect(0, 0, size, size));

		// the same account the "mine" feed uses
		tid = Global.getShowUid(this);
		if (TextUtils.isEmpty(tid)) {
			// When no show account has been chosen, the device IMEI prefixed with imei is used as
			// the tid.
			tid = "imei" + Global.IMEI;
		}
		new GetMessages().execute();
	}

	class GetMessages extends AsyncTask<Void, Void, Void> {
		List<FeedItem> li;

		@Override
		protected Void doInBackground(Void... params) {
			// Any network or JSON failure leaves li null; onPostExecute then shows a toast and
			// leaves the list as it was.
			try {
				String url = "http://api.feedhost.example/feed_show/v1/my_submits?tid=" + tid;
				String result = Utils.getUrl(url);
				if (!TextUtils.isEmpty(result)) {
					li = new Gson().fromJson(result, new TypeToken<List<FeedItem>>() {
					}.getType());
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (li == null) {
				Utils.showToast(FeedMessageActivity.this, "网络不给力，稍后再试下");
				return;
			}
			// Both lists are rebuilt together so their indexes stay aligned.
			feeds.clear();
			comments.clear();
			for (FeedItem fi : li) {
				if (fi.last_comments == null) {
					continue;
				}
				for (CommentItem ci : fi.last_comments) {
					// Example: a post whose last three comments include one by the user yields two
					// rows, and both rows point at that post.
					if (!tid.equals(ci.tid)) {
						feeds.add(fi);
						comments.add(ci);
					}
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, FeedDetailActivity.class);
		intent.putExtra(FeedDetailActivity.EXTRA_FROM, FeedDetailActivity.FROM_MESSAGE);
		// The post at the same position as the tapped comment.
		intent.putExtra(FeedDetailActivity.EXTRA_FEED_ITEM, feeds.get(position));
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_btn) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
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

	class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int pos) {
			return comments.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			if (v == null) {
				v = LayoutInflater.from(FeedMessageActivity.this).inflate(
						R.layout.feed_comment_item, parent, false);
			}
			CommentItem ci = comments.get(pos);
			FeedItem fi = feeds.get(pos);
			imageLoader.displayImage(ci.avatar, (ImageView) v.findViewById(R.id.leftImg),
					Global.displayOptions);
			// Only posts with a file get a right-hand picture; getFeedImgUrl turns the file path
			// into a full URL.
			if (fi.file != null) {
				imageLoader.displayImage(FeedUtils.getFeedImgUrl(fi.file.file_path),
						(ImageView) v.findViewById(R.id.rightImg), Global.displayOptions);
			}
			((TextView) v.findViewById(R.id.time)).setText(FeedUtils.getDateShow(FeedUtils
					.parseDataString(ci.crtime)));
			TextView content = (TextView) v.findViewById(R.id.content);
			// type 100: a like, shown with a heart
			if (ci.type == FeedShowCommentType.LIKE_COMMENT) {
				// A like carries no text, so the row reads as the name and a colon, followed by
				// the heart.
				content.setText(FeedUtils.getCommCont(ci.name, ""));
				content.setCompoundDrawables(null, null, heart, null);
			} else {
				content.setText(FeedUtils.getCommCont(ci.name, ci.text));
				// Both branches set the compound drawables, so a recycled row that showed a heart
				// loses it when it shows a comment.
				content.setCompoundDrawables(null, null, null, null);
			}
			return v;
		}
	}
}
