package com.garrobex.mobile.android.autoblog360.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * A utility class used to parse the sensor XML file
 */
public class SensorParser {

    /**
     * This method loads the sensor XML file and creates a HashMap. The keys represents the
     * sensor ID and the value represents the name of the sensor.
     * 
     * @param context
     * @param sensorXMLId
     * @return HashMap with all sensors
     */
    public static HashMap<String, String> parse(Context context, int sensorXMLId) {
        // id and name are reset at every start tag, so a name is only kept when its text directly
        // follows a "model" start tag, before any other tag opens.
        String id = null;
        String name = null;

        HashMap<String, String> map = new HashMap<String, String>();

        // Loads the XML file
        XmlResourceParser xpp = context.getResources().getXml(sensorXMLId);

        try {
            int eventType = xpp.getEventType();

            // Goes through all the tags in the XML file
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                } else if (eventType == XmlPullParser.START_TAG) {
                    // Initializes the variables
                    id = null;
                    name = null;

                    // Gets the Sensor ID
                    if (xpp.getName().equals("model")) {
                        // The id comes from the "name" attribute, looked up with no namespace; it
                        // is null when the attribute is absent.
                        id = xpp.getAttributeValue(null, "name");
                    }
                } else if (eventType == XmlPullParser.END_TAG) {

                    // Add the sensor into the Hash MAP for faster lookup
                    if (xpp.getName().equals("model")) {
                        // A repeated model id replaces the earlier entry. The name is null when
                        // the element had no text.
                        map.put(id, name);
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text seen while no model id is set is ignored. Text is trimmed, so
                    // whitespace-only text gives "".
                    if (id != null) {
                        // Gets the text inside the tags
                        name = xpp.getText().trim();
                    }
                }
                eventType = xpp.next();
            }

            Log.v("Sensors", "End document");
        } catch (Exception e) {
            // A parse failure ends the loop, and the entries collected so far are still returned.
            e.printStackTrace();
        } finally {
            xpp.close();
        }

        return map;
    }
}
