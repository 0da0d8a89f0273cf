/*
 * Checks that each SyncHelper call starts a sync that fetches from the local content server,
 * parses the result and saves it to the database. It also checks that a failed fetch becomes one
 * ErrorEvent on the Otto bus, and that a response without a body keeps its status. SyncHelper only
 * queues service intents, and TestHost.runSync then runs them on the test thread. A fresh database
 * for each test keeps the row lists exact.
 */
package com.garrobex.mobile.android.autoblog360.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.garrobex.mobile.android.autoblog360.content.Autoblog360DB;
import com.garrobex.mobile.android.autoblog360.events.ErrorEvent;
import com.garrobex.mobile.android.autoblog360.events.EventBusProvider;
import com.garrobex.mobile.android.autoblog360.ui.ShowroomSelectActivity;
import com.garrobex.mobile.core.http.HttpRequest;
import com.garrobex.mobile.core.http.HttpResponse;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHost.startContentServer();
        TestHost.resetDatabase();
    }

    @Test
    public void eachOperationFetchesParsesAndSaves() {
        // The four calls only queue intents; nothing is fetched until runSync.
        SyncHelper.getShowrooms(mApp);
        SyncHelper.getMakes(mApp, "ca");
        SyncHelper.getModelsForMake(mApp, "Honda", "ca");
        SyncHelper.getImagesForModel(mApp, "Honda", "Civic", "2014");
        TestHost.runSync();
        assertEquals("[us, ca]", column("table_showroom", "showroom_id"));
        assertEquals("[Ford, Honda]", column("table_make", "make_make"));
        // Only Honda's models in ca are saved, so the table holds one row.
        assertEquals("[Civic 2014]", column("table_model", "model_model || ' ' || model_year"));
        assertEquals("[Honda Civic 2014]", column("table_image", "image_description"));
    }

    @Test
    public void aFailingRequestPostsErrorEventCode2ToTheOpenScreen() throws Exception {
        // The hub is created so that a screen is registered on the bus while the error is posted.
        ShowroomSelectActivity hub = Robolectric.buildActivity(ShowroomSelectActivity.class).setup().get();
        final List<ErrorEvent> posted = new ArrayList<ErrorEvent>();
        Object listener = new Object() {
            @Subscribe
            public void onErrorEvent(ErrorEvent event) {
                posted.add(event);
            }
        };
        // The listener is removed in finally so the shared bus does not hand it events from later
        // tests.
        EventBusProvider.getInstance().register(listener);
        try {
            // The reason phrase of that 400 becomes the event's message.
            SyncHelper.getMakes(mApp, ""); // the content server answers 400
            TestHost.runSync();
        } finally {
            EventBusProvider.getInstance().unregister(listener);
        }
        assertEquals(1, posted.size());
        assertEquals(ErrorEvent.NETWORK, posted.get(0).getCode());
        assertEquals("Bad Request", posted.get(0).getMessage());
        // The hub's own registration must survive the failure, shown by its handler still being on
        // the bus.
        assertTrue(subscribed(hub));
    }

    @Test
    public void aResponseWithoutBodyKeepsItsStatus() {
        // The content server allows only GET, and answers a HEAD request with its headers alone.
        HttpResponse head = HttpRequest.execute("HEAD", "http://localhost:8360/makes?showroomId=us", null, null);
        // The 405 comes without a body, yet status and statusText are kept instead of falling back
        // to zero.
        assertEquals(405, head.status);
        assertEquals("Method Not Allowed", head.statusText);
    }

    /** Whether the bus delivers ErrorEvents to the screen (its @Subscribe method is registered). */
    private static boolean subscribed(Object screen) throws Exception {
        // Reads Otto's private map from event type to handlers by reflection, and compares each
        // handler's target with the screen by identity.
        Field byType = Bus.class.getDeclaredField("handlersByType");
        byType.setAccessible(true);
        for (Object handler : ((Map<Class<?>, Set<?>>) byType.get(EventBusProvider.getInstance())).get(ErrorEvent.class)) {
            Field target = handler.getClass().getDeclaredField("target");
            target.setAccessible(true);
            if (target.get(handler) == screen) {
                return true;
            }
        }
        return false;
    }

    private String column(String table, String column) {
        // No ordering is given, so the expected lists follow SQLite's row order.
        Cursor rows = Autoblog360DB.getDataBase(mApp).query(table, new String[] {column}, null, null, null, null, null, null);
        List<String> values = new ArrayList<String>();
        while (rows.moveToNext()) {
            values.add(rows.getString(0));
        }
        rows.close();
        return values.toString();
    }
}
