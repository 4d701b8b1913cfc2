package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 4, 5 and 7: the contacts grid, a contact's detail and its avatar, linking a contact to an SNS account. */
public class ContactsJobTest extends ContactsJobBase {

	static List<String> names(ListAdapter a) {
		List<String> l = new ArrayList<String>();
		for (int i = 1; i < a.getCount(); i++)
			l.add(((Cursor) a.getItem(i)).getString(1));
		return l;
	}

	ViewContactActivity open(Intent i) {
		return Robolectric.buildActivity(ViewContactActivity.class, i.setClass(app, ViewContactActivity.class)).setup().get();
	}

	ViewContactActivity open(long contactId) {
		return open(new Intent().putExtra("contact_id", contactId));
	}

	@Test
	public void gridShowsMyAvatarAndContactsAndFilters() throws Exception {
		host.addContact("张伟", "13800000001");
		host.addContact("李娜", "13800000002");
		long lei = host.addContact("李雷", "13800000003");
		// 李雷 has a photo (the contacts app set it): listed first, the photo in its cell
		File f = new File(app.getCacheDir(), "photo.png");
		write(f, 0x33aa55);
		ContentValues photo = new ContentValues();
		photo.put(ContactsContract.Data.RAW_CONTACT_ID, lei);
		photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, Files.readAllBytes(f.toPath()));
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);
		ContactsListActivity a = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
		GridView grid = (GridView) a.findViewById(android.R.id.list);
		until(() -> grid.getAdapter().getCount() == 4);
		assertEquals(-1, grid.getAdapter().getItemId(0));
		assertEquals("李雷", names(grid.getAdapter()).get(0));
		until(() -> grid.getChildCount() == 4 && ((ImageView) grid.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
		assertTrue(near(0x33aa55, ((BitmapDrawable) ((ImageView) grid.getChildAt(1)).getDrawable()).getBitmap()));
		EditText search = (EditText) a.findViewById(R.id.contacts_search);
		search.setText(" 李 ");
		until(() -> grid.getAdapter().getCount() == 3);
		assertTrue(names(grid.getAdapter()).containsAll(List.of("李娜", "李雷")));
		assertEquals(View.VISIBLE, a.findViewById(R.id.search_clear).getVisibility());
		search.setText("13800000003");
		until(() -> grid.getAdapter().getCount() == 2);
		assertEquals(List.of("李雷"), names(grid.getAdapter()));
		// a cell opens its contact, the first cell my avatar
		grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
		assertEquals(lei, next(ViewContactActivity.class).get().getIntent().getLongExtra("contact_id", -2));
		grid.performItemClick(null, 0, -1);
		assertEquals(-1, next(ViewContactActivity.class).get().getIntent().getLongExtra("contact_id", -2));
		a.findViewById(R.id.search_clear).performClick();
		until(() -> grid.getAdapter().getCount() == 4);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.search_clear).getVisibility());

		// the import menu: a network not logged in logs in first; once in, it refreshes
		a.findViewById(R.id.title_btn).performClick();
		assertEquals("导入联系人的微博头像", dialog().getListView().getAdapter().getItem(0));
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(1, awaitRequest(a).intent.getIntExtra("type", 0));
		a.findViewById(R.id.title_btn).performClick();
		assertEquals("刷新联系人的微博头像", dialog().getListView().getAdapter().getItem(0));
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(1, next(LoadingActivity.class).get().getIntent().getIntExtra("type", 0));
		// batch import from the gallery: its tab
		a.findViewById(R.id.title_btn).performClick();
		shadowOf(dialog()).clickOnItem(3);
		assertEquals(1, next(MainActivity.class).get().getIntent().getIntExtra("tab", 0));
	}

	@Test
	public void avatarFromAlbumGalleryAndPopupWrittenToContactOnBack() throws Exception {
		// the number as typed, with spaces: uploaded, and found again, without them
		long zhang = host.addContact("张伟", "138 0000 0001");
		open(-1L); // my avatar's screen registers this phone with the server
		until(() -> Global.getTaotaoId(app) > 0);
		ViewContactActivity v = open(zhang);
		assertEquals("张伟", text(v, R.id.header_text));
		View popup = v.mGrid.getRootView();
		// the album's picture, cropped
		v.findViewById(R.id.contact_image).performClick();
		popup.findViewById(R.id.btn_take_photo).performClick();
		pickPicture(v, 0xcc3333);
		// then a picture from the gallery
		popup.findViewById(R.id.btn_gallery).performClick();
		replyFromOtherApp(v, Activity.RESULT_OK, new Intent().putExtra("g_id", "g101"));
		// then back to the album's picture, kept in the popup
		v.findViewById(R.id.contact_image).performClick();
		ListAdapter cells = v.mGrid.getAdapter();
		assertEquals(2, cells.getCount());
		assertEquals("g101", cells.getItem(1));
		// a long press shows each cell's corner button: the gallery picture is removed
		View gallery = cells.getView(1, null, v.mGrid);
		gallery.findViewById(R.id.people).performLongClick();
		gallery = cells.getView(1, null, v.mGrid);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.btn).getVisibility());
		gallery.findViewById(R.id.btn).performClick();
		assertEquals(1, cells.getCount());
		cells.getView(0, null, v.mGrid).findViewById(R.id.people).performClick();
		assertEquals("已设置头像", toast());
		v.onBackPressed();
		assertTrue(v.isFinishing());
		assertTrue(near(0xcc3333, Utils.openContactPhoto(app.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, zhang))));
		until(() -> host.server().list("con_feeds").size() == 1);
		JsonObject feed = host.server().list("con_feeds").get(0).getAsJsonObject();
		assertEquals("13800000001", feed.get("c_phone").getAsString());

		// opened again: the feed tells who set it, and a like and hiding it from the show reach the server
		ViewContactActivity again = open(zhang);
		until(() -> again.mList.getChildCount() == 1);
		View row = again.mList.getChildAt(0);
		assertEquals("我给张伟设了来电头像", text(row, R.id.text1));
		again.findViewById(R.id.avatar_feed_switch).performClick();
		until(() -> feed.get("setter_share").getAsInt() == 0);
		row.findViewById(R.id.btn_sup).performClick();
		assertEquals("已赞  1", text(row, R.id.btn_sup));
		until(() -> feed.get("sup_cnt").getAsInt() == 1);

		// the vote share to WeChat moments, once WeChat is installed
		again.findViewById(R.id.title_btn).performClick();
		assertEquals("请先安装微信", toast());
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(wx);
		again.findViewById(R.id.title_btn).performClick();
		pass(100);
		Intent vote;
		while ((vote = shadowOf(app).getNextStartedActivity()) != null && !wx.packageName.equals(vote.getPackage()))
			;
		assertEquals("求投票！", vote.getStringExtra("wx_title"));
		assertEquals(1, vote.getIntExtra("wx_scene", 0));

		// the feed's picture, tapped, is downloaded off the main thread and shown with who set it
		host.onMainThread.clear();
		row.findViewById(R.id.image).performClick();
		until(() -> again.round_avatar.getVisibility() == View.VISIBLE);
		assertEquals("来自我", text(again, R.id.rou_ava_text));
		assertEquals(List.of(), host.onMainThread);

		// cleared: the contact's photo goes on back
		again.mGrid.getRootView().findViewById(R.id.btn_clear_avatar).performClick();
		again.onBackPressed();
		assertEquals(null, Utils.openContactPhoto(app.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, zhang)));
	}

	@Test
	public void contactLinkedToWeiboFriendAndUnlinked() throws Exception {
		long zhang = host.addContact("张伟", "13800000001");
		ViewContactActivity v = open(zhang);
		// not logged in to Renren nor Weibo: their circles log in first
		v.findViewById(R.id.btn_renren).performClick();
		shadowOf(v).receiveResult(awaitRequest(v).intent, Activity.RESULT_CANCELED, null);
		assertEquals(4, request.intent.getIntExtra("type", 0));
		v.findViewById(R.id.btn_weibo).performClick();
		shadowOf(v).receiveResult(awaitRequest(v).intent, Activity.RESULT_CANCELED, null);
		// now the circle searches the friends for the contact's name
		v.findViewById(R.id.btn_weibo).performClick();
		ConnectActivity c = nextForResult(v, ConnectActivity.class).get();
		ListView list = (ListView) c.findViewById(android.R.id.list);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("张伟", text(item, R.id.text1));
		item.findViewById(R.id.btn).performClick();
		until(c::isFinishing);
		giveResult(v, c);
		until(() -> "刷新成功".equals(toast()));
		assertEquals(1, host.server().list("bindings").size());
		JsonObject bind = host.server().list("bindings").get(0).getAsJsonObject();
		assertEquals("w1900000101", bind.get("bind_uid").getAsString());
		assertEquals("1900000101", weiboIdOf(zhang));
		assertTrue(v.mAdapter.getCount() == 1 && "w1900000101".equals(v.mAdapter.getItem(0)));
		// the friend's Weibo picture, kept for the popup
		assertTrue(near(colourOf("tp.sns.example/weibo/1900000101.jpg"), Utils.getLocalAvatar(app, "w1900000101", false)));

		// linked: the circle offers the page or unlinking
		v.findViewById(R.id.btn_weibo).performClick();
		shadowOf(dialog()).clickOnItem(1);
		until(() -> app.getString(R.string.disconnect_succ).equals(toast()));
		assertEquals(0, host.server().list("bindings").size());
		assertEquals("", weiboIdOf(zhang));

		// an empty search is refused
		c = Robolectric.buildActivity(ConnectActivity.class, new Intent(app, ConnectActivity.class).putExtra("type", 1)
				.putExtra("contact_id", zhang).putExtra("phone", "13800000001")).setup().get();
		c.findViewById(R.id.search_btn).performClick();
		assertEquals(c.getString(R.string.connect_empty_query), toast());
	}

	@Test
	public void newAvatarOfAUserOpensWithTheirPicture() throws Exception {
		// 张伟's number is a user of the app (seed user 10001), who set their own avatar
		long zhang = host.addContact("张伟", "138 0000 0001");
		ViewContactActivity v = open(new Intent().putExtra("contact_id", zhang).putExtra("newta", true).putExtra("phone", "13800000001"));
		until(() -> "刷新成功".equals(toast()));
		assertEquals("10001", v.taotao_id);
		assertEquals("z10001", v.mAdapter.getItem(0));
		assertTrue(near(colourOf("img.example/user/10001.jpg"), Utils.getLocalAvatar(app, "z10001", false)));
	}

	String weiboIdOf(long contactId) {
		Cursor m = app.getContentResolver().query(DBContentProvider.MATCH_CONTENT_URI, new String[] { "weibo_id" },
				"contact_id=?", new String[] { String.valueOf(contactId) }, null);
		m.moveToFirst();
		String id = m.getString(0);
		m.close();
		return id;
	}
}
