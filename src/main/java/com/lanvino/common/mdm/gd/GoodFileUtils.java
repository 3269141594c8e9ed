/*
 * Copies a file that is read through the IO factory from Factories into a new plain file at the
 * given path, written through DefaultIOFactory, in 64 KB chunks. Work is done only in Good
 * Dynamics builds; other builds log an error and get null. Creation and I/O failures are logged,
 * not thrown.
 */
package com.lanvino.common.mdm.gd;

import android.support.annotation.Nullable;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.nomdm.DefaultIOFactory;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GoodFileUtils {
    private static final String TAG = GoodFileUtils.class.getSimpleName();
    private static final int BUFFER_SIZE = 64 * 1024; //64KB

    @Nullable
    public static File decryptGoodFile(File encryptedFile, String decryptedPath) {
        // outputPath is assigned before any step that can throw, so after a creation or copy
        // failure the File is still returned; only non-Good builds get null.
        File outputPath = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            if (Utils.isGoodDynamicsBuild()) {
                outputPath = new File(decryptedPath);

                // createNewFile returns false when the file already exists, so an existing target
                // aborts the copy rather than being overwritten.
                if (!outputPath.createNewFile()) {
                    throw new FileNotFoundException("File was not created successfully");
                }
                //Streams are created
                inputStream = Factories.getIOFactory().newFileInputStream(encryptedFile);
                outputStream = new DefaultIOFactory().newFileOutputStream(decryptedPath);
                //Copied in chunks
                byte[] buf = new byte[BUFFER_SIZE];

                int len;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // len bytes actually read.
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
            } else {
                Log.e(TAG, "Don't use this method in builds which are not Good MDM branded");
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File creation error while converting a Good file to a normal file.", e);
        } catch (IOException e) {
            Log.e(TAG, "An I/O exception has occurred while converting a Good file to a normal file.", e);
        } finally {
            //Streams are closed
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed closing a stream.", e);
            }
        }

        return outputPath;
    }
}
