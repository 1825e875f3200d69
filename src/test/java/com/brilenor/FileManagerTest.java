/*
 * Checks, under Robolectric, that the file browser lists the import folder's subfolders and .kml
 * files, leaves other files out, enters a folder when its row is clicked and returns to the parent
 * on the back key, with the path label following each move.
 */
package com.brilenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.brilenor.activities.FileManagerActivity;
import com.brilenor.tools.MyContance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 7: browsing shows folders and .kml files only, and back climbs. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.freshState();
    }

    @Test
    public void showsFoldersAndKmlAndClimbs() throws Exception {
        File importDir = new File(MyContance.ROOT_PATH + MyContance.IMPORT_PATH);
        new File(importDir, "tracks").mkdirs();
        // The upper-case extension must still be listed, so the .kml match is expected to ignore
        // case.
        new File(importDir, "tracks/inner.KML").createNewFile();
        new File(importDir, "a.kml").createNewFile();
        // This .mbtiles file must stay hidden, which is why the count below is two.
        new File(importDir, "b.mbtiles").createNewFile();
        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_file_manager_show_file);
        TextView path = activity.findViewById(R.id.tv_file_manager_find_file);
        assertEquals(2, list.getAdapter().getCount());
        // The folder comes first even though a.kml would sort ahead of it by name.
        assertEquals("tracks", list.getAdapter().getItem(0));
        assertEquals("a.kml", list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(0);
        assertEquals(new File(importDir, "tracks").getPath(), path.getText().toString());
        assertEquals("inner.KML", list.getAdapter().getItem(0));

        // Back goes up to the import folder, and both of its entries are listed again.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(importDir.getPath(), path.getText().toString());
        assertEquals(2, list.getAdapter().getCount());
    }
}
