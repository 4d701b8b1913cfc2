/*
 * Lists the new comment and like notices for a tid and opens the feed each notice belongs to.
 * onCreate starts GetNewComment, which fetches the notice ids and then their bodies and replaces
 * `data`, the list the adapter renders. Tapping a row runs GetFeedTask with that row's item. Its
 * callback parses the feed, drops every notice for that feed from `data`, tells the server through
 * RemoveCids, and opens FeedDetailActivity. `data` is shared by the task callbacks, removeNotice
 * and the adapter, and all of them touch it on the UI thread.
 */
package com.quatetra.avatar.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatetra.avatar.MainActivity;
import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.FeedShowCommentType;
import com.quatetra.model.CommentItem;
import com.quatetra.model.FeedItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedCommentActivity extends Activity implements View.OnClickListener,GetFeedTask.GetFeedListener{

	private final String TAG = FeedCommentActivity.class.getSimpleName();
	
	public static final String EXTRA_TID = "extra_tid";
	
	String tid;
	
	ListView mList;
	FeedCommentAdapter mAdapter;
	
	ImageLoader imageLoader = null;
	
	
	Gson gson = new Gson();
	List<CommentItem> data = new ArrayList<CommentItem>() ;
	
	Drawable heart = null;
	
	/**
	 * Read from the "from_notice" intent extra; onBackPressed uses it to decide whether to start
	 * MainActivity.
	 */
	boolean from_notice = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_feed_comment);
		
		View back_btn = findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		
		mList = (ListView) findViewById(android.R.id.list);
		mAdapter = new FeedCommentAdapter(this);
		mList.setAdapter(mAdapter);
		mList.setVerticalScrollBarEnabled(false);
		
		tid = getIntent().getStringExtra(EXTRA_TID);
		from_notice = getIntent().getBooleanExtra("from_notice", false);
		
		// When the intent carries no tid, Global is initialised and its show uid is used as the
		// tid.
		if(TextUtils.isEmpty(tid)){
			Global.init(this);
			tid = Global.getShowUid(this);
		}
		
		imageLoader = ImageLoader.getInstance();
		
		// setCompoundDrawables draws with the bounds already set on the drawable, so the heart is
		// sized once here to a 14dp square and reused for every like row.
		heart = getResources().getDrawable(R.drawable.heart_bg_pressed);
		int width = (int) Utils.GetPixelFromDpi(this, 14);
		int height = (int) Utils.GetPixelFromDpi(this, 14);
		heart.setBounds(new Rect(0,0, width, height));
		
		new GetNewComment(tid).execute();
	}
	
	/**
	 * Makes two requests in sequence. The first (op=get) returns a cid_list string, which is
	 * passed unchanged as the cids parameter of the second. Any failure leaves li null.
	 */
	class GetNewComment extends AsyncTask<Void, Void, Void>{

		String tid;
		public GetNewComment(String tid){
			this.tid = tid;
		}
		
		List<CommentItem> li;
		@Override
		protected Void doInBackground(Void... params) {
			try{
				
				String url = "https://open.feedapp.example/feed_show/v2" + "/new_comment?";
				url += "op=get";
				url += "&tid=" + tid;
				
				String cids = null;
				String res = Utils.getUrl(url);
				if(!TextUtils.isEmpty(res)){
					JSONObject json = new JSONObject(res);
					cids = json.getString("cid_list");
				}
				
				if(!TextUtils.isEmpty(cids)){
					url = "https://open.feedapp.example/feed_show/v1" + "/get_cmts_by_ids?";
					url += "cids=" + cids;
					res = Utils.getUrl(url);
					if(!TextUtils.isEmpty(res)){
						JSONObject json = new JSONObject(res);
						if(json.has("result") && json.getString("result").equals("ok")){
							JSONArray array = json.getJSONArray("comments");
							li = gson.fromJson(array.toString(), new TypeToken<List<CommentItem>>(){}.getType());
						}
					}
					
				}
				
			}catch(Exception ex){
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A failed or empty fetch keeps the current list instead of clearing it.
			if(li != null && li.size() > 0){
				data.clear();
				for(CommentItem ci : li){
					data.add(ci);
				}
				
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	/**
	 * Tells the server these notices were seen and ignores the reply. It does nothing when either
	 * tid or cids is empty.
	 */
	class RemoveCids extends AsyncTask<Void, Void, Void>{

		String tid;
		String cids;
		public RemoveCids(String tid, String cids){
			this.tid = tid;
			this.cids = cids;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(!TextUtils.isEmpty(tid) && !TextUtils.isEmpty(cids)){
				try{
					String url = "https://open.feedapp.example/feed_show/v2" + "/new_comment?";
					url += "op=remove";
					url += "&tid=" + tid;
					url += "&cids=" + cids;
					
					Utils.getUrl(url);
					
				}catch(Exception ex){
				}
			}
			
			return null;
		}
		
	}
	
	/**
	 * Matches on fid, so every notice for the opened feed goes at once. For example, items with
	 * ids 5 and 9 under fid 3 produce cids "5,9", in set iteration order.
	 */
	void removeNotice(int fid){
		Set<CommentItem> toRemove = new HashSet<CommentItem>();
		for(CommentItem ci : data){
			if(ci.fid == fid){
				toRemove.add(ci);
			}
		}
		
		
		if(toRemove.size() > 0){
			StringBuilder sb = new StringBuilder();
			for(CommentItem ci : toRemove){
				sb.append(ci.id);
				sb.append(",");
			}
			
			// Removes the trailing comma. The size check above guarantees at least one id was
			// appended.
			sb.setLength(sb.length() - 1);
			String cids = sb.toString();
			
			new RemoveCids(this.tid, cids).execute();
		}
		
		data.removeAll(toRemove);  // JUST UI
		
		// When no notices remain, the screen closes itself through onBackPressed.
		if(data.size() > 0){
			mAdapter.notifyDataSetChanged();
		}else{
			onBackPressed();
		}
	}

	
	@Override
	public void onBackPressed(){
		// When opened from a notice, MainActivity is started before this activity finishes.
		if(from_notice){
			Intent intent = new Intent();
			intent.setClass(FeedCommentActivity.this, MainActivity.class);
			startActivity(intent);
		}
		
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.item_layout:
			// The holder was attached in getView and its ci is rebound on every getView call, so
			// this is the item currently shown in the tapped row.
			FeedCommentHolder holder = (FeedCommentHolder) v.getTag();
			CommentItem ci = holder.ci;
			new GetFeedTask(ci, this).execute();
			break;
		}
	}
	
	
	/**
	 * GetFeedTask callback. An empty result does nothing, and an unparseable result shows a toast.
	 * removeNotice runs first and may finish this activity if the list empties, but the detail
	 * activity is still started afterwards.
	 */
	@Override
	public void onPostExecute(String result, CommentItem commentItem) {
		if(!TextUtils.isEmpty(result)){
			FeedItem feedItem = gson.fromJson(result, new TypeToken<FeedItem>(){}.getType());
			if(feedItem != null){
				removeNotice(feedItem.id);
				
				Intent intent = new Intent(this, FeedDetailActivity.class);
				intent.putExtra(FeedDetailActivity.EXTRA_FROM, FeedDetailActivity.FROM_COMM_NOTICE);
				intent.putExtra(FeedDetailActivity.EXTRA_FEED_ITEM, feedItem);
				intent.putExtra(FeedDetailActivity.EXTRA_COMMENT_ITEM, commentItem);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}else{
				Utils.showToast(this, "获取数据失败");
			}
		}
	}
	
	class FeedCommentAdapter extends BaseAdapter{

		LayoutInflater mInflater = null;
		public FeedCommentAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int pos) {
			return data.get(pos);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			FeedCommentHolder holder;
			
			// A holder is built only when a row is inflated. Recycled rows reuse the holder from
			// their tag.
			if(v == null){
				v = mInflater.inflate(R.layout.feed_comment_item, parent, false);
				holder = new FeedCommentHolder();
				holder.leftImg = (ImageView) v.findViewById(R.id.leftImg);
				holder.rightImg = (ImageView) v.findViewById(R.id.rightImg);
				holder.time = (TextView) v.findViewById(R.id.time);
				holder.content = (TextView) v.findViewById(R.id.content);
				v.setTag(holder);
				v.setOnClickListener(FeedCommentActivity.this);
			}
			
			holder = (FeedCommentHolder) v.getTag();
			CommentItem ci = (CommentItem) getItem(pos);
			holder.ci = ci;
			
			imageLoader.displayImage(ci.avatar, holder.leftImg, Global.displayOptions);
			
			String feed_img_url = FeedUtils.getFeedImgUrl(ci.thumbnail_file_path); // 请求缩略图
			imageLoader.displayImage(feed_img_url, holder.rightImg, Global.displayOptions);
			
			holder.time.setText(FeedUtils.getDateShow(FeedUtils.parseDataString(ci.crtime)));
			
			// Rows are recycled, so the heart and text from a previous item are cleared before
			// binding. Otherwise a comment row could keep a like's heart.
			holder.content.setCompoundDrawables(null, null, null, null);
			holder.content.setText("");
			
			// type 100: a like, shown with a heart instead of text
			if(ci.type == FeedShowCommentType.LIKE_COMMENT){
				// Like rows pass empty text to getCommCont and show the heart drawable at the
				// right instead.
				String comm_cont = FeedUtils.getCommCont(ci.name, "");
				holder.content.setText(comm_cont);
				holder.content.setCompoundDrawables(null, null, heart, null);
			}else{
				// 评论
				String comm_cont = FeedUtils.getCommCont(ci.name, ci.text );
				holder.content.setText(comm_cont);
			}
			
			return v;
		}
		
	}
	
	class FeedCommentHolder{
		ImageView leftImg, rightImg;
		TextView time,content;
		CommentItem ci;
	}

	
}
