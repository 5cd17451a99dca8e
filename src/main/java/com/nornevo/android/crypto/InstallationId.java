/*
 * Gives each installation a random UUID string that is written once to a file in the app's files
 * directory and read back on later runs. The first call in a process creates the file if needed
 * and caches its contents. Synchronization stops concurrent first calls from running this at the
 * same time.
 */
package com.nornevo.android.crypto;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
     private static String cachedId = null;
     
     public static synchronized String getInstallationId(Context context) {
         if (cachedId == null) {
             File installation = new File(context.getFilesDir(), "INSTALLATION");
             try {
                 if (!installation.exists()) {
                     writeIdFile(installation);
                 }
                 cachedId = readIdFile(installation);
             } catch (Exception e) {
                 // The cache stays null on failure, so the next call tries again.
                 throw new RuntimeException(e);
             }
         }
         return cachedId;
     }
     
     private static String readIdFile(File file) throws IOException {
         RandomAccessFile f = new RandomAccessFile(file, "r");
         byte[] bytes = new byte[(int) f.length()];
         f.readFully(bytes);
         f.close();
         // Decoded with the default charset; UUID text is plain ASCII.
         return new String(bytes);
     }
     
     private static void writeIdFile(File file) throws IOException {
         FileOutputStream out = new FileOutputStream(file);
         out.write(UUID.randomUUID().toString().getBytes());
         out.close();
     }
}
