/*
 * Exposes the app's SQLite database avatar.sqlite (version 9, opened through TDBHelper) as a
 * content provider. A UriMatcher maps each table path under the authority to a code, and query,
 * insert, delete and update switch on that code to pick the table. Queries register the request
 * URI for change notification, and successful writes call notifyChange unless the URI carries
 * notify=false. All six tables can be queried; insert and delete handle match, files and gallery,
 * and update handles those plus theme. Paths with no case leave null or 0 as the result.
 */
package com.quatetra.avatar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.quatetra.db.TDBHelper;

public class DBContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.quatetra.avatar";

	public static final String DB_NAME = "avatar.sqlite";
	public static final int DB_VERSION = 9;
	
	/**
	 * Match codes 0 to 5, each one more than the last; they must stay distinct because every
	 * switch below relies on them.
	 */
	public static final int MATCH = 0;
	public static final int FILES = MATCH + 1;
	public static final int GALLERY = FILES + 1;
	public static final int THEME = GALLERY + 1;
	public static final int THEME_CATE = THEME + 1;
	public static final int THEME_CATE_REL = THEME_CATE + 1;
	
	
	public static final String MATCH_TABLE = "match";
	public static final String FILES_TABLE = "files";
	public static final String GALLERY_TABLE = "gallery";
	public static final String THEME_TABLE = "theme";
	public static final String THEME_CATE_TABLE = "theme_cate";
	public static final String THEME_CATE_REL_TABLE = "theme_cate_rel";
	
	

	public static final Uri MATCH_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + MATCH_TABLE);
	public static final Uri FILES_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + FILES_TABLE);
	
	public static final Uri GALLERY_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + GALLERY_TABLE);
	
	/**
	 * UriMatcher ignores the query string, so this URI matches GALLERY; writes through it skip
	 * notifyChange.
	 */
	public static final Uri GALLERY_CONTENT_URI_NO_NOTIFY = Uri.parse("content://"
			+ AUTHORITY + "/" + GALLERY_TABLE + "?notify=false");
	
	
	public static final Uri THEME_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + THEME_TABLE);
	
	public static final Uri THEME_CATE_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + THEME_CATE_TABLE);
	
	public static final Uri THEME_CATE_REL_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + THEME_CATE_REL_TABLE);
	
	
	 public static boolean prompt_upgrade1=false;

	public static final UriMatcher uriMatcher;

	static {
		// NO_MATCH is returned for unknown paths, which fall through every switch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, MATCH_TABLE, MATCH);
		uriMatcher.addURI(AUTHORITY, FILES_TABLE, FILES);
		uriMatcher.addURI(AUTHORITY, GALLERY_TABLE, GALLERY);
		uriMatcher.addURI(AUTHORITY, THEME_TABLE, THEME);
		uriMatcher.addURI(AUTHORITY, THEME_CATE_TABLE, THEME_CATE);
		uriMatcher.addURI(AUTHORITY, THEME_CATE_REL_TABLE, THEME_CATE_REL);
	}

	TDBHelper mDBHelper = null;


	@Override
	public boolean onCreate() {
		// The helper is created once; each call below asks it for a database.
		mDBHelper = new TDBHelper(getContext(), DB_NAME, null, DB_VERSION);
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The writable database is used even for reads.
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		Cursor cursor = null;

		switch (uriMatcher.match(uri)) {
		case MATCH:
			cursor = db.query(MATCH_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case FILES:
			cursor = db.query(FILES_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case GALLERY:
			cursor = db.query(GALLERY_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case THEME:
			cursor = db.query(THEME_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case THEME_CATE:
			cursor = db.query(THEME_CATE_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case THEME_CATE_REL:
			cursor = db.query(THEME_CATE_REL_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		}
		
		// Registering the request URI lets loaders on it reload when a write to that URI calls
		// notifyChange. A URI of no table gets no cursor.
		if (cursor != null)
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		long id = -1L;


		switch (uriMatcher.match(uri)) {
	case MATCH:
		id = db.insert(MATCH_TABLE, null, values);
		break;
	case FILES:
		id = db.insert(FILES_TABLE, null, values);
		break;
	case GALLERY:
		id = db.insert(GALLERY_TABLE, null, values);
		break;
	}
		
		if(id>-1L){
			// Listeners are notified unless the URI says notify=false.
			if(!"false".equals(uri.getQueryParameter("notify"))){
				getContext().getContentResolver().notifyChange(uri, null);
			}
			resultUri = Uri.withAppendedPath(uri, String.valueOf(id));
		}
		return resultUri;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int result = 0;
		// Other tables fall through with 0 rows, so no notification is sent.
		switch (uriMatcher.match(uri)) {
		case MATCH:
			result = db.delete(MATCH_TABLE, selection, selectionArgs);
			break;
		case FILES:
			result = db.delete(FILES_TABLE, selection, selectionArgs);
			break;
		case GALLERY:
			result = db.delete(GALLERY_TABLE, selection, selectionArgs);
			break;
		}
		if(result > 0 && !"false".equals(uri.getQueryParameter("notify"))){
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		int result = 0;
		switch (uriMatcher.match(uri)) {
		case MATCH:
			result = db.update(MATCH_TABLE, values, selection, selectionArgs);
			break;
		case FILES:
			result = db.update(FILES_TABLE, values, selection, selectionArgs);
			break;
		case GALLERY:
			
			// A non-zero download_id is replaced by the next free one.
			if(values.get("download_id")!=null){
				int download_id = values.getAsInteger("download_id");
				if(download_id!=0){
					Cursor c = db.query(GALLERY_TABLE, new String[]{"max(download_id)"}, null, null, null, null, null);
					if(c!=null){
						if(c.moveToFirst()){
							int max = c.getInt(0);
							values.put("download_id", max+1);
						}
						c.close();
					}
				}
			}
			result = db.update(GALLERY_TABLE, values, selection, selectionArgs);
			break;
			
		case THEME:
			
			// Same download_id numbering as the gallery case, applied to the theme table.
			if(values.get("download_id")!=null){
				int download_id = values.getAsInteger("download_id");
				if(download_id!=0){
					Cursor c = db.query(THEME_TABLE, new String[]{"max(download_id)"}, null, null, null, null, null);
					if(c!=null){
						if(c.moveToFirst()){
							int max = c.getInt(0);
							values.put("download_id", max+1);
						}
						c.close();
					}
				}
			}
			result = db.update(THEME_TABLE, values, selection, selectionArgs);
			break;
		}
		
		// Notifies only when at least one row changed and notify is not false.
		if(result > 0 && !"false".equals(uri.getQueryParameter("notify"))){
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}
	
}
