/*
 * Drives MainActivity through a first and a later launch, following each started intent to the
 * next screen and checking what the launcher shows. The first-run test walks splash, intro pager,
 * the launcher again without its splash, the login page, and finally the tab host. The later-run
 * test sets the preferences an earlier run leaves, clicks every tab, sends new intents carrying
 * extras, then broadcasts pushes and checks that each push swaps a tab's top drawable and that
 * opening the tab restores it.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quatetra.avatar.feed.FeedShowActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.ui.design.DesignGuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the launch (splash, intro, tabs, red-dot badges). */
public class LaunchJobTest extends ContactsJobBase {
	/**
	 * Parallel arrays: clicking TABS[i] should make TAB_SCREENS[i] the current child screen; the
	 * push loop below also indexes into TABS.
	 */
	static final int[] TABS = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5 };
	static final Class<?>[] TAB_SCREENS = { ContactsListActivity.class, GalleryTabActivity.class,
			DesignGuideActivity.class, FeedShowActivity.class, SettingActivity.class };

	@Test
	public void firstRunShowsSplashIntroLoginPageThenTabs() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.splashh).getVisibility());
		pass(MainActivity.SPLASH_DELAY);
		assertTrue(main.get().isFinishing());
		ActivityController<GuideActivity> guide = next(GuideActivity.class);
		ViewPager pager = (ViewPager) ((ViewGroup) guide.get().findViewById(android.R.id.content)).getChildAt(0);
		// Jumps straight to the last page, without animation, so the start button can be found
		// under the pager.
		pager.setCurrentItem(GuideActivity.PAGES.length - 1, false);
		pass(100);
		pager.findViewById(R.id.start).performClick();
		assertTrue(guide.get().isFinishing());
		// the launcher screen again, without its splash; a first launch goes on to the login page
		main = next(MainActivity.class);
		assertEquals(View.GONE, main.get().findViewById(R.id.splashh).getVisibility());
		assertTrue(main.get().isFinishing());
		ActivityController<HomeActivity> home = next(HomeActivity.class);
		home.get().findViewById(R.id.home_license).performClick();
		main = next(MainActivity.class);
		assertFalse(main.get().isFinishing());
		// After the login page's license button, the launcher stays open and shows the contacts
		// screen as its first tab.
		assertSame(ContactsListActivity.class, main.get().getCurrentActivity().getClass());
	}

	@Test
	public void laterRunShowsTabsAndBadges() {
		// intro seen and login page left on an earlier run, in another process
		Global.setGuideShown(app);
		Global.setNotFirstLaunch(app);
		// A static flag, set here so the splash is shown whatever an earlier test left in it.
		Global.skipSplash = false;

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = main.get();
		assertFalse(m.isFinishing());
		assertEquals(View.VISIBLE, m.findViewById(R.id.splashh).getVisibility());
		pass(MainActivity.SPLASH_DELAY);
		assertEquals(View.GONE, m.findViewById(R.id.splashh).getVisibility());
		// Runs from the last tab down to the first, so each click moves away from the tab shown
		// before it.
		for (int i = TABS.length - 1; i >= 0; i--) {
			m.findViewById(TABS[i]).performClick();
			pass(10);
			assertSame(TAB_SCREENS[i], m.getCurrentActivity().getClass());
			assertTrue(m.findViewById(TABS[i]).isSelected());
			// Each tab screen is a child activity whose parent is the launcher itself.
			assertSame(m, m.getCurrentActivity().getParent());
		}
		// extras: a tab to show, a contact to open
		main.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_TAB, 4));
		// Extra value 4 is index 4 of TAB_SCREENS, the settings screen.
		assertSame(SettingActivity.class, m.getCurrentActivity().getClass());
		main.newIntent(new Intent(app, MainActivity.class).putExtra("contact_id", -1L).putExtra("from", 1));
		assertSame(ContactsListActivity.class, m.getCurrentActivity().getClass());
		// The default of -2 makes a missing extra fail distinctly from the expected -1.
		assertEquals(-1, next(ViewContactActivity.class).get().getIntent().getLongExtra("contact_id", -2));
		// a push while the app is in front: red dots on the feed, gallery and contacts tabs; opening a tab clears its dot
		m.findViewById(R.id.tab3).performClick();
		String[] pushes = { "push.new_message", "push.new_themem_avatar", "push.new_change_avatar" };
		// Index into TABS for each push: 3 is the feed tab, 1 the gallery tab, 0 the contacts tab.
		int[] dotted = { 3, 1, 0 };
		for (int i = 0; i < pushes.length; i++) {
			Button tab = (Button) m.findViewById(TABS[dotted[i]]);
			// Index 1 of the compound drawables is the top one, the one the badge changes.
			android.graphics.drawable.Drawable before = tab.getCompoundDrawables()[1];
			LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(pushes[i]));
			pass(10);
			assertNotSame(before, tab.getCompoundDrawables()[1]);
			tab.performClick();
			pass(10);
			// Compared by identity: opening the tab must put back the very drawable it had before.
			assertSame(before, tab.getCompoundDrawables()[1]);
		}
	}
}
