/*
 * Supplies the app's survey SQLite database from a prebuilt copy bundled in assets rather than
 * building a schema. The constructor first tries a read-only open of the fixed path, and if that
 * fails it creates the directory and copies the asset file there. The helper's own connections
 * then open that file, and onCreate and onUpgrade add nothing to it.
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

/**
 * SQLiteOpenHelper不能直接实例化,只能继承
 * 继承SQLiteOpenHelper 要实现 onCreate 和onUpgrade方法.
 */
public class SurveyDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Evaluated once at class load from App.context, not from the constructor's context.
     */
    public static String dbDir = StoragePaths.getSqliteDbDir(App.context);
    public static String dbPath = dbDir + File.separator + "survey.db";
    private Context context;

    /**
     * 创建帮助类实例，并假如没有数据库文件，就从assets拷贝一个进去
     */
    public SurveyDatabaseHelper(Context context) {
        super(context, dbPath, null, 1);
        this.context = context;

        // The probe runs before the helper opens anything, so the asset copy lands first.
        if (!databaseExists()) {
            copyFromAssets();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {


    }

    /**
     * 从Assets里拷贝数据库文件到存储文件系统
     */
    private void copyFromAssets() {

        File dir = new File(dbDir);
        if (!dir.exists()) {
            // The parent directory must exist before FileOutputStream can create the file.
            dir.mkdirs();
        }


        try {
            InputStream input = context.getAssets().open("databases/survey.db");
            FileOutputStream output = new FileOutputStream(dbPath);
            AppUtils.copyStream(input, output);
        } catch (IOException e) {
            // Any copy failure aborts construction with an unchecked exception.
            throw new RuntimeException("Error creating source database", e);
        }
    }


    /**
     * 检查数据库是否存在
     */
    private boolean databaseExists() {
        SQLiteDatabase checkDB = null;
        boolean r = true;

        try {
            // Any file that cannot be opened read-only throws here and counts as absent.
            checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            r = false;
            Log.v("db log", "database does't exist");
        }

        // Closes the probe connection so it does not stay open next to the helper's own.
        if (checkDB != null) {
            checkDB.close();
        }

        return r;
    }

}
