/*
 * Two tests. The first opens the contact screen for contact_id -1, waits for the device's server
 * id, changes the picture and saves it. Because no phone is known yet, the phone check runs first;
 * the test then checks the server user, the stored avatar and the feed entry, and finally clears
 * the avatar and saves again. The second test drives PhoneSetCheckActivity through an empty
 * number, a refused number, a formatted number, reopening the screen, a resend, and a wrong and
 * then a right code.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 8: my avatar (contact_id -1) saved after the phone check; the phone check itself. */
public class PhoneJobTest extends ContactsJobBase {

	@Test
	public void myAvatarSavedAfterPhoneCheck() throws Exception {
		Intent mine = new Intent(app, ViewContactActivity.class).putExtra("contact_id", -1L);
		ViewContactActivity v = Robolectric.buildActivity(ViewContactActivity.class, mine).setup().get();
		// the screen registers the device with the server (UpdateInfoTask)
		until(() -> Global.getTaotaoId(app) > 0);
		// Kept so the server's user record can be looked up after the save.
		int id = Global.getTaotaoId(app);
		// nothing changed yet: nothing to save
		v.findViewById(R.id.title_btn).performClick();
		assertEquals(app.getString(R.string.avatar_not_changed), toast());
		v.findViewById(R.id.contact_image).performClick();
		v.mGrid.getRootView().findViewById(R.id.btn_take_photo).performClick();
		// Both the uploaded avatar and the one stored on the phone are later checked against this
		// same colour.
		pickPicture(v, 0x3366cc);
		assertEquals("点击保存，设置才生效哦", toast());
		v.findViewById(R.id.title_btn).performClick();
		// no phone yet: the phone check comes first, then the save goes on
		phoneCheck(v, "13800000077");
		until(() -> app.getString(R.string.save_succ).equals(toast()));
		JsonObject me = host.server().find("users", "id", id);
		assertEquals("13800000077", me.get("phone").getAsString());
		assertEquals(1, me.get("valid").getAsInt());
		// The server keeps the avatar as a string, turned back into image bytes here.
		byte[] up = Utils.getImageRawByte(me.get("avatar").getAsString());
		assertTrue(near(0x3366cc, BitmapFactory.decodeByteArray(up, 0, up.length)));
		assertTrue(near(0x3366cc, Utils.getMyAvatar(app)));
		// The feed entry is written in the background, so the test waits for it; type 2 carries
		// the checked phone.
		until(() -> host.server().list("con_feeds").size() == 1);
		JsonObject feed = host.server().list("con_feeds").get(0).getAsJsonObject();
		assertEquals(2, feed.get("type").getAsInt());
		assertEquals("13800000077", feed.get("c_phone").getAsString());
		// cleared and saved: the server and the phone forget it
		v.mGrid.getRootView().findViewById(R.id.btn_clear_avatar).performClick();
		// Clears the earlier save_succ toast so the wait below only passes on the second save.
		ShadowToast.reset();
		v.findViewById(R.id.title_btn).performClick();
		until(() -> app.getString(R.string.save_succ).equals(toast()));
		assertEquals("", me.get("avatar").getAsString());
		assertFalse(Utils.hasMyAvatar(app));
	}

	@Test
	public void phoneCheckWithWrongAndRightCode() {
		ActivityController<PhoneSetCheckActivity> c = Robolectric.buildActivity(PhoneSetCheckActivity.class).setup();
		PhoneSetCheckActivity p = c.get();
		EditText phone = (EditText) p.findViewById(R.id.phone_set_edit);
		EditText code = (EditText) p.findViewById(R.id.code_edit);
		// nothing typed: asked for the number
		p.findViewById(R.id.next_btn).performClick();
		assertEquals("请输入手机号", toast());
		// a number the server refuses: back on the number page
		phone.setText("12345");
		p.findViewById(R.id.next_btn).performClick();
		until(() -> "保存失败，请检查后重试".equals(toast()));
		assertEquals(View.VISIBLE, p.findViewById(R.id.phone_set).getVisibility());

		phone.setText("+86-13800000088");
		p.findViewById(R.id.next_btn).performClick();
		until(() -> "短信正在发送，请稍候".equals(toast()));
		assertEquals(View.VISIBLE, p.findViewById(R.id.phone_check).getVisibility());
		// Saved without the +86 prefix and the dash.
		assertEquals("13800000088", Global.getPrefPhone(app));
		JsonArray sms = host.server().list("sms");
		// One record per text sent; the same array is checked again later and must have grown to
		// two.
		assertEquals(1, sms.size());
		// the code goes to the number as saved, not as typed
		assertEquals("13800000088", sms.get(0).getAsJsonObject().get("phone").getAsString());
		// the screen opened again waits for the code; skipping leaves it
		PhoneSetCheckActivity again = Robolectric.buildActivity(PhoneSetCheckActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.phone_check).getVisibility());
		again.findViewById(R.id.skip).performClick();
		// Skipping ends with RESULT_OK yet leaves the phone unvalidated.
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertFalse(Global.getPhoneValidState(app));
		// back to the number, sent again
		p.findViewById(R.id.back_btn).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.phone_set).getVisibility());
		// Reset so the wait below sees the new send's toast, not the earlier one.
		ShadowToast.reset();
		p.findViewById(R.id.next_btn).performClick();
		until(() -> "短信正在发送，请稍候".equals(toast()));
		assertEquals(2, sms.size());
		String sent = sms.get(1).getAsJsonObject().get("code").getAsString();
		// An empty code field only brings a toast.
		p.findViewById(R.id.next_btn).performClick();
		assertEquals("请输入验证码", toast());
		// Chooses a code that is certain to differ from the one sent.
		code.setText(sent.equals("1234") ? "4321" : "1234");
		p.findViewById(R.id.next_btn).performClick();
		// A wrong code shows a dialog rather than a toast; the screen stays open and the phone
		// stays unvalidated.
		until(() -> "验证失败，请检查验证码是否正确".equals(String.valueOf(shadowOf(dialog()).getMessage())));
		assertFalse(p.isFinishing());
		assertEquals(0, Global.getPhoneValid(app));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		code.setText(sent);
		p.findViewById(R.id.next_btn).performClick();
		until(p::isFinishing);
		assertEquals("验证成功", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals(1, Global.getPhoneValid(app));
		// The server marks the user found by this phone as valid.
		assertEquals(1, host.server().find("users", "phone", "13800000088").get("valid").getAsInt());
	}
}
