package com.quatetra.avatar;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.quatetra.avatar.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads contacts' photos into views off the UI thread, keyed by contact id (-1 is the user's own
 * "myavatar" file). A view shows the default picture until its photo is loaded, and keeps it when
 * there is none. Loaded photos, and the absence of one, stay cached until removed or cleared.
 * Requests made while paused wait for resume; a view recycled for another id takes only the last.
 */
public class ContactPhotoLoader implements Handler.Callback {

	static final int MESSAGE_REQUEST_LOADING = 1;
	static final int MESSAGE_PHOTOS_LOADED = 2;

	Context mContext;
	int mDefaultRes;
	/** A null value: loaded, no photo. */
	final Map<Long, Bitmap> mCache = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
	/** Views waiting for a photo; touched only on the UI thread. */
	final Map<ImageView, Long> mPending = new HashMap<ImageView, Long>();
	final Handler mMainHandler = new Handler(Looper.getMainLooper(), this);
	HandlerThread mLoaderThread;
	Handler mLoaderHandler;
	boolean mLoadingRequested;
	boolean mPaused;

	public ContactPhotoLoader(Context context, int defaultRes) {
		mContext = context;
		mDefaultRes = defaultRes;
	}

	public void loadPhoto(ImageView view, long id) {
		if (mCache.containsKey(id)) {
			bind(view, mCache.get(id));
			mPending.remove(view);
		} else {
			view.setImageResource(mDefaultRes);
			mPending.put(view, id);
			if (!mPaused) {
				requestLoading();
			}
		}
	}

	public void removeIdFromCache(long id) {
		mCache.remove(id);
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		if (!mPending.isEmpty()) {
			requestLoading();
		}
	}

	public void stop() {
		pause();
		if (mLoaderThread != null) {
			mLoaderThread.quit();
			mLoaderThread = null;
			mLoaderHandler = null;
		}
		clear();
	}

	public void clear() {
		mPending.clear();
		mCache.clear();
	}

	void bind(ImageView view, Bitmap bmp) {
		if (bmp != null) {
			view.setImageBitmap(bmp);
		} else {
			view.setImageResource(mDefaultRes);
		}
	}

	void requestLoading() {
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	/**
	 * The photo for id, or null when there is none. Runs on the loader thread.
	 */
	protected Bitmap loadBitmap(long id) throws Exception {
		if (id == -1) {
			return Utils.getMyAvatar(mContext);
		}
		InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
		if (is == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_REQUEST_LOADING:
			// UI thread: hand the ids not yet cached to the loader thread.
			mLoadingRequested = false;
			if (mPaused) {
				break;
			}
			final ArrayList<Long> ids = new ArrayList<Long>();
			for (Long id : mPending.values()) {
				if (!mCache.containsKey(id) && !ids.contains(id)) {
					ids.add(id);
				}
			}
			if (ids.isEmpty()) {
				processLoaded();
				break;
			}
			if (mLoaderThread == null) {
				mLoaderThread = new HandlerThread("ContactPhotoLoader");
				mLoaderThread.start();
				mLoaderHandler = new Handler(mLoaderThread.getLooper());
			}
			mLoaderHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Long id : ids) {
						if (mCache.containsKey(id)) {
							continue;
						}
						Bitmap bmp = null;
						try {
							bmp = loadBitmap(id);
						} catch (Exception e) {
							// an unreadable photo counts as none
						}
						mCache.put(id, bmp);
					}
					mMainHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
				}
			});
			break;
		case MESSAGE_PHOTOS_LOADED:
			if (!mPaused) {
				processLoaded();
			}
			break;
		}
		return true;
	}

	void processLoaded() {
		Iterator<Map.Entry<ImageView, Long>> it = mPending.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ImageView, Long> e = it.next();
			if (mCache.containsKey(e.getValue())) {
				bind(e.getKey(), mCache.get(e.getValue()));
				it.remove();
			}
		}
	}
}
