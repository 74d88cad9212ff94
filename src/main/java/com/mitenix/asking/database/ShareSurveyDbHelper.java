/*
 * Opens sharesurvey.db in the app's SQLite directory at schema version 2, copying a bundled asset
 * into place when a read-only open of the file fails. The static path is computed when the class
 * loads, so App.context must be set first. Tables come from the copied file; onUpgrade only adds
 * four key/value tables.
 */
package com.mitenix.asking.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShareSurveyDbHelper extends SQLiteOpenHelper {
	public static String dataDir = StoragePaths.getSqliteDbDir(App.context);
	public static String dbPath = dataDir + File.separator + "sharesurvey.db";
	private Context context;
	public ShareSurveyDbHelper(Context context) {
		super(context, dbPath, null, 2);
		this.context = context;

		// The copy happens before any open by the superclass, so the version check that may call
		// onUpgrade runs against the copied file.
		if(!databaseExists()) {
			copyFromAssets();
		}
	}

	private void copyFromAssets() {
		File localDir = new File(dataDir);
		if(!localDir.exists()) {
			localDir.mkdirs();
		}
		FileOutputStream output;
		try {
			InputStream input = context.getAssets().open("databases/sharesurvey.db");
			output = new FileOutputStream(dbPath);
			AppUtils.copyStream(input, output);
		} catch (IOException e) {
			throw new RuntimeException("Error creating source database", e);
		}
	}

	private boolean databaseExists() {
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		} 
		catch(SQLiteException e) {
			Log.v("db log", "database does't exist");
		}
		if(checkDB != null){
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls this on the first open of a file whose stored version is above 0
		// and below 2, such as 1; IF NOT EXISTS leaves tables already in the file untouched, while
		// a file at version 0 goes to the empty onCreate instead and gets none of these tables.
		// Each table stores key/value rows with a composite primary key, so one id or queue entry
		// holds at most one value per key.
		db.compileStatement("CREATE TABLE IF NOT EXISTS share_folders(id text,key text,value text,PRIMARY KEY(id, key));").execute();
		db.compileStatement("CREATE TABLE IF NOT EXISTS template_folders(id text,key text,value text,PRIMARY KEY(id, key));").execute();
		db.compileStatement("CREATE TABLE IF NOT EXISTS unrecvqueue(queueid text,key text,value text, PRIMARY KEY(queueid, key) );").execute();
		db.compileStatement("CREATE TABLE IF NOT EXISTS invitedsharefolders_queue (queueid text,key text,value text, PRIMARY KEY(queueid,key));").execute();
	}
}
