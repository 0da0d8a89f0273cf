/*
 * Runs one table query with SQLiteDatabase-style arguments on a background thread and manages the
 * resulting cursor across the loader lifecycle. loadInBackground queries and registers the
 * observer. deliverResult swaps in the new cursor and closes the old one. onStartLoading
 * re-delivers the cached cursor and reloads when a change was marked, and onReset closes
 * everything. Only the selection can change after construction.
 */
package com.garrobex.mobile.android.autoblog360.content;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a cursor from Autoblog360DB in the background. Like a CursorLoader, it watches the cursor
 * it delivers, so a write through Autoblog360DB to the same table reloads it.
 */
public class DBCursorLoader extends AsyncTaskLoader<Cursor> {

    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    private String mTable;
    private String[] mColumns;
    private String mSelection;
    private String[] mSelectionArgs;
    private String mGroupBy;
    private String mHaving;
    private String mOrderBy;
    private String mLimit;

    private Cursor mCursor;

    public DBCursorLoader(Context context, String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        super(context);
        mTable = table;
        mColumns = columns;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mGroupBy = groupBy;
        mHaving = having;
        mOrderBy = orderBy;
        mLimit = limit;
    }

    /**
     * Takes effect only on the next load; call forceLoad or onContentChanged afterwards to rerun
     * the query with the new selection.
     */
    public void setSelectionAndArgs(String selection, String[] selectionArgs) {
        mSelection = selection;
        mSelectionArgs = selectionArgs;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = Autoblog360DB.getDataBase(getContext()).query(mTable, mColumns, mSelection,
                mSelectionArgs, mGroupBy, mHaving, mOrderBy, mLimit);
        if (cursor != null) {
            // fill the window now, off the main thread
            cursor.getCount();
            // The observer calls onContentChanged, which reloads at once while started, or marks
            // the change for the takeContentChanged check in onStartLoading.
            cursor.registerContentObserver(mObserver);
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A result arriving after reset has no owner, so it is closed here rather than kept.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one is delivered, so the client never holds
        // a closed cursor in between; re-delivering the same cursor skips the close.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
