/*
 * Opens result.db in a directory the caller chooses, copying a bundled asset there when a
 * read-only open of that file fails. Because the path is built per instance, each directory gets
 * its own result.db, and the empty onCreate and onUpgrade leave the schema entirely to the copied
 * file.
 */
package com.mitenix.asking.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mitenix.asking.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResultDbHelper extends SQLiteOpenHelper {
	private String dbDir;
	private static String buildDbPath(String dataDir) {
		// Joins directory and file name, so "/x/data" gives "/x/data/result.db".
		return dataDir + File.separator + "result.db";
	}
	private Context context;
	public ResultDbHelper(Context context, String dataDir) {
		super(context, buildDbPath(dataDir), null, 1);
		this.context = context;
		// dbDir must be set before databaseExists runs, because both it and copyFromAssets build
		// the path from this field.
		this.dbDir = dataDir;

		if(!databaseExists()) {
			copyFromAssets();
		}
	}

	private void copyFromAssets() {
		File localDir = new File(dbDir);
		if(!localDir.exists()) {
			localDir.mkdirs();
		}
		FileOutputStream output;
		try {
			output = new FileOutputStream(buildDbPath(dbDir));
			InputStream input = context.getAssets().open("databases/result.db");
			AppUtils.copyStream(input, output);
		} catch (IOException e) {
			// An I/O failure surfaces as a RuntimeException, so the constructor fails instead of
			// returning.
			throw new RuntimeException("Error creating source database", e);
		}
	}

	private boolean databaseExists() {
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(buildDbPath(dbDir), null, SQLiteDatabase.OPEN_READONLY);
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
	}
}
