/*
 * Models an exterior 360 set as a name, a frames string taken from the JSON "spots" field, and a
 * description, on top of the base sync fields. parseAndSaveExterior360ToDB turns a JSON array into
 * rows and replaces every stored row that has the same description. The cursor methods turn rows
 * back into objects, and a parcel carries only the three own fields.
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

public class Exterior360 extends BaseModel implements Parcelable {
    
    private String mName;
    private String mFrames;
    private String mDescription;

    // ======================================================================================
    // Parcelable
    // ======================================================================================
    public static final Parcelable.Creator<Exterior360> CREATOR
        = new Parcelable.Creator<Exterior360>() {
        // The Parcel constructor first runs the base constructor, so the result gets a new UUID
        // and the NEW state before the strings are read.
        public Exterior360 createFromParcel(Parcel in) {
            return new Exterior360(in);
        }

        public Exterior360[] newArray(int size) {
            return new Exterior360[size];
        }
    };

    public Exterior360() {

    }

    public Exterior360(Parcel in) {
        readFromParcel(in);
    }

    // ======================================================================================
    // Parcelable End
    // ======================================================================================

    @Override
    protected void init() {
        // super.init runs first so the base fields are reset as well. Clearing the own fields
        // means nothing carries over when an instance is reused.
        super.init();
        mName = null;
        mFrames = null;
        mDescription = null;
    }

    /**
     * Reads only name and spots and leaves the description alone. On a missing key the exception
     * is printed, and fields set before it stay: with name present and spots missing, only mName
     * changes.
     */
    @Override
    public void updateWithJson(JSONObject exterior360JsonObject) {
        try {
            mName = exterior360JsonObject.getString("name");
            mFrames = exterior360JsonObject.getString("spots");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveSelfToDB(Context context) {

    }

    /**
     * Returns a new ContentValues on each call, so the values keep their strings after the source
     * instance is reset.
     */
    private static ContentValues prepareContentValues(Exterior360 exterior360) {
        ContentValues values = new ContentValues();
        values.put(DBContract.DBColumns.EXTERIOR_360_NAME, exterior360.mName);
        values.put(DBContract.DBColumns.EXTERIOR_360_SPOTS, exterior360.mFrames);
        values.put(DBContract.DBColumns.EXTERIOR_360_DESCRIPTION, exterior360.mDescription);
        updateWithBaseValues(exterior360, values);
        return values;
    }

    public static void parseAndSaveExterior360ToDB(Context context, JSONArray exterior360Images
            , String description) {
        try {
            ArrayList<ContentValues> newExterior360Images = new ArrayList<>();
            // One instance serves every element; init at the top of each pass resets it.
            Exterior360 tmpExterior360Image = new Exterior360();
            
            for (int i = 0; i < exterior360Images.length(); i++) {
                tmpExterior360Image.init();
                // Set after init, which clears it, and before updateWithJson, which does not touch
                // it.
                tmpExterior360Image.mDescription = description;
                tmpExterior360Image.updateWithJson(exterior360Images.getJSONObject(i));
                // Rows are saved as already synced: COMPLETED, with the pending flag false.
                tmpExterior360Image.markSyncComplete();
                
                ContentValues values = prepareContentValues(tmpExterior360Image);
                newExterior360Images.add(values);
            }

            // The database changes only after every element has parsed, so a JSONException in the
            // loop leaves stored rows untouched. An empty array still deletes the old rows.
            Autoblog360DB db = Autoblog360DB.getDataBase(context);
            String selection = DBContract.DBColumns.EXTERIOR_360_DESCRIPTION + " = ? ";
            String[] whereArgs = {description};
            db.delete(DBContract.TABLE_NAME, selection, whereArgs);
            db.bulkInsert(DBContract.TABLE_NAME, newExterior360Images);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the three own columns, so the base fields keep the constructor's fresh values,
     * such as a new UUID.
     */
    public static Exterior360 createFromCursor(Context context, Cursor cursor) {
        Exterior360 tmpExterior360Image = new Exterior360();
        tmpExterior360Image.mName = cursor.getString(cursor
                .getColumnIndex(DBContract.DBColumns.EXTERIOR_360_NAME));
        tmpExterior360Image.mFrames = cursor.getString(cursor
                .getColumnIndex(DBContract.DBColumns.EXTERIOR_360_SPOTS));
        tmpExterior360Image.mDescription = cursor.getString(cursor
                .getColumnIndex(DBContract.DBColumns.EXTERIOR_360_DESCRIPTION));
        return tmpExterior360Image;
    }

    /**
     * Reads from the cursor's current position to the end and neither rewinds nor closes it.
     */
    public static List<Exterior360> createExterior360ImagesFromCursor(Context context, Cursor cursor) {
        List<Exterior360> exterior360Images = new ArrayList<>();
        while (cursor.moveToNext()) {
            Exterior360 tempExterior360Image = createFromCursor(context, cursor);
            exterior360Images.add(tempExterior360Image);
        }
        return exterior360Images;
    }

    // ======================================================================================
    // Parcelable
    // ======================================================================================
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the strings in the order readFromParcel reads them. Base fields are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mFrames);
        dest.writeString(mDescription);
    }

    private void readFromParcel(Parcel in) {
        mName = in.readString();
        mFrames = in.readString();
        mDescription = in.readString();
    }

    // ======================================================================================
    // Parcelable End
    // ======================================================================================

    public String getFrames() {
        return mFrames;
    }

    public static class DBContract {

        /**
         * BaseColumns supplies the _ID column used as the primary key below.
         */
        public class DBColumns implements BaseColumns {

            public static final String EXTERIOR_360_NAME = "exterior_360_name";
            public static final String EXTERIOR_360_SPOTS = "exterior_360_spots";
            public static final String EXTERIOR_360_DESCRIPTION = "exterior_360_description";

            private DBColumns() {
            }
        }

        public static final String TABLE_NAME = "table_exterior_360";

        public static final Uri CONTENT_URI_EXTERIOR_360 = Uri
                .parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /**
         * The base columns repeat those in BaseDBContract so that updateWithBaseValues has
         * matching columns. A change to one list must also be made in the other.
         */
        public static final String TABLE_CREATE_EXTERIOR_360 = "create table " + TABLE_NAME + " ( "
                + DBColumns._ID + " integer primary key, "
                + DBColumns.EXTERIOR_360_NAME + " text, "
                + DBColumns.EXTERIOR_360_SPOTS + " text, "
                + DBColumns.EXTERIOR_360_DESCRIPTION + " text, "
                + BaseDBContract.BaseDBColumns.BASE_CREATED_AT + " timestamp, "
                + BaseDBContract.BaseDBColumns.BASE_UPDATED_AT + " timestamp, "
                + BaseDBContract.BaseDBColumns.BASE_PENDING_SYNC_WITH_SERVER + " integer, "
                + BaseDBContract.BaseDBColumns.BASE_PENDING_SYNC_ACTION + " integer, "
                + BaseDBContract.BaseDBColumns.BASE_UUID + " text "
                + ");";
    }

}
