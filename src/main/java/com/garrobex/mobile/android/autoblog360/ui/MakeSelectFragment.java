/*
 * Lists the locally stored makes as an icon grid and routes a tapped make to the model list.
 * onActivityCreated looks up its views through the host activity, wires the refresh and
 * sensor-select buttons, decides between single and dual pane, and starts a loader over table_make
 * whose results arrive in onLoadFinished. An empty result shows the refresh panel, whose button
 * re-runs the make sync; a non-empty one fills the grid adapter and shows the footer only when
 * some make is featured. A tap either updates the ModelSelectFragment already on screen or starts
 * ModelSelectActivity with the make and showroom id.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.content.DBCursorLoader;
import com.garrobex.mobile.android.autoblog360.sync.SyncHelper;
import com.garrobex.mobile.android.autoblog360.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to show the makes to the user. It fetches the data from local db and displays the icons in grid view.
 */
public class MakeSelectFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

    // Member Variables
    private static final String TAG = "MakeSelectFragment";

    /**
     * Starts with no cursor; onLoadFinished supplies one and onLoaderReset removes it.
     */
    private MakeSelectGridAdapter mMakeSelectGridAdapter;

    /**
     * initLoader reuses an existing loader with this id on the activity's loader manager instead
     * of creating a new one.
     */
    private int mLoaderId = 1;

    private LoaderManager mLoaderManager;

    private GridView mGridView;

    private ImageView mMakeSelectFooter;

    private String mSelectedShowroomId;

    private RelativeLayout mRefreshLayout;

    private ImageButton mRefreshButton;

    /**
     * True when the host layout has a visible models fragment; it is set in onActivityCreated
     * before any grid tap can read it.
     */
    private boolean mIsDualPane;

    /**
     * Created in onCreateView and filled in onActivityCreated, which the framework calls
     * afterwards, so the map exists before any put.
     */
    private Map<String, String> mMetricsMap;

    /**
     * Inflates the make select layout.
     */

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        mMetricsMap = new HashMap<String, String>();
        View view = inflater.inflate(R.layout.make_select, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The showroom id is read from the host activity's intent, not from the fragment's
        // arguments.
        mSelectedShowroomId = getActivity().getIntent().getStringExtra("showroomId");
        // Populate Metrics Map Static Land
        mMetricsMap.put("pageType", "autoblog360");
        mMetricsMap.put("pageSubType", mSelectedShowroomId);
        mMetricsMap.put("sdkVer", "3.2.3");
        mMetricsMap.put("channel", "us.autoblog360_app");
        mMetricsMap.put("appFriendlyName", "autoblog360");
        mMetricsMap.put("verticalMap", "us.auto");

        // All views are found on the activity, so the host layout must contain these ids or the
        // later calls on them fail.
        mMakeSelectFooter = (ImageView) getActivity().findViewById(R.id.imageView_make_select_footer);

        mRefreshLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_refresh);

        mRefreshButton = (ImageButton) getActivity().findViewById(R.id.button_refresh);

        mRefreshButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                // Calling for sync only if network is available
                if (UiUtils.isNetworkConnectionAvailable(getActivity()))
                {
                    // The panel is hidden before the sync; onLoadFinished shows it again whenever
                    // a load returns no rows. Without a network connection the tap does nothing.
                    mRefreshLayout.setVisibility(View.GONE);

                    SyncHelper.getMakes(getActivity(), mSelectedShowroomId);

                }
            }
        });

        mGridView = (GridView) getActivity().findViewById(R.id.gridView_make_select);

        // Created with a null cursor and no auto-requery; rows arrive only through swapCursor in
        // onLoadFinished.
        mMakeSelectGridAdapter = new MakeSelectGridAdapter(getActivity(), null, false);

        mGridView.setAdapter(mMakeSelectGridAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {

                // The grid position equals the cursor row, so moving the adapter's cursor to it
                // yields the tapped make.
                Cursor cursor = mMakeSelectGridAdapter.getCursor();

                // Set current position in cursor
                if (cursor.moveToPosition(position))
                {

                    // Log the page view
                    mMetricsMap.put("traffic1", cursor.getString(cursor.getColumnIndex("make_make")));
                    // traffic1 holds the tapped make's name and stays in the shared map until the
                    // next tap overwrites it.
                    Autoblog360Application.pageview("model select", mMetricsMap);

                    if (mIsDualPane)
                    {

                        // Update the models pane with the selected make
                        ModelSelectFragment modelSelectFragment = (ModelSelectFragment) getFragmentManager().findFragmentById(R.id.fragment_models);
                        // Dual pane: the models fragment already on screen is refreshed in place
                        // instead of opening a new activity.
                        modelSelectFragment.updateFragment(cursor.getString(cursor.getColumnIndex("make_make")), mSelectedShowroomId);
                    }
                    else
                    {
                        // Single pane: ModelSelectActivity receives the make and the showroom id
                        // as extras.
                        Intent intent = new Intent(getActivity(), ModelSelectActivity.class);
                        intent.putExtra("make", cursor.getString(cursor.getColumnIndex("make_make")));
                        intent.putExtra("showroomId", mSelectedShowroomId);
                        startActivity(intent);
                    }
                }
            }
        });

        // Checks to make sure fragment is in view
        View modelsView = getActivity().findViewById(R.id.fragment_models);
        // Dual pane needs the models fragment view to exist and be VISIBLE; an absent, invisible
        // or gone view gives single pane.
        mIsDualPane = modelsView != null && modelsView.getVisibility() == View.VISIBLE;

        if (!mIsDualPane)
        {
            View menuSeparator = getActivity().findViewById(R.id.imageView_menu_separator);
            menuSeparator.setVisibility(View.GONE);
        }

        // Start loader to load the makes list
        mLoaderManager = getActivity().getSupportLoaderManager();
        // If a loader with this id already has data, initLoader delivers it to onLoadFinished
        // without querying again.
        mLoaderManager.initLoader(mLoaderId, null, this);

        Button chipSetSelect = (Button) getActivity().findViewById(R.id.button_sensor_select);
        // The sensor-select button appears only when the show_sensor_select boolean resource is
        // true; otherwise it is removed from the layout.
        if (getResources().getBoolean(R.bool.show_sensor_select))
        {
            chipSetSelect.setVisibility(View.VISIBLE);
            chipSetSelect.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(getActivity(), SensorPreferencesActivity.class);
                    startActivity(intent);

                }
            });
        }
        else
        {
            chipSetSelect.setVisibility(View.GONE);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
    {
        String where = null;
        String[] whereParams = null;
        return new DBCursorLoader(getActivity(), "table_make", null, where, whereParams, null, null, null, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loaderReturned, final Cursor cursor)
    {
        // Becomes true as soon as any row is featured; one match is enough.
        boolean dataPresent = false;
        // With zero rows only the refresh panel is shown, and the grid keeps its previous cursor
        // because swapCursor is skipped.
        if (cursor.getCount() > 0)
        {
            mRefreshLayout.setVisibility(View.GONE);
            mMakeSelectGridAdapter.swapCursor(cursor);
            for (int i = 0; i < cursor.getCount(); i++)
            {
                cursor.moveToPosition(i);
                // Example: rows marked "no", "YES", "no" match on the second row ignoring case, so
                // the footer is shown; all "no" hides it. The scan leaves the cursor on the last
                // row, and the adapter repositions it when binding cells.
                String isFeatured = cursor.getString(cursor.getColumnIndex("make_featured"));

                if (isFeatured.equalsIgnoreCase("yes"))
                {
                    dataPresent = true;
                }

            }
            if (dataPresent)
            {
                mMakeSelectFooter.setVisibility(View.VISIBLE);
            }
            else
            {
                mMakeSelectFooter.setVisibility(View.GONE);
            }
        }
        else
        {
            mRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader)
    {
        // Drops the cursor when the loader resets so the grid stops reading data the loader is
        // about to release.
        mMakeSelectGridAdapter.swapCursor(null);
    }
}
