/*
 * Static helpers with no state of their own. All the preference getters and setters open the same
 * private file, so a value one screen writes, any other screen reads. The other helpers hash text,
 * read a stream into a string, and name or size files.
 */
package com.brilenor.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers shared by the screens: the app's preferences, MD5, stream text and file details.
 */
public class Tool {

    private static final String CONFIG = "config";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes to storage before it returns, so the value is saved even if the process
        // ends right after. Its success flag is ignored.
        sp(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).commit();
    }

    // 文本的MD5，小写十六进制
    public static String md5(String text) {
        try {
            // getBytes("utf-8") declares UnsupportedEncodingException, an IOException, which is
            // why IOException is caught.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, so -1 prints as "ff" rather than a
                // negative number. The 16 digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // 把输入流读成UTF-8文本
    public static String decodeStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8 character
        // split across two 1024-byte reads still decodes correctly.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // Closes the stream it was given, so callers must not use it again.
        in.close();
        return out.toString("utf-8");
    }

    // 创建应用的文件夹
    public static void iniPath() {
        new File(MyContance.ROOT_PATH + MyContance.IMPORT_PATH).mkdirs();
        new File(MyContance.ROOT_PATH + MyContance.MAP_TILES_PATH).mkdirs();
        new File(MyContance.ROOT_PATH + MyContance.SATELLITE_TILES_PATH).mkdirs();
    }

    // 文件的扩展名，小写
    public static String getMIMEType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Text after the last dot. "Map.MBTiles" gives "mbtiles", "a.tar.gz" gives "gz", and a
        // name with no dot gives "".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    // 可读的文件大小
    public static String fileSizeMsg(File file) {
        double size = file.length();
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        // Divides by 1024 while it can, stopping at GB. Example: 1536 bytes gives 1.5 and "1.5KB";
        // 500 stays "500B".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? (long) size + "B" : String.format("%.1f%s", size, units[unit]);
    }
}
