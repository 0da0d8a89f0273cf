/*
 * Stores, for each named exterior hotspot, one origin point per frame it appears in, as rows of
 * table_exterior_hotspot_origin. parseAndSaveExteriorHotSpotOriginsToDB reads an array of hotspot
 * objects, each with a "name" and an "origin" object keyed by frame numbers. For every key from
 * "0" to "35" that is present, it builds a row holding the name, the key and the rounded x and y.
 * It then deletes all rows with the same description and bulk-inserts the new ones. The cursor
 * readers and Parcelable methods rebuild instances from those five fields, and DBContract declares
 * the table.
 */
package com.garrobex.mobile.android.autoblog360.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.garrobex.mobile.android.autoblog360.content.Autoblog360DB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExteriorHotSpotOrigin extends BaseModel implements Parcelable
{
    private String mDescription;
    private String mName;

    /**
     * Frame index 0 to 35 once parsed; init sets -1.
     */
    private int mKey;

    /**
     * Rounded coordinates for that frame; init sets -1.
     */
    private int mX;
    private int mY;

    @Override
    protected void init()
    {
        super.init();
        this.mDescription = null;
        this.mName = null;
        this.mKey = -1;
        this.mX = -1;
        this.mY = -1;
    }

    /**
     * "x" and "y" arrive as strings and are rounded to the nearest int, so "12.5" gives 13. Text
     * that is no number throws NumberFormatException, which neither this method nor
     * parseAndSaveExteriorHotSpotOriginsToDB catches. A missing "x" is caught as a JSONException,
     * and "y" is then not read.
     */
    @Override
    public void updateWithJson(JSONObject hotspotOriginKeyJsonObject)
    {
        try
        {
            mX = Math.round(Float.parseFloat(hotspotOriginKeyJsonObject.getString("x")));
            mY = Math.round(Float.parseFloat(hotspotOriginKeyJsonObject.getString("y")));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void saveSelfToDB(Context context)
    {
    }

    //-----------------------------------    db    ---------------------------------------------------

    private static ContentValues prepareContentValues(ExteriorHotSpotOrigin hotspotOrigin)
    {
        // The int fields go into columns declared real; createFromCursor reads them back with
        // getInt.
        final ContentValues values = new ContentValues();

        values.put(DBContract.DBColumns.HOTSPOT_ORIGIN_DESCRIPTION, hotspotOrigin.mDescription);
        values.put(DBContract.DBColumns.HOTSPOT_ORIGIN_NAME, hotspotOrigin.mName);
        values.put(DBContract.DBColumns.HOTSPOT_ORIGIN_KEY, hotspotOrigin.mKey);

        values.put(DBContract.DBColumns.HOTSPOT_ORIGIN_X, hotspotOrigin.mX);
        values.put(DBContract.DBColumns.HOTSPOT_ORIGIN_Y, hotspotOrigin.mY);

        updateWithBaseValues(hotspotOrigin, values);

        return values;
    }

    /**
     * A hotspot missing "name" or "origin", or an element that is not an object, throws
     * JSONException. That exception is caught only by the outer catch, which aborts the whole
     * parse before the delete and leaves the table unchanged. Example: a hotspot "door" with
     * origin keys "0" and "12" yields two rows, with keys 0 and 12.
     */
    public static void parseAndSaveExteriorHotSpotOriginsToDB(Context context, JSONArray exteriorHotspots, String description)
    {
        try
        {

            final ArrayList<ContentValues> newExteriorHotSpotOrigins = new ArrayList<ContentValues>();

            ExteriorHotSpotOrigin tmpExteriorHotSpotOrigin = new ExteriorHotSpotOrigin();


            for (int i = 0; i < exteriorHotspots.length(); i++)
            {
                JSONObject exteriorHotspot = exteriorHotspots.getJSONObject(i);

                // init runs once per hotspot, before description and name are set, since it would
                // null them.
                tmpExteriorHotSpotOrigin.init();
                tmpExteriorHotSpotOrigin.mDescription = description;
                tmpExteriorHotSpotOrigin.mName = exteriorHotspot.getString("name");

                JSONObject exteriorHotspotOrigin = exteriorHotspot.getJSONObject("origin");

                // origins are keyed by frame index "0".."35"
                for (Integer j = 0; j < 36; j++)
                {
                    // Only the exact strings "0" to "35" match, so keys such as "05", "36" or
                    // non-numeric ones are ignored.
                    if (exteriorHotspotOrigin.has(j.toString()))
                    {
                        // A key whose value is not an object throws here and aborts the whole
                        // method.
                        JSONObject hotspotOriginKey = exteriorHotspotOrigin.getJSONObject(j.toString());

                        // Set before updateWithJson so the row records its frame index.
                        tmpExteriorHotSpotOrigin.mKey = j;

                        // x and y are not reset between keys of one hotspot, so a key whose "x" is
                        // missing keeps the previous key's coordinates, or -1 for the hotspot's
                        // first key.
                        tmpExteriorHotSpotOrigin.updateWithJson(hotspotOriginKey);
                        tmpExteriorHotSpotOrigin.markSyncComplete();
                        final ContentValues values = prepareContentValues(tmpExteriorHotSpotOrigin);
                        newExteriorHotSpotOrigins.add(values);
                    }
                }
            }

            /* refresh db */

            final Autoblog360DB db = Autoblog360DB.getDataBase(context);

            // Deletion is by description only, so every origin for that description is replaced,
            // whatever its hotspot name.
            db.delete(DBContract.TABLE_NAME, DBContract.DBColumns.HOTSPOT_ORIGIN_DESCRIPTION + " = ? ", new String[]{description});

            db.bulkInsert(DBContract.TABLE_NAME, newExteriorHotSpotOrigins);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the cursor's current row by column name; the caller positions the cursor, and the
     * projection must contain these five columns. _id and the base columns are not read.
     */
    public static ExteriorHotSpotOrigin createFromCursor(Context context, Cursor cursor)
    {

        ExteriorHotSpotOrigin tmpHotSpotOrigin = new ExteriorHotSpotOrigin();

        tmpHotSpotOrigin.mDescription = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_ORIGIN_DESCRIPTION));
        tmpHotSpotOrigin.mName = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_ORIGIN_NAME));
        tmpHotSpotOrigin.mKey = cursor.getInt(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_ORIGIN_KEY));
        tmpHotSpotOrigin.mX = cursor.getInt(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_ORIGIN_X));
        tmpHotSpotOrigin.mY = cursor.getInt(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_ORIGIN_Y));

        return tmpHotSpotOrigin;
    }

    /**
     * Iterates with moveToNext from the current position, so pass an unmoved cursor to get every
     * row. The cursor is left open.
     */
    public static List<ExteriorHotSpotOrigin> createExteriorHotSpotOriginsFromCursor(Context context, Cursor cursor)
    {
        List<ExteriorHotSpotOrigin> hotSpotOrigins = new ArrayList<ExteriorHotSpotOrigin>();

        while (cursor.moveToNext())
        {
            ExteriorHotSpotOrigin tmpHotSpotOrigin = createFromCursor(context, cursor);
            hotSpotOrigins.add(tmpHotSpotOrigin);
        }

        return hotSpotOrigins;
    }


    //-----------------------------------    parcelable    ---------------------------------------------------

    public static final Parcelable.Creator<ExteriorHotSpotOrigin> CREATOR = new Parcelable.Creator<ExteriorHotSpotOrigin>()
    {
        public ExteriorHotSpotOrigin createFromParcel(Parcel in)
        {
            return new ExteriorHotSpotOrigin(in);
        }

        public ExteriorHotSpotOrigin[] newArray(int size)
        {
            return new ExteriorHotSpotOrigin[size];
        }
    };

    public ExteriorHotSpotOrigin()
    {
        super();
    }

    public ExteriorHotSpotOrigin(Parcel in)
    {
        super();
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Two strings then three ints; readFromParcel reads them in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mDescription);
        dest.writeString(mName);
        dest.writeInt(mKey);
        dest.writeInt(mX);
        dest.writeInt(mY);

    }

    private void readFromParcel(Parcel in)
    {
        mDescription = in.readString();
        mName = in.readString();
        mKey = in.readInt();
        mX = in.readInt();
        mY = in.readInt();
    }

    //-----------------------------------  getters / setter ---------------------------------------------------

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String mDescription)
    {
        this.mDescription = mDescription;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String mName)
    {
        this.mName = mName;
    }

    public int getKey()
    {
        return mKey;
    }

    public void setKey(int mKey)
    {
        this.mKey = mKey;
    }

    public int getX()
    {
        return mX;
    }

    public void setX(int mX)
    {
        this.mX = mX;
    }

    public int getY()
    {
        return mY;
    }

    public void setY(int mY)
    {
        this.mY = mY;
    }

    //-----------------------------------    db contract    ---------------------------------------------------


    public static class DBContract
    {

        //-----------------------------------    table    ---------------------------------------------------

        public static final String TABLE_NAME = "table_exterior_hotspot_origin";

        public static final Uri CONTENT_URI_EXTERIOR_HOTSPOT_ORIGIN = Uri.parse("content://com.garrobex.mobile.android.autoblog360/" + TABLE_NAME);

        /**
         * Key, x and y are declared real although only ints are written; the base_ columns are
         * spelled out literally as in the hotspot table.
         */
        public static final String TABLE_CREATE_EXTERIOR_HOTSPOT_ORIGIN = "create table " + TABLE_NAME + " ( " +
                DBColumns._ID + " integer primary key, " +
                DBColumns.HOTSPOT_ORIGIN_DESCRIPTION + " text, " +
                DBColumns.HOTSPOT_ORIGIN_NAME + " text, " +
                DBColumns.HOTSPOT_ORIGIN_KEY + " real, " +

                DBColumns.HOTSPOT_ORIGIN_X + " real, " +
                DBColumns.HOTSPOT_ORIGIN_Y + " real, " +

                "base_created_at timestamp, base_updated_at timestamp, base_pending_sync_with_server integer, base_pending_sync_action integer, base_uuid text " +
                ");";

        //-----------------------------------    columns    ---------------------------------------------------

        public class DBColumns implements BaseColumns
        {
            public static final String HOTSPOT_ORIGIN_DESCRIPTION = "hotspot_origin_description";
            public static final String HOTSPOT_ORIGIN_NAME = "hotspot_origin_name";
            public static final String HOTSPOT_ORIGIN_KEY = "hotspot_origin_key";

            public static final String HOTSPOT_ORIGIN_X = "hotspot_origin_x";
            public static final String HOTSPOT_ORIGIN_Y = "hotspot_origin_y";

            private DBColumns()
            {
            }
        }
    }


}
