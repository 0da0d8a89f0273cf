/*
 * Shows the rows of the local "table_showroom" table in a grid, loaded through a support
 * LoaderManager cursor loader. When a load returns no rows, a refresh panel appears. Its button,
 * only when the network is available, hides the panel and asks SyncHelper to fetch showrooms
 * again. Tapping a cell starts MakeSelectActivity with that row's id and display name, and a
 * RESULT_OK return from it logs another "showrooms hub" page view.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.content.DBCursorLoader;
import com.garrobex.mobile.android.autoblog360.sync.SyncHelper;
import com.garrobex.mobile.android.autoblog360.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class ShowroomSelectFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "ShowroomSelectFragment";

    /**
     * Request code checked in onActivityResult to recognise the return from MakeSelectActivity.
     */
    private static final int REQUEST_CODE_PAGEVIEW = 1;

    /**
     * Loader id given to initLoader; a loader already registered under this id is reused rather
     * than recreated.
     */
    private int mLoaderId = 2;

    private LoaderManager mLoaderManager;
    private GridView mGridView;
    private ShowroomSelectGridAdapter mShowroomSelectGridAdapter;

    private RelativeLayout mRefreshLayout;
    private ImageButton mRefreshButton;

    private Map<String, String> mMetricsMap = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The other views are found later through getActivity().findViewById, not through this
        // view. They must therefore be in the activity's hierarchy by the time onActivityCreated
        // runs.
        View view = inflater.inflate(R.layout.showroom_select, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMetricsMap.put("pageType", "autoblog360");
        mMetricsMap.put("pageSubType", "main");
        mMetricsMap.put("sdkVer", "3.2.3");
        mMetricsMap.put("channel", "us.autoblog360_app");
        mMetricsMap.put("appFriendlyName", "autoblog360");
        mMetricsMap.put("verticalMap", "us.auto");

        // this is the relative layout that contains the refresh ui
        mRefreshLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_refresh);
        mRefreshButton = (ImageButton) getActivity().findViewById(R.id.button_refresh);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no connection the tap does nothing and the refresh panel stays visible.
                if (UiUtils.isNetworkConnectionAvailable(getActivity())) {
                    mRefreshLayout.setVisibility(View.GONE);
                    // update data
                    SyncHelper.getShowrooms(getActivity());
                }
            }
        });

        mGridView = (GridView) getActivity().findViewById(R.id.gridView_showroom_select);

        // set adapter for grid view
        mShowroomSelectGridAdapter = new ShowroomSelectGridAdapter(getActivity(), null, false);
        mGridView.setAdapter(mShowroomSelectGridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cells exist only after a cursor has been swapped in, so a tap always finds a
                // cursor. moveToPosition returns false for a position outside it, and then nothing
                // starts.
                Cursor c = mShowroomSelectGridAdapter.getCursor();
                if (c.moveToPosition(position)) {
                    // start new activity with data
                    Intent intent = new Intent(getActivity(), MakeSelectActivity.class);
                    // Columns are looked up by name; getColumnIndex returns -1 when a column is
                    // absent from the query.
                    intent.putExtra("showroomId",
                            c.getString(c.getColumnIndex("showroom_id")));
                    intent.putExtra(
                            "showroomDisplay",
                            c.getString(c.getColumnIndex("showroom_showroom")));

                    startActivityForResult(intent, REQUEST_CODE_PAGEVIEW);
                }
            }
        });

        // init the loader for the showrooms select list
        mLoaderManager = getActivity().getSupportLoaderManager();
        // Callbacks go to this fragment: onCreateLoader builds the query, and onLoadFinished feeds
        // the adapter.
        mLoaderManager.initLoader(mLoaderId, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; returning with back gives RESULT_CANCELED and logs nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_PAGEVIEW:
                Autoblog360Application.pageview("showrooms hub", mMetricsMap);
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;

        // The null projection, selection and arguments read every column of every row, with no
        // ordering.
        return new DBCursorLoader(getActivity(), "table_showroom", null, selection,
                selectionArgs, null, null, null, null);
    }



    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // check if there is data
        if (cursor.getCount() > 0) {
            // hide the refresh ui
            mRefreshLayout.setVisibility(View.GONE);
            // swapCursor leaves the previous cursor open, because the loader owns and closes it.
            mShowroomSelectGridAdapter.swapCursor(cursor);
        } else {
            // show the refresh ui
            mRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor reference so the grid stops reading a cursor the loader is
        // about to close.
        mShowroomSelectGridAdapter.swapCursor(null);
    }

}
