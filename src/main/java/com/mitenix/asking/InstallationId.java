/*
 * Gives each app installation a stable random identifier. The first call creates a UUID file in
 * the app's files directory and caches its contents in a static field; later calls in the process
 * return the cached value.
 */
package com.mitenix.asking;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static String installationId = null;

    /**
     * Synchronized so concurrent first calls cannot both create the file; any failure is rethrown
     * unchecked and leaves the cache null for a later retry.
     */
    public synchronized static String getInstallationId(Context context) {
        if(installationId == null) {
            String fn = "INSTALLATION";
            File file = new File(context.getFilesDir(), fn);

            try{
                if(!file.exists()) {
                    writeNewId(file);
                }
                installationId = readIdFile(file);
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }
        }

        return installationId;
    }

    /**
     * Reads the whole file and decodes it with the platform default charset.
     */
    private static String readIdFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int)f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeNewId(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
