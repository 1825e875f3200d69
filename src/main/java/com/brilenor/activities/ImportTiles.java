/*
 * Copies map tiles out of .mbtiles SQLite files in the import folder into a zoom/column/row.jpg
 * folder tree, on one background thread. getUseData lists candidate file names; iniTime chooses
 * the map or satellite output folder, the JPEG quality and the files, posts notification 0 and
 * starts doNext, which runs readData for each file in turn. Every 100 tiles, and once after the
 * last file, the count goes to HomeActivity.elseHandler and to the notification. total_tiles,
 * import_one and helper are fields shared by these steps on that thread.
 */
package com.brilenor.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilenor.R;
import com.brilenor.tools.MyContance;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImportTiles {

    private Context context;
    private SQLiteOpenHelper helper;
    private Notification build;
    private NotificationManager nm;
    private Notification.Builder builder;
    private String import_map_type_path;
    private String import_one;

    public static final int IMPORT_OVER = 0x31;
    public static final int IMPORT_HOW = 0x3b;
    public boolean timer_ok = true;
    /**
     * Tiles decoded in the current run, summed across files; reset to 0 only after the last file.
     */
    private int total_tiles = 0;
    private int tile_quality = 30;
    /**
     * Names of .mbtiles files; getUseData refills and returns this same list, and iniTime replaces
     * it with the caller's selection.
     */
    public ArrayList<String> use = new ArrayList<String>();

    public ImportTiles(Context context) {
        this.context = context;
    }

    private void iniNotify() {
        nm = HomeActivity.nm;
        builder = new Notification.Builder(context);
        builder.setTicker("导入中")//
                .setSmallIcon(R.drawable.logo)//
                .setContentTitle("努力导入中...")
                .setContentText("正在导入")//
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.big_logo));
        build = builder.build();
        nm.notify(0, build);
    }

    public void iniTime(ArrayList<String> selected, String type,
                        String quality) {
        if (MyContance.MAP_TILES.equals(type)) {
            import_map_type_path = MyContance.MAP_TILES_PATH;
        } else {
            import_map_type_path = MyContance.SATELLITE_TILES_PATH;
        }
        // Integer.decode also reads hex and octal, so 30 gives 30, 0x1E gives 30 and 030 gives 24;
        // non-numeric text throws before the notification appears.
        tile_quality = Integer.decode(quality);
        use = selected;
        iniNotify();

        doNext();
    }

    /**
     * 在后台线程中依次导入选中的文件
     */
    private void doNext() {
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < use.size(); i++) {
                    import_one = use.get(i);
                    System.out.println(import_one);
                    // A listed name that no longer exists on disk is skipped without any message.
                    String path = MyContance.ROOT_PATH + MyContance.IMPORT_PATH
                            + "/" + import_one;
                    File file = new File(path);
                    if (file.exists()) {
                        readImgData(path);
                    }
                }
            }
        }.start();
    }

    private void readImgData(String path) {
        // Version 1 with callbacks that create no tables opens the existing mbtiles file as it is.
        helper = new SQLiteOpenHelper(context, path, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion,
                                  int newVersion) {
            }
        };
        readData();
    }

    private void readData() {
        SQLiteDatabase read = helper.getReadableDatabase();
        String sql = "select * from tiles";
        Cursor cursor = read.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            total_tiles++;
            // The counter rises before the decode check, so 250 good tiles produce updates at 100
            // and 200.
            if (total_tiles % 100 == 0) {
                updateNotify();
            }
            byte[] in = cursor
                    .getBlob(cursor.getColumnIndex("tile_data"));
            String zoom = cursor
                    .getString(cursor.getColumnIndex("zoom_level"));
            String column = cursor.getString(cursor
                    .getColumnIndex("tile_column"));
            String row = cursor
                    .getString(cursor.getColumnIndex("tile_row"));
            Bitmap bitmap = BitmapFactory
                    .decodeByteArray(in, 0, in.length);
            // A blob that is no picture decodes to null; it is skipped and not counted.
            if (bitmap == null) {
                total_tiles--;
                continue;
            }

            // 将TMS的行号翻转为XYZ的行号
            double pow = Math.pow(2, Integer.decode(zoom));
            // At zoom 3 there are 8 rows, so TMS row 0 becomes 7 and row 7 becomes 0.
            row = (((int) pow) - Integer.decode(row) - 1) + "";

            // For zoom 3, column 5 and flipped row 7 the tile lands in ROOT_PATH plus the type
            // folder plus /3/5/7.jpg, overwriting any older file there.
            String path = MyContance.ROOT_PATH + import_map_type_path + "/"
                    + zoom + "/" + column + "/" + row + ".jpg";

            String paths = MyContance.ROOT_PATH + import_map_type_path + "/"
                    + zoom + "/" + column + "/";

            File save_path = new File(paths);
            if (!save_path.exists()) {
                save_path.mkdirs();
            }
            try {
                FileOutputStream outputStream = new FileOutputStream(path);
                // Every tile is re-encoded as JPEG at tile_quality, whatever format the blob held.
                bitmap.compress(Bitmap.CompressFormat.JPEG, tile_quality,
                        outputStream);
                outputStream.close();
            } catch (FileNotFoundException e) {
                // A tile that cannot be written is logged and the loop moves on to the next row.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Completion is keyed on the file name: the summary runs when the file just read has the
        // same name as the last entry of use.
        if (import_one.equals(use.get(use.size() - 1))) {

            builder.setTicker("导入中")//
                    .setSmallIcon(R.drawable.logo)//
                    .setContentTitle("导入完成")
                    .setContentText("共已导入" + "\t" + total_tiles + "\t张瓦片")//
                    .setLargeIcon(BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.big_logo));
            build = builder.build();
            nm.notify(0, build);
            HomeActivity.elseHandler.obtainMessage(IMPORT_OVER, total_tiles)
                    .sendToTarget();
            // Reset together with the count once the last file is done.
            HomeActivity.is_import_maptile = false;
            total_tiles = 0;
        }
        cursor.close();
        helper.close();
    }

    private void updateNotify() {
        HomeActivity.elseHandler.obtainMessage(IMPORT_HOW, total_tiles)
                .sendToTarget();
        builder.setTicker("导入中")//
                .setSmallIcon(R.drawable.logo)//
                .setContentTitle("正在导入" + import_one)
                .setContentText("已导入" + total_tiles + "...")//
                .setLargeIcon(BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.big_logo));
        build = builder.build();
        nm.notify(0, build);
    }

    public ArrayList<String> getUseData() {
        ArrayList<String> imgs;
        File file = new File(MyContance.ROOT_PATH + MyContance.IMPORT_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        // list() returns null when the folder cannot be read, giving an empty result.
        if (file.list() == null) {

            imgs = new ArrayList<String>();
        } else {
            String[] list = file.list();
            // use is cleared and refilled, so the returned list is the same object doNext later
            // reads unless iniTime replaces it.
            use.clear();
            for (String aList : list) {
                // The suffix test is case-sensitive, so a name ending in .MBTILES is left out.
                if (aList.endsWith(".mbtiles")) {
                    use.add(aList);
                }
            }
            imgs = use;
        }
        return imgs;
    }
}
