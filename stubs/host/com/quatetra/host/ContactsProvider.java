/*
 * Stands in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts and their data rows (names, phone numbers, photos) in SQLite, each raw
 * contact its own contact. Contacts (with filter and lookup), data, phones, phone lookup and a
 * contact's photo row, as ContactsContract.Contacts.openContactPhotoInputStream reads it.
 */
package com.quatetra.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

public class ContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, CONTACT_DATA = 4, FILTER = 5,
			LOOKUP = 6, RAW = 7, RAW_ONE = 8, RAW_DATA = 9, DATA = 10, DATA_ONE = 11, PHONES = 12,
			PHONE_ONE = 13, PHONE_LOOKUP = 14;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "contacts/#/data", CONTACT_DATA);
		MATCHER.addURI(a, "contacts/filter", FILTER);
		MATCHER.addURI(a, "contacts/filter/*", FILTER);
		MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", LOOKUP);
		MATCHER.addURI(a, "raw_contacts", RAW);
		MATCHER.addURI(a, "raw_contacts/#", RAW_ONE);
		MATCHER.addURI(a, "raw_contacts/#/data", RAW_DATA);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ONE);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/#", PHONE_ONE);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	private static final String PHOTO_ID = "(SELECT _id FROM data WHERE raw_contact_id=r._id AND mimetype='"
			+ Photo.CONTENT_ITEM_TYPE + "' AND data15 NOT NULL ORDER BY is_super_primary DESC, _id LIMIT 1)";
	private static final String SCHEMA[] = {
		"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, deleted INTEGER DEFAULT 0,"
				+ " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0,"
				+ " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, custom_ringtone TEXT,"
				+ " send_to_voicemail INTEGER DEFAULT 0)",
		"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
				+ " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
				+ " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15,"
				+ " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)",
		"CREATE VIEW view_contacts AS SELECT *, display_name AS display_name_alt, display_name AS display_name_primary,"
				+ " display_name AS sort_key, display_name AS sort_key_alt, 1 AS in_visible_group,"
				+ " CASE WHEN photo_id IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/' || _id || '/photo' END AS photo_uri,"
				+ " CASE WHEN photo_id IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/' || _id || '/photo' END AS photo_thumb_uri"
				+ " FROM (SELECT r.contact_id AS _id, r._id AS name_raw_contact_id, '0r' || r._id AS lookup,"
				+ " COALESCE((SELECT data1 FROM data WHERE raw_contact_id=r._id AND mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1),"
				+ " (SELECT data1 FROM data WHERE raw_contact_id=r._id AND mimetype='" + Phone.CONTENT_ITEM_TYPE + "' LIMIT 1)) AS display_name,"
				+ " " + PHOTO_ID + " AS photo_id,"
				+ " EXISTS (SELECT 1 FROM data WHERE raw_contact_id=r._id AND mimetype='" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
				+ " r.starred AS starred, r.times_contacted AS times_contacted, r.custom_ringtone AS custom_ringtone,"
				+ " r.send_to_voicemail AS send_to_voicemail FROM raw_contacts r WHERE r.deleted=0)",
		"CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
				+ " r.account_type AS account_type, c.display_name AS display_name, c.lookup AS lookup, c.photo_id AS photo_id,"
				+ " c.has_phone_number AS has_phone_number, c.sort_key AS sort_key, c.starred AS starred,"
				+ " c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri, c.in_visible_group AS in_visible_group"
				+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id JOIN view_contacts c ON c._id=r.contact_id",
	};

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null database name makes SQLite keep the data in memory, so contacts last only as long
		// as this provider; the platform's contacts provider keeps them on disk.
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				for (String sql : SCHEMA)
					d.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int o, int n) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public void shutdown() {
		db.close();
	}

	/** Adds a contact with a name and phone numbers, as the phone's contacts app would; returns its id. */
	public static long addContact(ContentResolver cr, String name, String... phones) {
		ContentValues v = new ContentValues();
		long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, v));
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		for (String phone : phones) {
			v.clear();
			v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
			v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			v.put(Phone.NUMBER, phone);
			v.put(Phone.TYPE, Phone.TYPE_MOBILE);
			cr.insert(ContactsContract.Data.CONTENT_URI, v);
		}
		Cursor c = cr.query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw),
				new String[] { ContactsContract.RawContacts.CONTACT_ID }, null, null, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		int match = MATCHER.match(uri);
		String table = "view_data", where = null;
		switch (match) {
		case CONTACTS:
			table = "view_contacts";
			break;
		case CONTACT:
			table = "view_contacts";
			where = "_id=" + ContentUris.parseId(uri);
			break;
		case CONTACT_PHOTO:
			where = "contact_id=" + uri.getPathSegments().get(1) + " AND _id=photo_id";
			break;
		case CONTACT_DATA:
			where = "contact_id=" + uri.getPathSegments().get(1);
			break;
		case FILTER:
			table = "view_contacts";
			String q = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "";
			where = "display_name LIKE " + like(q) + " OR _id IN (SELECT contact_id FROM view_data WHERE mimetype='"
					+ Phone.CONTENT_ITEM_TYPE + "' AND data1 LIKE " + like(q) + ")";
			break;
		case LOOKUP:
			table = "view_contacts";
			where = "lookup=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
		case RAW:
		case RAW_ONE:
			table = "raw_contacts";
			where = match == RAW_ONE ? "_id=" + ContentUris.parseId(uri) : "deleted=0";
			break;
		case RAW_DATA:
			where = "raw_contact_id=" + uri.getPathSegments().get(1);
			break;
		case DATA:
			break;
		case DATA_ONE:
			where = "_id=" + ContentUris.parseId(uri);
			break;
		case PHONES:
		case PHONE_ONE:
			where = "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'" + (match == PHONE_ONE ? " AND _id=" + ContentUris.parseId(uri) : "");
			break;
		case PHONE_LOOKUP:
			table = "(SELECT contact_id AS _id, contact_id, data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number,"
					+ " display_name, lookup, photo_id, photo_uri, photo_thumb_uri, has_phone_number, starred, in_visible_group"
					+ " FROM view_data WHERE mimetype='" + Phone.CONTENT_ITEM_TYPE + "' AND _id IN (" + phonesMatching(uri.getLastPathSegment()) + ")"
					+ " GROUP BY contact_id)";
			break;
		default:
			throw new IllegalArgumentException("Unknown contacts URI " + uri);
		}
		Cursor c = db.query(table, projection, and(where, selection), args, null, null, sort);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
		return c;
	}

	/** Ids of phone rows whose number matches as the phone compares numbers: digits alone, one ending the other from 7 digits. */
	private String phonesMatching(String number) {
		String want = number.replaceAll("[^0-9]", "");
		StringBuilder ids = new StringBuilder("-1");
		Cursor c = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype=?", new String[] { Phone.CONTENT_ITEM_TYPE });
		while (c.moveToNext()) {
			String have = c.getString(1) == null ? "" : c.getString(1).replaceAll("[^0-9]", "");
			String shorter = have.length() < want.length() ? have : want;
			if (have.equals(want) || shorter.length() >= 7 && (have.endsWith(want) || want.endsWith(have)))
				ids.append(',').append(c.getLong(0));
		}
		c.close();
		return ids.toString();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		long id;
		switch (MATCHER.match(uri)) {
		case RAW:
			id = db.insertOrThrow("raw_contacts", "account_name", v);
			db.execSQL("UPDATE raw_contacts SET contact_id=_id WHERE _id=" + id);
			uri = ContactsContract.RawContacts.CONTENT_URI;
			break;
		case RAW_DATA:
			v.put(ContactsContract.Data.RAW_CONTACT_ID, uri.getPathSegments().get(1));
		case DATA:
			if (StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString(ContactsContract.Data.MIMETYPE))
					&& TextUtils.isEmpty(v.getAsString(StructuredName.DISPLAY_NAME))) {
				String name = "";
				for (String part : new String[] { StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
						StructuredName.FAMILY_NAME, StructuredName.SUFFIX }) {
					if (!TextUtils.isEmpty(v.getAsString(part)))
						name += (name.isEmpty() ? "" : " ") + v.getAsString(part);
				}
				v.put(StructuredName.DISPLAY_NAME, name);
			}
			id = db.insertOrThrow("data", null, v);
			uri = ContactsContract.Data.CONTENT_URI;
			break;
		default:
			// Only raw contacts and data rows can be inserted here; the platform provider also
			// accepts other URIs, such as groups.
			throw new UnsupportedOperationException("Cannot insert into " + uri);
		}
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n;
		switch (MATCHER.match(uri)) {
		case RAW:
		case RAW_ONE:
			n = db.update("raw_contacts", values, and(rawWhere(uri), selection), args);
			break;
		case DATA:
		case DATA_ONE:
		case PHONES:
		case PHONE_ONE:
			n = db.update("data", values, "_id IN (SELECT _id FROM view_data WHERE " + and(dataWhere(uri), selection) + ")", args);
			break;
		default:
			// Contact URIs cannot be updated here, whereas the platform provider allows updating
			// contact rows, for example to star a contact.
			throw new UnsupportedOperationException("Cannot update " + uri);
		}
		if (n > 0)
			changed();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String raws;
		int n;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
		case CONTACT:
			String w = MATCHER.match(uri) == CONTACT ? "_id=" + ContentUris.parseId(uri) : null;
			raws = "SELECT name_raw_contact_id FROM view_contacts WHERE " + and(w, selection);
			break;
		case RAW:
		case RAW_ONE:
			raws = "SELECT _id FROM raw_contacts WHERE " + and(rawWhere(uri), selection);
			break;
		case DATA:
		case DATA_ONE:
		case PHONES:
		case PHONE_ONE:
			n = db.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + and(dataWhere(uri), selection) + ")", args);
			if (n > 0)
				changed();
			return n;
		default:
			throw new UnsupportedOperationException("Cannot delete " + uri);
		}
		// Rows are removed outright here; for a caller that is not a sync adapter, the platform
		// provider only marks raw contacts deleted=1 until the next sync.
		db.beginTransaction();
		try {
			db.delete("data", "raw_contact_id IN (" + raws + ")", args);
			n = db.delete("raw_contacts", "_id IN (" + raws + ")", args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (n > 0)
			changed();
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub; the platform provider returns a MIME type for each URI, such
		// as Contacts.CONTENT_TYPE for the contacts directory.
		return null;
	}

	private static String rawWhere(Uri uri) {
		return MATCHER.match(uri) == RAW_ONE ? "_id=" + ContentUris.parseId(uri) : null;
	}

	private static String dataWhere(Uri uri) {
		int m = MATCHER.match(uri);
		String w = m == PHONES || m == PHONE_ONE ? "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'" : null;
		return m == DATA_ONE || m == PHONE_ONE ? and(w, "_id=" + ContentUris.parseId(uri)) : w;
	}

	private static String and(String a, String b) {
		if (TextUtils.isEmpty(a))
			return TextUtils.isEmpty(b) ? "1" : b;
		return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
	}

	/** Robolectric tells observers of a URI and its ancestors, not its descendants, so each table's URI is told. */
	private void changed() {
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		cr.notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
		cr.notifyChange(ContactsContract.Data.CONTENT_URI, null);
	}

	/** A LIKE pattern matching the text anywhere, as an SQL literal. */
	private static String like(String q) {
		return DatabaseUtils.sqlEscapeString("%" + q.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%") + " ESCAPE '!'";
	}
}
