/*
 * Tests the makes screen of the first showroom. On a normal screen the grid shows two makes and a
 * tap opens the models screen; on a large screen a tap fills a models pane beside the grid.
 * TestHost.prepare runs before each test, openMakes supplies the screen, and runSync completes the
 * sync that a tap starts. Leaving with back reports RESULT_OK, and the make rows then drain from
 * the database.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.content.Autoblog360DB;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;
import com.garrobex.mobile.android.autoblog360.util.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MakeSelectActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
    }

    @Test
    public void makesOfTheShowroomShowAndATapOpensItsModels() {
        MakeSelectActivity makes = TestHost.openMakes();
        assertEquals("United States", ((TextView) makes.findViewById(R.id.textView_title)).getText().toString());
        GridView grid = (GridView) makes.findViewById(R.id.gridView_make_select);
        // Polls until both cells exist and the second cell's icon drawable is set, since icons
        // arrive asynchronously.
        TestHost.waitFor(() -> grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.imageView_icon)).getDrawable() != null);
        assertEquals(View.VISIBLE, makes.findViewById(R.id.imageView_make_select_footer).getVisibility());
        assertEquals(View.GONE, makes.findViewById(R.id.imageView_menu_separator).getVisibility());
        // Opening the makes stores the sensor id preference as 1; -1 is only the default returned
        // when it is missing.
        assertEquals(1, SharedPrefs.getIntPref(makes, "sensor_id", -1));

        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Intent models = shadowOf(makes).getNextStartedActivity();
        assertEquals(ModelSelectActivity.class.getName(), models.getComponent().getClassName());
        assertEquals("Ford", models.getStringExtra("make"));
        assertEquals("us", models.getStringExtra("showroomId"));

        makes.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(makes).getResultCode());
        assertTrue(makes.isFinishing());
        // The make table is polled because its rows reach zero only after asynchronous work
        // following back.
        TestHost.waitFor(() -> makeRows(makes) == 0);
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenATapFillsTheModelsPane() {
        MakeSelectActivity makes = TestHost.openMakes();
        GridView grid = (GridView) makes.findViewById(R.id.gridView_make_select);
        // On the large layout the tap starts no activity; the models load into this same screen
        // once the sync is run.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        assertNull(shadowOf(makes).getNextStartedActivity());
        TestHost.runSync();
        ListView list = (ListView) makes.findViewById(R.id.listView_model);
        Spinner years = (Spinner) makes.findViewById(R.id.spinner_year);
        TestHost.waitFor(() -> list.getChildCount() == 2 && years.getCount() == 2);
        assertEquals("Focus", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Fusion", ((TextView) list.getChildAt(1)).getText().toString());

        // A tap on the second make replaces the list with that make's single model, and the menu
        // separator, gone in the normal layout, is visible here.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        TestHost.runSync();
        TestHost.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Volt", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, makes.findViewById(R.id.imageView_menu_separator).getVisibility());
    }

    private static int makeRows(Activity activity) {
        // Counts every row of table_make and closes the cursor so none stays open across polls.
        Cursor rows = Autoblog360DB.getDataBase(activity).query("table_make", null, null, null, null, null, null, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }
}
