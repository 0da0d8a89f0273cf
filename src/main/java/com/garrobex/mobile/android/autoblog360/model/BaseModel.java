/*
 * Holds the bookkeeping shared by synced models: a random UUID, creation and update times, and a
 * pending-sync flag with the action to perform. A new instance starts as NEW and pending, and the
 * mark methods move it between states. Subclasses parse JSON and save themselves, while the static
 * helpers copy these base fields into ContentValues and read them back from a Cursor, using the
 * column names in BaseDBContract.
 */
package com.garrobex.mobile.android.autoblog360.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public abstract class BaseModel {

    private static final String TAG = BaseModel.class.getSimpleName();

    public static final String AUTHORITY = "com.garrobex.mobile.android.autoblog360";
    protected Date mCreatedAt;
    protected Date mUpdatedAt;
    protected boolean mPendingSyncWithServer;

    protected int mPendingSyncAction;

    // unique id

    protected String mUuid;

    public BaseModel() {
        // init runs from this constructor, so a subclass override runs before that subclass's own
        // field initializers and constructor body.
        init();
    }

    /**
     * Calling this again resets an instance for a fresh record: each call draws a new UUID and
     * sets both timestamps to now.
     */
    protected void init() {
        // reset the uuid
        UUID uuid = UUID.randomUUID();
        mUuid = uuid.toString();

        mCreatedAt = new Date();
        mUpdatedAt = new Date();
        mPendingSyncWithServer = true;
        mPendingSyncAction = PendingSyncAction.NEW;
    }

    public int getPendingSyncAction() {
        return mPendingSyncAction;
    }

    public String getUuid() {
        return mUuid;
    }

    /**
     * The mark methods change only the flag and action, never mUpdatedAt. After this call the
     * model is COMPLETED and not pending.
     */
    public void markSyncComplete() {
        mPendingSyncWithServer = false;
        mPendingSyncAction = PendingSyncAction.COMPLETED;
    }

    public void markToBeUpdated() {
        mPendingSyncWithServer = true;
        mPendingSyncAction = PendingSyncAction.UPDATE;
    }

    public void markToBeDeleted() {
        mPendingSyncWithServer = true;
        mPendingSyncAction = PendingSyncAction.DELETE;
    }

    public abstract void updateWithJson(JSONObject json);

    public abstract void saveSelfToDB(Context context);

    protected static void updateWithBaseValues(BaseModel baseModel, ContentValues values) {
        // Dates are stored as epoch milliseconds, which createFromCursor turns back into Date
        // objects.
        values.put(BaseDBContract.BaseDBColumns.BASE_CREATED_AT, baseModel.mCreatedAt.getTime());
        values.put(BaseDBContract.BaseDBColumns.BASE_UPDATED_AT, baseModel.mUpdatedAt.getTime());
        values.put(BaseDBContract.BaseDBColumns.BASE_PENDING_SYNC_ACTION, baseModel.mPendingSyncAction);
        values.put(BaseDBContract.BaseDBColumns.BASE_PENDING_SYNC_WITH_SERVER, baseModel.mPendingSyncWithServer);
        values.put(BaseDBContract.BaseDBColumns.BASE_UUID, baseModel.mUuid);
    }

    protected static void createFromCursor(BaseModel baseModel, Cursor cursor) {
        baseModel.mUuid = cursor.getString(cursor.getColumnIndex(BaseDBContract.BaseDBColumns.BASE_UUID));
        baseModel.mCreatedAt = new Date(cursor.getLong(cursor
                .getColumnIndex(BaseDBContract.BaseDBColumns.BASE_CREATED_AT)));
        baseModel.mUpdatedAt = new Date(cursor.getLong(cursor
                .getColumnIndex(BaseDBContract.BaseDBColumns.BASE_UPDATED_AT)));
        // The flag is true only when the stored value is exactly 1.
        baseModel.mPendingSyncWithServer = 1 == cursor.getInt(cursor
                .getColumnIndex(BaseDBContract.BaseDBColumns.BASE_PENDING_SYNC_WITH_SERVER));
        baseModel.mPendingSyncAction = cursor.getInt(cursor.getColumnIndex(
                BaseDBContract.BaseDBColumns.BASE_PENDING_SYNC_ACTION));
    }

    public static class PendingSyncAction {

        /**
         * These numbers are written to the database, so renumbering one changes the meaning of
         * rows already stored.
         */
        public static final int UPDATE = 0;
        public static final int NEW = 1;
        public static final int DELETE = 2;
        public static final int COMPLETED = 3;
    }

    public static class BaseDBContract {

        /**
         * Ends with the uuid column and no trailing comma, so it must come last in a create
         * statement or be followed by a comma.
         */
        public static final String TABLE_CREATE_BASE_PART =
                BaseDBColumns.BASE_CREATED_AT + " timestamp, " +
                BaseDBColumns.BASE_UPDATED_AT + " timestamp, " +
                BaseDBColumns.BASE_PENDING_SYNC_WITH_SERVER + " integer, " +
                BaseDBColumns.BASE_PENDING_SYNC_ACTION + " integer, " +
                BaseDBColumns.BASE_UUID + " text ";

        public static class BaseDBColumns {

            public static final String BASE_CREATED_AT = "base_created_at";
            public static final String BASE_UPDATED_AT = "base_updated_at";
            public static final String BASE_PENDING_SYNC_WITH_SERVER = "base_pending_sync_with_server";
            public static final String BASE_PENDING_SYNC_ACTION = "base_pending_sync_action";
            public static final String BASE_UUID = "base_uuid";
        }
    }
}
