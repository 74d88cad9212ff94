/*
 * Opens the contacts database mPhoneData.db in the app's SQLite directory, copying a prebuilt file
 * from the app assets when a read-only open of the path fails. The tables ContactStore queries
 * come from that copied file, since onCreate and onUpgrade are empty and build no schema at
 * version 1.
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

public class PhoneDataHelper extends SQLiteOpenHelper {
	/**
	 * Both paths are computed once when the class loads, so App.context must already be set before
	 * the class is first used.
	 */
	public static String dataDir = StoragePaths.getSqliteDbDir(App.context);
	public static String dbPath = dataDir + File.separator + "mPhoneData.db";
	private Context context;
	public PhoneDataHelper(Context context) {
		super(context, dbPath, null, 1);
		this.context = context;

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
			InputStream input = context.getAssets().open("databases/mPhoneData.db");
			output = new FileOutputStream(dbPath);
			AppUtils.copyStream(input, output);
		} catch (IOException e) {
			// An I/O failure becomes a RuntimeException, so construction fails instead of leaving
			// a helper without a database file.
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
		// A failed open leaves checkDB null, which reads as a missing file and triggers the asset
		// copy.
		return checkDB != null ? true : false;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
