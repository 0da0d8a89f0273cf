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
        save("[{make:Ford,model:Focus,year:'2013',featured:no},{make:Ford,model:Fusion,year:'2014',featured:no},"
                + "{make:Ford,model:Focus,year:'2014',featured:no},{make:Ford,model:Fusion,year:'2012',featured:no}]");
        assertEquals("[Ford Focus 2014, Ford Fusion 2014]", rows());

        save("[{make:Honda,model:Civic,year:'2014',featured:no}]");
        assertEquals("[Ford Focus 2014, Ford Fusion 2014, Honda Civic 2014]", rows());

        save("[{make:Ford,model:Ka,year:'2012',featured:no}]");
        assertEquals("[Honda Civic 2014, Ford Ka 2012]", rows());
    }

    private void save(String json) throws Exception {
        Model.parseAndSaveModelsToDB(mApp, new JSONArray(json));
    }

    private String rows() {
        Cursor c = Autoblog360DB.getDataBase(mApp).query("table_model",
                new String[] {"model_make || ' ' || model_model || ' ' || model_year"}, null, null, null, null, "_id", null);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0));
        }
        c.close();
        return rows.toString();
    }
}
