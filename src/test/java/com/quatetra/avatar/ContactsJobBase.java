package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonArray;
import com.quatetra.host.Host;
import com.quatetra.host.StubServer;

/** What the tests of jobs 1-8 share: the host, the main looper with background work, started screens, pictures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ContactsJobBase {
	@Rule
	public Host host = new Host();

	final Application app = RuntimeEnvironment.getApplication();
	/** The last request for a result taken by awaitRequest. */
	IntentForResult request;

	/** Runs the main looper, letting the given time pass on it. */
	static void pass(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until cond holds, giving background work real time (at most 20 s). */
	static void until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The middle colour of the stub server's picture of that name (host and path). */
	static int colourOf(String picture) throws Exception {
		byte[] b = StubServer.picture(picture);
		Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
		return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Starts the screen the app asked for last (startActivity), which must be of class cls. */
	<T extends Activity> ActivityController<T> next(Class<T> cls) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull("no screen started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** The next screen from asked for with a request code (startActivityForResult), or null. */
	static IntentForResult nextRequest(Activity from) {
		IntentForResult r;
		while ((r = shadowOf(from).getNextStartedActivityForResult()) != null && r.requestCode < 0)
			;
		return r;
	}

	/** Waits for the next screen from asks a result of; keeps it as request. */
	IntentForResult awaitRequest(Activity from) {
		until(() -> (request = nextRequest(from)) != null);
		return request;
	}

	/** Starts the screen from asked a result of. */
	<T extends Activity> ActivityController<T> nextForResult(Activity from, Class<T> cls) {
		assertEquals(cls.getName(), awaitRequest(from).intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, request.intent).setup();
	}

	/** Hands the finished child's result back to from, as the request that started it. */
	void giveResult(Activity from, Activity child) {
		shadowOf(from).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Gives from the reply of the other app it asked a result of (an album, a gallery). */
	void replyFromOtherApp(Activity from, int resultCode, Intent data) {
		shadowOf(from).receiveResult(awaitRequest(from).intent, resultCode, data);
	}

	/** Runs the phone check screen from asked for: the number, then the code the server sent by SMS. */
	void phoneCheck(Activity from, String phone) {
		PhoneSetCheckActivity p = nextForResult(from, PhoneSetCheckActivity.class).get();
		((EditText) p.findViewById(R.id.phone_set_edit)).setText(phone);
		p.findViewById(R.id.next_btn).performClick();
		JsonArray sms = host.server().list("sms");
		until(() -> sms.size() > 0);
		((EditText) p.findViewById(R.id.code_edit)).setText(sms.get(sms.size() - 1).getAsJsonObject().get("code").getAsString());
		p.findViewById(R.id.next_btn).performClick();
		until(p::isFinishing);
		giveResult(from, p);
	}

	/** Answers the album (or camera) and then the crop that from asked for with a picture of one colour. */
	void pickPicture(Activity from, int colour) throws Exception {
		File f = new File(from.getCacheDir(), "album.png");
		write(f, colour);
		replyFromOtherApp(from, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		IntentForResult crop = awaitRequest(from);
		assertEquals(3021, crop.requestCode);
		write(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), colour);
		shadowOf(from).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
	}

	static void write(File f, int colour) throws Exception {
		Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff000000 | colour);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Whether the middle of a picture has the colour (give or take what JPEG changes). */
	static boolean near(int colour, Bitmap b) {
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((c >> shift & 0xff) - (colour >> shift & 0xff)) > 6)
				return false;
		}
		return true;
	}
}
