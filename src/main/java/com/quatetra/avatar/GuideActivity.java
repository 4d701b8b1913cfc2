/*
 * Shows the guide layouts in a ViewPager whose adapter inflates each page when it is needed. Only
 * a page that contains the start button gets a click handler. Tapping that button marks the guide
 * as seen, opens MainActivity and closes this screen.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatetra.avatar.utils.Global;
import com.umeng.analytics.MobclickAgent;

/**
 * The first-run intro: pages to swipe through; the last page's button opens MainActivity, which
 * skips its splash (MainActivity set Global.skipSplash). The intro is recorded as seen then, so
 * Global.needShowGuide turns false.
 */
public class GuideActivity extends Activity implements View.OnClickListener {
	static final int[] PAGES = { R.layout.guide_1, R.layout.guide_2, R.layout.guide_last_page };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new GuideAdapter());
		setContentView(pager);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.start) {
			// Recorded before leaving, so the next launch does not show the guide again.
			Global.setGuideShown(this);
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the call in onPause so the analytics library can time each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class GuideAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return PAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without attaching, so addView below adds the page to the container exactly
			// once, and destroyItem removes it again.
			View v = LayoutInflater.from(GuideActivity.this).inflate(PAGES[position], container, false);
			View start = v.findViewById(R.id.start);
			if (start != null) {
				start.setOnClickListener(GuideActivity.this);
			}
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
