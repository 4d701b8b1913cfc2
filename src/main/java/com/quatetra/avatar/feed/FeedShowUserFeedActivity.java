package com.quatetra.avatar.feed;

import android.os.Bundle;

import com.quatetra.avatar.R;
import com.quatetra.constant.FeedShowType;
import com.quatetra.model.FeedItem;

/**
 * One user's posts (extra "feed_item": its tid and name): the show feed in its type 3 mode.
 */
public class FeedShowUserFeedActivity extends FeedShowActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FeedItem feedItem = (FeedItem) getIntent().getSerializableExtra(FeedItem.FEED_ITEM);
		// Pull to refresh and load more take the user's tid from the current holder.
		mCurrentHolder = new FeedShowItemHolder();
		mCurrentHolder.feedItem = feedItem;
		changeFeedType(FeedShowType.FEED_SHOW_OTHER, feedItem);
	}

	// The whole feed and its cache are not shown here; changeFeedType loads this user's posts.
	@Override
	protected void LoadFeed() {
	}

	@Override
	protected void LoadFeedFromCache() {
	}

	@Override
	protected void clickBackBtn() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}
}
