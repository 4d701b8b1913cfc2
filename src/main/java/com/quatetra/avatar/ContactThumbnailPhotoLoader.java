package com.quatetra.avatar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

/**
 * ContactPhotoLoader keyed by photo id: the contacts data row holding the photo's bytes. An id
 * with no such row (0 when a contact has none) shows the default picture.
 */
public class ContactThumbnailPhotoLoader extends ContactPhotoLoader {

	public ContactThumbnailPhotoLoader(Context context, int defaultRes) {
		super(context, defaultRes);
	}

	@Override
	protected Bitmap loadBitmap(long photoId) {
		Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
				ContactsContract.Data._ID + "=?", new String[] { String.valueOf(photoId) }, null);
		if (c == null) {
			return null;
		}
		try {
			byte[] data = c.moveToFirst() ? c.getBlob(0) : null;
			return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		} finally {
			c.close();
		}
	}
}
