/*
 * Stores strings in app-private files as AesUtil ciphertext and reads them back decrypted.
 */
package com.example.m149.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Objects;

public class FileCryptoUtil {

    public static String readEncrypted(Context context, String path) {
        String value = "";
        try {
            FileInputStream fis = context.openFileInput(path);
            // available() is taken as the full length of the local file, which is then read in one
            // call.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            value = new String(buffer, "UTF-8");
            value = AesUtil.decrypt(value);
        } catch (Exception e) {
            e.printStackTrace();
            value = null;
        }
        // A missing file, a failed read and a failed decryption all become null here, so the
        // method throws NullPointerException naming the path rather than returning null.
        return Objects.requireNonNull(value, "cannot read or decrypt " + path);
    }

    public static void writeEncrypted(Context context, String path, String content) {
        // MODE_PRIVATE replaces any existing content; failures are only printed, and the caller is
        // not told.
        try (FileOutputStream outputStream = context.openFileOutput(path, Context.MODE_PRIVATE)) {
            outputStream.write(Objects.requireNonNull(AesUtil.encrypt(content)).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
