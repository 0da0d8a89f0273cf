/*
 * Saves models and images from JSON into the app database and reads one column back, ordered by
 * _id, to see which rows survive. Each test first resets the database, so rows from earlier tests
 * do not leak in. The JSON uses unquoted keys and single quotes, which org.json's parser accepts.
 */
package com.garrobex.mobile.android.autoblog360.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.garrobex.mobile.android.autoblog360.content.Autoblog360DB;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void keepsTheNewestYearOfEachModelAndReplacesOnlyThatMakesRows() throws Exception {
        TestHost.resetDatabase();
        // Of two years of the same make and model only the newer stays: Focus 2013 gives way to
        // Focus 2014, and Fusion 2012 is dropped in favour of Fusion 2014.
        save("[{make:Ford,model:Focus,year:'2013',featured:no},{make:Ford,model:Fusion,year:'2014',featured:no},"
                + "{make:Ford,model:Focus,year:'2014',featured:no},{make:Ford,model:Fusion,year:'2012',featured:no}]");
        assertEquals("[Ford Focus 2014, Ford Fusion 2014]", rows());

        save("[{make:Honda,model:Civic,year:'2014',featured:no}]");
        assertEquals("[Ford Focus 2014, Ford Fusion 2014, Honda Civic 2014]", rows());

        // Saving Ford again removes every earlier Ford row, even models missing from the new list,
        // while the Honda row stays; Ka comes last because it is a new row.
        save("[{make:Ford,model:Ka,year:'2012',featured:no}]");
        assertEquals("[Honda Civic 2014, Ford Ka 2012]", rows());
    }

    @Test
    public void imagesSyncedAgainKeepOneRowEachAndFractionalOriginsAreRounded() throws Exception {
        TestHost.resetDatabase();
        JSONArray images = new JSONArray("[" + image("Ford Focus 2014") + "," + image("Ford Focus 2013") + "]");
        images.getJSONObject(0).put("exthotspots", new JSONArray("[{name:wheel,origin:{'0':{x:'12.5',y:'44'}}}]"));
        Image.parseAndSaveImagesToDB(mApp, images);
        // Saving the same array twice must still leave one row per image and a single origin row.
        Image.parseAndSaveImagesToDB(mApp, images);
        assertEquals("[Ford Focus 2014, Ford Focus 2013]", rows("table_image", "image_description"));
        // The x of 12.5 comes back as 13.0, so halves round up, and both coordinates read back as
        // reals.
        assertEquals("[13.0 44.0]", rows("table_exterior_hotspot_origin", "hotspot_origin_x || ' ' || hotspot_origin_y"));
    }

    private static String image(String desc) {
        // Every section gets empty or "no" values, so the images differ only in their description.
        String section = "{url:'',webview:no,enabled:no}";
        return "{images:{image:{f:'',b:'',l:'',r:'',u:'',d:''}},desc:'" + desc + "',featured:no,vitalstats:" + section
                + ",moreinfo:" + section + ",testdrive:" + section + ",exteriorspin:" + section + ",video:" + section
                + ",overview:" + section + ",feedback:" + section + ",share:{share_google:'',share_subject:'',share_message:''}"
                + ",hotspots:[],exthotspots:[],exterior360:[]}";
    }

    private void save(String json) throws Exception {
        Model.parseAndSaveModelsToDB(mApp, new JSONArray(json));
    }

    private String rows() {
        return rows("table_model", "model_make || ' ' || model_model || ' ' || model_year");
    }

    private String rows(String table, String column) {
        Cursor c = Autoblog360DB.getDataBase(mApp).query(table, new String[] {column}, null, null, null, null, "_id", null);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0));
        }
        c.close();
        return rows.toString();
    }
}
