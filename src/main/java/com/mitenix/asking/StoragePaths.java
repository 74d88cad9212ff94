/*
 * Builds folder paths from the app's private files folder and, for the temporary photos, its
 * external cache folder; none of these methods creates a folder.
 */
package com.mitenix.asking;

import android.content.Context;

import java.io.File;

/**
 * Folders the app keeps its files in. All but the temporary photo folder are in the app's private
 * files, so files can be renamed from one to another.
 */
public class StoragePaths {

    public static String getSqliteDbDir(Context context) {
        // A folder inside files, so it differs from the platform's default databases folder, which
        // sits beside files.
        return context.getFilesDir() + File.separator + "databases";
    }

    /**
     * The user's own surveys, one folder per survey id.
     */
    public static String getDesignedDir(Context context) {
        // AppUtils.getSurveyFolder creates this folder before placing own surveys in it.
        return context.getFilesDir() + File.separator + "designed";
    }

    /**
     * Where downloaded surveys wait before they are moved into a survey folder.
     */
    public static String getShareCacheDir(Context context) {
        return context.getFilesDir() + File.separator + "sharecache";
    }

    /**
     * Downloaded contact photos, including the user's own.
     */
    public static String getContactPhotoDir(Context context) {
        return context.getFilesDir() + File.separator + "contactphotos";
    }

    /**
     * Photo copies shared with other apps through the FileProvider.
     */
    public static String getTempContactPhotoDir(Context context) {
        // Lives in external cache storage rather than private files, so photos here are copied,
        // not renamed, from the other folders.
        return context.getExternalCacheDir() + File.separator + "Temp_Asking";
    }
}
