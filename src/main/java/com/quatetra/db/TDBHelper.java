/*
 * Creates and migrates the app's SQLite schema. onCreate builds the newest layout at once: the
 * match, files, gallery, theme, theme_cate and theme_cate_rel tables, plus unique indexes on
 * theme_id. onUpgrade brings an older database forward through a chain of versioned steps.
 * SQLiteOpenHelper calls only one of the two for a given database, so the tables from onCreate and
 * the sum of all upgrade steps have to end up alike.
 */
package com.quatetra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatetra.avatar.DBContentProvider;

public class TDBHelper extends SQLiteOpenHelper{

	public TDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("CREATE TABLE match (_id INTEGER PRIMARY KEY autoincrement, contact_id INTEGER NOT NULL,lookupKey TEXT NOT NULL,orig_photo BLOB,gallery_id INTEGER DEFAULT 0,weibo_id TEXT, gender INTEGER DEFAULT 0, weibo_nick TEXT, renren_id TEXT, renren_nick TEXT, qq_id TEXT, qq_nick TEXT, taotao_id TEXT );");
		
        db.execSQL("CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY autoincrement, contact_id INTEGER NOT NULL,lookupKey TEXT NOT NULL,fileName TEXT NOT NULL);");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS gallery (_id INTEGER PRIMARY KEY, theme_id INTEGER NOT NULL,cate1_id INTEGER NOT NULL,cate2_id INTEGER NOT NULL,cate3_id INTEGER NOT NULL,cate4_id INTEGER NOT NULL,download_id INTEGER DEFAULT 0,dm_id INTEGER DEFAULT 0,theme_name TEXT,author TEXT,package_file TEXT,amount INTEGER NOT NULL,thumbnail_img TEXT,detail_img TEXT,size TEXT);");
		
		// The unique index makes any second gallery row with the same theme_id fail to insert.
		db.execSQL("CREATE UNIQUE INDEX gallery_index ON gallery (theme_id);");
		
		// is_new and lock_type are declared here directly, since a fresh database never runs the
		// upgrade steps that add them.
		db.execSQL("CREATE TABLE IF NOT EXISTS theme (_id INTEGER PRIMARY KEY, theme_id INTEGER NOT NULL,download_id INTEGER DEFAULT 0,theme_name TEXT,author TEXT,package_file TEXT,amount INTEGER NOT NULL,thumbnail_img TEXT,detail_img TEXT,size TEXT,lock_type INTEGER DEFAULT 0,is_new INTEGER DEFAULT 0);");
		
		db.execSQL("CREATE UNIQUE INDEX theme_index ON theme (theme_id);");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS theme_cate (_id INTEGER PRIMARY KEY, cate_id INTEGER NOT NULL,cate_name TEXT,cate_order INTEGER NOT NULL);");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS theme_cate_rel (_id INTEGER PRIMARY KEY, cate_id INTEGER NOT NULL,theme_id INTEGER NOT NULL,cate_order INTEGER NOT NULL);");
				
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are separate ifs, not else-ifs, so they run cumulatively and in order. For
		// example, a database at version 3 runs steps 4 through 9.
		if(oldVersion<2){
			db.execSQL("update match set weibo_photo=NULL, renren_photo=NULL");
			db.execSQL("CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY autoincrement, contact_id INTEGER NOT NULL,lookupKey TEXT NOT NULL,fileName TEXT NOT NULL);");
			// Sets a static flag on DBContentProvider, but only when the upgrade starts from
			// version 1.
			DBContentProvider.prompt_upgrade1=true;
		}
		if(oldVersion<3){
			db.execSQL("ALTER TABLE match ADD taotao_id TEXT;");
		}
		if(oldVersion<4){
			// Removes files rows whose fileName is under 5 characters and sorts after 'g299' as
			// text. For example, 'g3' is removed because '3' > '2', while 'g10' stays because '1'
			// < '2'.
			db.execSQL("delete from files where length(fileName)<5 AND fileName>'g299';");
            db.execSQL("CREATE TABLE IF NOT EXISTS gallery (_id INTEGER PRIMARY KEY, theme_id INTEGER NOT NULL,cate1_id INTEGER NOT NULL,cate2_id INTEGER NOT NULL,cate3_id INTEGER NOT NULL,cate4_id INTEGER NOT NULL,download_id INTEGER DEFAULT 0,dm_id INTEGER DEFAULT 0,theme_name TEXT,author TEXT,package_file TEXT,amount INTEGER NOT NULL,thumbnail_img TEXT,detail_img TEXT,size TEXT);");
            db.execSQL("CREATE UNIQUE INDEX gallery_index ON gallery (theme_id);");
		}
		if(oldVersion<5){
			db.execSQL("ALTER TABLE match ADD qq_id TEXT;");
			db.execSQL("ALTER TABLE match ADD qq_nick TEXT;");
		}
        if(oldVersion<6){
            db.execSQL("ALTER TABLE match ADD gender INTEGER DEFAULT 0;");
        }
        // is_new and lock_type are added by the following upgrade steps
        if(oldVersion<7){
            db.execSQL("CREATE TABLE IF NOT EXISTS theme (_id INTEGER PRIMARY KEY, theme_id INTEGER NOT NULL,download_id INTEGER DEFAULT 0,theme_name TEXT,author TEXT,package_file TEXT,amount INTEGER NOT NULL,thumbnail_img TEXT,detail_img TEXT,size TEXT);");
            db.execSQL("CREATE UNIQUE INDEX theme_index ON theme (theme_id);");
            db.execSQL("CREATE TABLE IF NOT EXISTS theme_cate (_id INTEGER PRIMARY KEY, cate_id INTEGER NOT NULL,cate_name TEXT,cate_order INTEGER NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS theme_cate_rel (_id INTEGER PRIMARY KEY, cate_id INTEGER NOT NULL,theme_id INTEGER NOT NULL,cate_order INTEGER NOT NULL);");
        }
        if(oldVersion<8){
            // ADD fails if the column already exists, so this step relies on the version-7 table
            // having been created without is_new.
            db.execSQL("ALTER TABLE theme ADD is_new INTEGER DEFAULT 0;");
        }
        if(oldVersion<9){
            db.execSQL("ALTER TABLE theme ADD lock_type INTEGER DEFAULT 0;");
        }
	}

}
