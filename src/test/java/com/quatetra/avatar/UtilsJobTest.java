package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;

import com.quatetra.avatar.utils.Utils;
import com.quatetra.host.ContactsProvider;
import com.quatetra.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 10 to 14, 5 and 30: gallery picture ids to drawables and downloaded files, a theme package
 * unzipped where the gallery screens look, photos made square and compressed, and contact photos
 * written, with the originals kept for Settings' restore.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsJobTest {

	@Rule
	public Host host = new Host();

	private final Context ctx = RuntimeEnvironment.getApplication();

	private static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test
	public void galleryPicturesThemePackagesAndPhotos() throws Exception {
		// built-in: id*100+n is drawable a0<id><nn>; a preview is smaller
		Bitmap full = Utils.getResourceImage(ctx, 101, false);
		assertNotNull(full);
		assertNotNull(Utils.getResourceImage(ctx, 350, false));
		assertEquals(full.getWidth() / 2, Utils.getResourceImage(ctx, 101, true).getWidth());
		assertNull(Utils.getResourceImage(ctx, 111, false));

		// a theme package as DownloadGalleryThread unzips it into the gallery folder
		File zip = new File(ctx.getCacheDir(), "theme7.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("0007/"));
		for (int n = 1; n <= 2; n++) {
			zos.putNextEntry(new ZipEntry("0007/000" + n + ".jpg"));
			zos.write(Utils.compressBitmap(solid(40, 40, Color.RED)));
		}
		zos.close();
		File gallery = ctx.getExternalFilesDir("gallery");
		assertTrue(Utils.unzip(zip, gallery.getAbsolutePath()));
		// theme 7 picture 2 is gallery/0007/0002.jpg; picture 3 was not in the package
		Bitmap pic = Utils.getDownloadGallery(ctx, 7 * 10000 + 2, false);
		assertEquals(40, pic.getWidth());
		int px = pic.getPixel(20, 20);
		assertTrue(Color.red(px) > 240 && Color.green(px) < 16);
		assertNull(Utils.getDownloadGallery(ctx, 7 * 10000 + 3, false));

		// a reply that is no zip is no theme
		File bad = new File(ctx.getCacheDir(), "bad.zip");
		FileOutputStream fos = new FileOutputStream(bad);
		fos.write("<html>not found</html>".getBytes());
		fos.close();
		assertFalse(Utils.unzip(bad, new File(ctx.getCacheDir(), "x").getAbsolutePath()));

		// deleting the theme folder takes its pictures away
		Utils.deleteFolder(new File(gallery, Utils.makeIdTo4("7")));
		assertNull(Utils.getDownloadGallery(ctx, 70001, false));

		// photos for contacts and avatars: made square, compressed
		Bitmap square = solid(60, 60, Color.BLUE);
		assertSame(square, Utils.makeBitmapSquare(square));
		Bitmap wide = solid(200, 100, Color.BLUE);
		wide.setPixel(50, 50, Color.GREEN); // the first column of the centre square
		Bitmap sq = Utils.makeBitmapSquare(wide);
		assertNotSame(wide, sq);
		assertEquals(100, sq.getWidth());
		assertEquals(100, sq.getHeight());
		assertEquals(Color.GREEN, sq.getPixel(0, 50));

		// a big photo is scaled down to 480 a side, a small one keeps its size
		byte[] big = Utils.compressBitmap(solid(1000, 500, Color.BLUE));
		Bitmap b = BitmapFactory.decodeByteArray(big, 0, big.length);
		assertEquals(480, b.getWidth());
		assertEquals(240, b.getHeight());
		byte[] small = Utils.compressBitmap(solid(100, 100, Color.BLUE));
		assertEquals(100, BitmapFactory.decodeByteArray(small, 0, small.length).getWidth());
	}

	private static int photoRows(ContentResolver cr, long rawId) {
		Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { String.valueOf(rawId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void contactPhotosAreWrittenAndOriginalsKept() {
		ContentResolver cr = ctx.getContentResolver();
		long id = ContactsProvider.addContact(cr, "Ann", "13800000001");
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		long rawId = Utils.getRawContactId(cr, uri);
		assertTrue(rawId >= 0);

		// nothing to write leaves the contact without a photo
		Utils.savePhotoToContacts(cr, rawId, null, null);
		assertEquals(0, Utils.getPhotoIdFromContact(cr, id));
		assertNull(Utils.openContactPhoto(cr, uri));

		// the photo the phone had: kept at the first launch
		byte[] orig = Utils.compressBitmap(solid(50, 50, Color.RED));
		Utils.savePhotoToContacts(cr, rawId, orig, null);
		assertTrue(Utils.getPhotoIdFromContact(cr, id) > 0);
		Utils.storeAllOrigPhotos(ctx);
		Cursor c = cr.query(uri, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);
		c.moveToFirst();
		String lookupKey = c.getString(0);
		c.close();
		assertTrue(Arrays.equals(orig, Utils.getOrigPhoto(cr, lookupKey)));

		// the app's photo replaces it in the same row, and a later launch keeps the original
		Utils.savePhotoToContacts(cr, rawId, null, solid(600, 600, Color.BLUE));
		assertEquals(1, photoRows(cr, rawId));
		Bitmap set = Utils.openContactPhoto(cr, uri);
		assertEquals(480, set.getWidth());
		assertTrue(Color.blue(set.getPixel(10, 10)) > 240);
		Utils.storeAllOrigPhotos(ctx);
		assertTrue(Arrays.equals(orig, Utils.getOrigPhoto(cr, lookupKey)));

		// Settings' restore writes the original back
		Utils.savePhotoToContacts(cr, rawId, Utils.getOrigPhoto(cr, lookupKey), null);
		assertEquals(50, Utils.openContactPhoto(cr, uri).getWidth());
	}
}
