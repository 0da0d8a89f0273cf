/*
 * Tests the models list for a make: names for the selected year, a year picker with the newest
 * year first, and a tap that starts the loading screen with make, model, year and showroom.
 * openModels copies the makes screen's tap and builds the models screen from the intent it queued.
 * tapAndSync drives the large-screen pane, where makes and models share one activity. Each test
 * waits on list children and spinner counts, because rows arrive through the sync and the database
 * asynchronously.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.model.Model;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelSelectActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
    }

    @Test
    public void modelsOfTheMakeListByNameAndATapOpensLoading() {
        ModelSelectActivity models = openModels(0);
        TestHost.runSync();
        ListView list = (ListView) models.findViewById(R.id.listView_model);
        Spinner years = (Spinner) models.findViewById(R.id.spinner_year);
        // The sync gives two models and two years, and the newest year, 2014, starts selected.
        TestHost.waitFor(() -> list.getChildCount() == 2 && years.getCount() == 2);
        assertEquals("[Focus, Fusion]", texts(list).toString());
        assertEquals("2014", years.getSelectedItem());

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent loading = shadowOf(models).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals("Ford", loading.getStringExtra("make"));
        assertEquals("Focus", loading.getStringExtra("model"));
        assertEquals("2014", loading.getStringExtra("year"));
        assertEquals("us", loading.getStringExtra("selectedShowroomId"));
    }

    @Test
    public void theYearPickerNarrowsTheListToTheChosenYear() throws Exception {
        // Rows written before the screen opens: Ka only in 2012 and the other two in 2014, so the
        // picker has two years and starts on 2014.
        Model.parseAndSaveModelsToDB(RuntimeEnvironment.getApplication(), new JSONArray(
                "[{make:Ford,model:Ka,year:'2012',featured:no},{make:Ford,model:Focus,year:'2014',featured:no},"
                + "{make:Ford,model:Fusion,year:'2014',featured:no}]"));
        ModelSelectActivity models = openModels(0);
        ListView list = (ListView) models.findViewById(R.id.listView_model);
        Spinner years = (Spinner) models.findViewById(R.id.spinner_year);
        TestHost.waitFor(() -> list.getChildCount() == 2 && years.getCount() == 2);
        assertEquals("2014", years.getItemAtPosition(0));
        assertEquals("2012", years.getItemAtPosition(1));
        assertEquals("[Focus, Fusion]", texts(list).toString());

        // Picking position 1, 2012, reloads the list to that year's single model.
        years.setSelection(1);
        TestHost.waitFor(() -> list.getChildCount() == 1);
        assertEquals("[Ka]", texts(list).toString());
    }

    @Test
    public void aRevisitWhoseSyncRewritesTheRowsListsOnlyThePickersYear() {
        // The first visit and its sync store the rows; the second visit then runs another sync
        // that rewrites them while the screen is open.
        openModels(0);
        TestHost.runSync();
        ModelSelectActivity models = openModels(0);
        ListView list = (ListView) models.findViewById(R.id.listView_model);
        Spinner years = (Spinner) models.findViewById(R.id.spinner_year);
        TestHost.runSync();
        // The wait accepts two or more children, but after idling the list must hold exactly the
        // 2014 models.
        TestHost.waitFor(() -> list.getChildCount() >= 2 && years.getCount() == 2);
        TestHost.idle();
        assertEquals("2014", years.getSelectedItem());
        assertEquals("[Focus, Fusion]", texts(list).toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void inTheDualPaneAnotherMakeShowsItsNewestYearAndOnlyThatYearsModels() {
        MakeSelectActivity makes = TestHost.openMakes();
        GridView grid = (GridView) makes.findViewById(R.id.gridView_make_select);
        ListView list = (ListView) makes.findViewById(R.id.listView_model);
        Spinner years = (Spinner) makes.findViewById(R.id.spinner_year);
        tapAndSync(grid, 1);
        // Make 1's second year is 2013, and its newest year lists only Volt.
        TestHost.waitFor(() -> years.getCount() == 2 && "2013".equals(years.getItemAtPosition(1))
                && list.getChildCount() >= 1);
        assertEquals("[Volt]", texts(list).toString());

        tapAndSync(grid, 0);
        TestHost.waitFor(() -> years.getCount() == 2 && "2012".equals(years.getItemAtPosition(1))
                && texts(list).toString().startsWith("[Focus"));
        // Idling settles any reload so the selected year and list are checked in their final
        // state.
        TestHost.idle();
        assertEquals("2014", years.getSelectedItem());
        assertEquals("[Focus, Fusion]", texts(list).toString());

        years.setSelection(1);
        TestHost.waitFor(() -> list.getChildCount() == 1);
        assertEquals("[Ka]", texts(list).toString());
        // After 2012 was picked for make 0, switching to make 1 must reset the picker to its
        // newest year, not keep position 1, and drop Ka from the list.
        tapAndSync(grid, 1);
        TestHost.waitFor(() -> years.getCount() == 2 && "2013".equals(years.getItemAtPosition(1))
                && list.getChildCount() >= 1 && !texts(list).contains("Ka"));
        TestHost.idle();
        assertEquals("2014", years.getSelectedItem());
        assertEquals("[Volt]", texts(list).toString());
    }

    /** Opens the models of a make of the first showroom as the makes screen's tap does. */
    private static ModelSelectActivity openModels(int make) {
        MakeSelectActivity makes = TestHost.openMakes();
        GridView grid = (GridView) makes.findViewById(R.id.gridView_make_select);
        // Taps the grid cell at index make; the models screen is then built from the intent the
        // makes screen queued, so both screens go through full setup.
        grid.performItemClick(grid.getChildAt(make), make, grid.getItemIdAtPosition(make));
        return Robolectric.buildActivity(ModelSelectActivity.class, shadowOf(makes).getNextStartedActivity())
                .setup().get();
    }

    /** Taps a make in the dual pane and runs the models sync the tap starts. */
    private static void tapAndSync(GridView grid, int make) {
        grid.performItemClick(grid.getChildAt(make), make, grid.getItemIdAtPosition(make));
        TestHost.runSync();
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<String>();
        // Reads only the children laid out now, so it reflects what the list shows on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
