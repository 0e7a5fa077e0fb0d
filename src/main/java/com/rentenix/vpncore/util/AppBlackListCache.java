/*
 * Loads the package black list bundled as an asset into a process-wide set, once, and hands out
 * copies of it. The asset is read whole, passed through transform, decoded as UTF-8 and split into
 * trimmed lines, so getEntries is empty until load has run.
 */
package com.rentenix.vpncore.util;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppBlackListCache {
    private static final Set<String> entries = new HashSet<>();
    private static volatile boolean loaded = false;

    // Hook for decoding the asset contents; the bytes are currently passed through unchanged.
    private static byte[] transform(byte[] bytes) {
        return bytes;
    }

    public static Set<String> getEntries() {
        return new HashSet<>(entries);
    }

    public static void load(@NonNull Context context) {
        // Double-checked locking: the volatile flag is set only after entries are filled, so a
        // thread that sees it true also sees the entries.
        if (!loaded) {
            synchronized (AppBlackListCache.class) {
                if (!loaded) {
                    final List<String> list = readAssetLines(context);
                    if (list != null && !list.isEmpty()) {
                        entries.addAll(list);
                    }
                    // Set even when the asset is missing or unreadable, so a failed read is not
                    // retried.
                    loaded = true;
                }
            }
        }
    }

    private static List<String> readAssetLines(@NonNull Context context) {
        List<String> lines = new ArrayList<>();
        try (InputStream stream = context.getAssets().open("app_black_list");
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[10240];
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            for (String line : new String(transform(byteArrayOutputStream.toByteArray()), StandardCharsets.UTF_8).split("\n")) {
                // trim strips a trailing \r from CRLF lines; split drops trailing empty strings
                // but keeps inner ones, so "a\n\nb\n" gives a, an empty string, and b.
                lines.add(line.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }
}
