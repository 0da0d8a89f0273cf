/*
 * Holds one exterior hotspot record that can be filled from JSON, stored as a row of
 * table_exterior_hotspot, rebuilt from a cursor, or copied through a Parcel.
 * parseAndSaveExteriorHotSpotsToDB reuses one instance to turn a JSON array into ContentValues,
 * then deletes every row sharing the given description and bulk-inserts the new rows. The screen
 * X/Y/Z fields are set only through setters and read only by collidesWith for hit tests. They are
 * never written to the database or the parcel. The nested DBContract supplies the table name,
 * content URI, create statement and column names used by both the write and read paths.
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

public class ExteriorHotSpot extends BaseModel implements Parcelable
{

    /**
     * Half-width of the square hit box in collidesWith: a touch within 30 units of the projected
     * point on both axes counts, giving a 60 by 60 area.
     */
    public static final float SCALE_FACTOR = 30;

    private String mName;

    /**
     * Projected screen position, 0 by default, left untouched by init and not persisted or
     * parceled, so instances from a cursor or parcel start at 0 until the setters run.
     */
    private float mScreenX;
    private float mScreenY;
    private float mScreenZ;

    /**
     * Raw "spots" string from the JSON, kept unparsed and stored in the hotspot_spots column.
     */
    private String mFrames;
    /**
     * Not taken from JSON: parseAndSaveExteriorHotSpotsToDB sets it from its argument, and it is
     * the value old rows are deleted by. The JSON "desc" goes to mHotspotDescription instead.
     */
    private String mDescription;
    private String mHotspotDescription;
    private String mTitle;
    private String mType;
    private String mUrl;

    /**
     * Nulls every string field so a reused instance carries nothing over from the previous array
     * element; the screen coordinates are not reset.
     */
    @Override
    protected void init()
    {
        super.init();
        this.mName = null;
        this.mFrames = null;
        this.mDescription = null;
        this.mHotspotDescription = null;
        this.mTitle = null;
        this.mType = null;
        this.mUrl = null;
    }


    /**
     * "name" and "spots" are required: if either is missing, getString throws, the exception is
     * printed, and the remaining fields are not read. Optional fields are overwritten only when
     * present, so they keep their earlier value, which is null right after init.
     */
    @Override
    public void updateWithJson(JSONObject hotspotJsonObject)
    {
        try
        {
            mName = hotspotJsonObject.getString("name");
            mFrames = hotspotJsonObject.getString("spots");

            if (hotspotJsonObject.has("desc"))
                mHotspotDescription = hotspotJsonObject.getString("desc");

            if (hotspotJsonObject.has("title"))
                mTitle = hotspotJsonObject.getString("title");

            if (hotspotJsonObject.has("type"))
                mType = hotspotJsonObject.getString("type");

            if (hotspotJsonObject.has("url"))
                mUrl = hotspotJsonObject.getString("url");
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

    private static ContentValues prepareContentValues(ExteriorHotSpot hotspot)
    {
        // Copies each stored field into its column, with null fields going in as SQL NULL, then
        // lets the inherited updateWithBaseValues add its entries to the same map.
        final ContentValues values = new ContentValues();

        values.put(DBContract.DBColumns.HOTSPOT_NAME, hotspot.mName);
        values.put(DBContract.DBColumns.HOTSPOT_SPOTS, hotspot.mFrames);
        values.put(DBContract.DBColumns.HOTSPOT_DESCRIPTION, hotspot.mDescription);
        values.put(DBContract.DBColumns.HOTSPOT_HOTSPOT_DESCRIPTION, hotspot.mHotspotDescription);
        values.put(DBContract.DBColumns.HOTSPOT_TITLE, hotspot.mTitle);
        values.put(DBContract.DBColumns.HOTSPOT_TYPE, hotspot.mType);
        values.put(DBContract.DBColumns.HOTSPOT_URL, hotspot.mUrl);

        updateWithBaseValues(hotspot, values);

        return values;
    }

    /**
     * All rows are built before the database is touched, so a JSONException from getJSONObject (an
     * element that is not an object) skips both the delete and the insert and leaves the old rows.
     * Example: three objects with description "X" give three rows; every "X" row is deleted and
     * the three are inserted.
     */
    public static void parseAndSaveExteriorHotSpotsToDB(Context context, JSONArray hotspots, String description)
    {
        try
        {

            final ArrayList<ContentValues> newHotspots = new ArrayList<ContentValues>();

            // One instance serves every element; this works because each pass copies its fields
            // into a new ContentValues before the next init clears them.
            ExteriorHotSpot tmpHotspot = new ExteriorHotSpot();

            for (int i = 0; i < hotspots.length(); i++)
            {
                // init must come before mDescription is set, or it would null the description
                // again.
                tmpHotspot.init();

                tmpHotspot.mDescription = description;

                tmpHotspot.updateWithJson(hotspots.getJSONObject(i));
                // Called before prepareContentValues so that its effect on the base state is
                // captured in the row.
                tmpHotspot.markSyncComplete();
                final ContentValues values = prepareContentValues(tmpHotspot);
                newHotspots.add(values);

            }

            /* refresh db */
            final Autoblog360DB db = Autoblog360DB.getDataBase(context);

            // Only rows with this exact description are removed; rows for other descriptions stay.
            db.delete(DBContract.TABLE_NAME, DBContract.DBColumns.HOTSPOT_DESCRIPTION + " = ? ", new String[]{description});

            db.bulkInsert(DBContract.TABLE_NAME, newHotspots);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the cursor's current row by column name, so the caller must have positioned the
     * cursor, and its projection must include all seven hotspot columns. _id, the base columns and
     * the screen coordinates are not read.
     */
    public static ExteriorHotSpot createFromCursor(Context context, Cursor cursor)
    {
        ExteriorHotSpot tmpHotSpot = new ExteriorHotSpot();

        tmpHotSpot.mName = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_NAME));
        tmpHotSpot.mFrames = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_SPOTS));
        tmpHotSpot.mDescription = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_DESCRIPTION));
        tmpHotSpot.mHotspotDescription = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_HOTSPOT_DESCRIPTION));
        tmpHotSpot.mTitle = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_TITLE));
        tmpHotSpot.mType = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_TYPE));
        tmpHotSpot.mUrl = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_URL));

        return tmpHotSpot;

    }

    /**
     * Uses moveToNext from the cursor's current position, so a fresh cursor yields every row and
     * one already advanced yields only the rest. An empty cursor gives an empty list, and the
     * cursor is not closed.
     */
    public static List<ExteriorHotSpot> createExteriorHotSpotsFromCursor(Context context, Cursor cursor)
    {
        List<ExteriorHotSpot> hotSpots = new ArrayList<ExteriorHotSpot>();

        while (cursor.moveToNext())
        {
            ExteriorHotSpot tmpHotSpot = createFromCursor(context, cursor);
            hotSpots.add(tmpHotSpot);
        }

        return hotSpots;
    }




    //-----------------------------------    parcelable    ---------------------------------------------------

    public static final Parcelable.Creator<ExteriorHotSpot> CREATOR = new Parcelable.Creator<ExteriorHotSpot>()
    {
        public ExteriorHotSpot createFromParcel(Parcel in)
        {
            return new ExteriorHotSpot(in);
        }

        public ExteriorHotSpot[] newArray(int size)
        {
            return new ExteriorHotSpot[size];
        }
    };

    public ExteriorHotSpot()
    {
        super();
    }

    /**
     * Fields are read back in the same order writeToParcel writes them.
     */
    public ExteriorHotSpot(Parcel in)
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
     * Seven strings in fixed order; readFromParcel must read the same order, so a field added here
     * must be added there at the same place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mName);
        dest.writeString(mFrames);
        dest.writeString(mDescription);
        dest.writeString(mHotspotDescription);
        dest.writeString(mTitle);
        dest.writeString(mType);
        dest.writeString(mUrl);

    }

    private void readFromParcel(Parcel in)
    {
        mName = in.readString();
        mFrames = in.readString();
        mDescription = in.readString();
        mHotspotDescription = in.readString();
        mTitle = in.readString();
        mType = in.readString();
        mUrl = in.readString();

    }

    //-----------------------------------  getters / setter ---------------------------------------------------

    public String getName()
    {
        return mName;
    }

    public void setName(String mName)
    {
        this.mName = mName;
    }


    public void setScreenX(float screenX)
    {
        mScreenX = screenX;
    }


    public void setScreenY(float screenY)
    {
        mScreenY = screenY;
    }

    public void setScreenZ(float screenZ)
    {
        mScreenZ = screenZ;
    }


    public String getFrames()
    {
        return mFrames;
    }

    public String getType()
    {
        return mType;
    }

    public String getHotspotDescription()
    {
        return mHotspotDescription;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getUrl()
    {
        return mUrl;
    }



    /**
     * Edges are inclusive: for a point at (100, 200) with depth 0.5, a touch at (130, 170) hits
     * and one at (131, 200) misses.
     */
    public boolean collidesWith(float x, float y)
    {
        // no collision when the projected depth is outside the visible range
        if (mScreenZ >= 1.0f)
            return false;

        if ((x >= mScreenX - SCALE_FACTOR) && (x <= mScreenX + SCALE_FACTOR) && (y >= mScreenY - SCALE_FACTOR) && (y <= mScreenY + SCALE_FACTOR))
            return true;
        return false;
    }


    //-----------------------------------    db contract    ---------------------------------------------------

    public static class DBContract
    {

        //-----------------------------------    table    ---------------------------------------------------

        public static final String TABLE_NAME = "table_exterior_hotspot";

        /**
         * Built from TABLE_NAME, so renaming the table changes this URI too.
         */
        public static final Uri CONTENT_URI_EXTERIOR_HOTSPOT = Uri.parse("content://com.garrobex.mobile.android.autoblog360/" + TABLE_NAME);

        /**
         * _id from BaseColumns is the integer primary key, the seven text columns match
         * prepareContentValues, and the five base_ columns are spelled out literally here.
         */
        public static final String TABLE_CREATE_EXTERIOR_HOTSPOT = "create table " + TABLE_NAME + " ( " +
                DBColumns._ID + " integer primary key, " +
                DBColumns.HOTSPOT_NAME + " text, " +
                DBColumns.HOTSPOT_SPOTS + " text, " +
                DBColumns.HOTSPOT_DESCRIPTION + " text, " +
                DBColumns.HOTSPOT_HOTSPOT_DESCRIPTION + " text, " +
                DBColumns.HOTSPOT_TITLE + " text, " +
                DBColumns.HOTSPOT_TYPE + " text, " +
                DBColumns.HOTSPOT_URL + " text, " +
                "base_created_at timestamp, base_updated_at timestamp, base_pending_sync_with_server integer, base_pending_sync_action integer, base_uuid text " +
                ");";

        //-----------------------------------    columns    ---------------------------------------------------

        public class DBColumns implements BaseColumns
        {
            public static final String HOTSPOT_NAME = "hotspot_name";
            public static final String HOTSPOT_SPOTS = "hotspot_spots";
            public static final String HOTSPOT_DESCRIPTION = "hotspot_description";
            public static final String HOTSPOT_HOTSPOT_DESCRIPTION = "hotspot_hotspot_description";
            public static final String HOTSPOT_TITLE = "hotspot_title";
            public static final String HOTSPOT_TYPE = "hotspot_type";
            public static final String HOTSPOT_URL = "hotspot_url";

            private DBColumns()
            {
            }
        }
    }


}
