/*
 * Lets the user pick a year and model for a make at a showroom, reading the make and showroom id
 * from the host activity's intent and asking SyncHelper to fetch that make's models. Two cursor
 * loaders on the activity's LoaderManager query table_model. The year loader runs first and fills
 * the year spinner. When it finishes, it takes the newest year and starts or re-queries the models
 * loader, whose cursor feeds the list. Choosing a spinner year re-queries the models loader, and
 * tapping a model opens LoadingActivity. updateFragment retargets an existing fragment at a new
 * make and showroom by re-querying the year loader.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.content.DBCursorLoader;
import com.garrobex.mobile.android.autoblog360.sync.SyncHelper;
import com.garrobex.mobile.android.autoblog360.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class ModelSelectFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {
    private static final String TAG = "ModelSelectFragment";
    private ListView mListView;
    private String mMake;
    private String mYear;
    private LoaderManager mLoaderManager;
    private Cursor mCursor;
    private ModelSelectListAdapter mModelSelectListAdapter;
    private ArrayAdapter<String> mYearArrayAdapter;
    private String mSelectedShowroomId;
    private Spinner mSpinner;
    private Map<String, String> mMetricsMap = new HashMap<String, String>();

    /**
     * The callbacks branch on these ids alone to tell the models query from the year query, so the
     * two values must differ.
     */
    private int mModelsLoaderId = 3;
    private int mYearLoaderId = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.model_select, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Either extra may be null; then no sync, no layout switch and no loader start happen
        // here, and updateFragment is the only other way to supply them.
        mMake = getActivity().getIntent().getStringExtra("make");
        mSelectedShowroomId = getActivity().getIntent().getStringExtra("showroomId");

        if (mMake != null && mSelectedShowroomId != null) {
            // The loaders below only read table_model, so this call is what lets rows for a new
            // make appear there.
            SyncHelper.getModelsForMake(getActivity(), mMake, mSelectedShowroomId);
            getActivity().findViewById(R.id.textView_select_make).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.layout_model_select).setVisibility(View.VISIBLE);


        }

        mListView = (ListView) getActivity().findViewById(R.id.listView_model);
        // The adapter starts with no cursor; the models loader's result is swapped in by
        // onLoadFinished.
        mModelSelectListAdapter = new ModelSelectListAdapter(getActivity(),
                null, false);

        mListView.setAdapter(mModelSelectListAdapter);

        mSpinner = (Spinner) getActivity().findViewById(R.id.spinner_year);
        // The year adapter stays empty until populateSpinner copies the year loader's rows into
        // it.
        mYearArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        mSpinner.setAdapter(mYearArrayAdapter);
        // The fragment itself handles spinner selections, and each one re-queries the models
        // loader for the chosen year.
        mSpinner.setOnItemSelectedListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The adapter's cursor is the models result, so moving it to the tapped position
                // reads that row's make, model and year; if the move fails, nothing starts.
                Cursor c = mModelSelectListAdapter.getCursor();
                if (c.moveToPosition(position)) {
                    Intent i = new Intent(getActivity(), LoadingActivity.class);
                    i.putExtra("make", c.getString(c
                            .getColumnIndex("model_make")));
                    i.putExtra("model",
                            c.getString(c.getColumnIndex("model_model")));
                    i.putExtra("year", c.getString(c.getColumnIndex("model_year")));
                    // Passed under the key "selectedShowroomId", not the "showroomId" key this
                    // fragment reads.
                    i.putExtra("selectedShowroomId", mSelectedShowroomId);
                    startActivity(i);
                }
            }
        });

        // start with the year query; the models list is loaded once it finishes
        if (mMake != null && mSelectedShowroomId != null) {
            // On the first call this builds the year loader through onCreateLoader; if a loader
            // with this id already exists, it is reused with its old query.
            mLoaderManager = getActivity().getSupportLoaderManager();
            mLoaderManager.initLoader(mYearLoaderId, null, this);
        }
    }
    
    /**
     * Stores the new make and showroom and, when both are non-null, syncs the make and reloads
     * years; onLoadFinished then reloads the models for the newest year.
     */
    public void updateFragment(String make, String selectedShowroomId) {
        mMake = make;
        mSelectedShowroomId = selectedShowroomId;

        if (mMake != null && mSelectedShowroomId != null) {
            SyncHelper.getModelsForMake(getActivity(), mMake, mSelectedShowroomId);
            mLoaderManager = getActivity().getSupportLoaderManager();
            
            Loader<Cursor> loader;
            // initLoader alone would keep an existing loader's old make, so its selection is
            // rewritten and forced to reload first.
            if((loader = mLoaderManager.getLoader(mYearLoaderId)) instanceof DBCursorLoader) {
                String selection = "model_make = ? ";
                String[] selectionArgs = {mMake};
                ((DBCursorLoader)loader).setSelectionAndArgs(selection, selectionArgs);
                loader.forceLoad();
            }
            
            // If the loader already existed, this only reconnects the callbacks; otherwise it
            // creates the loader with the new make.
            mLoaderManager.initLoader(mYearLoaderId, null, this);
            
        }
    }

    /**
     * Both loaders filter table_model by the current mMake, the models loader also by mYear.
     * Models come back sorted by name ascending, years descending. Any other id gets null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if(id == mModelsLoaderId) {
            String selection = "model_year = ? AND model_make = ? ";
            // The models loader is only created from onLoadFinished after mYear is set from the
            // first year row, so mYear is filled here.
            String[] selectionArgs = {mYear, mMake};
            loader = new DBCursorLoader(
                            getActivity(),
                            "table_model",
                            null,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            "model_model ASC ",
                            null);

        }
        else if(id == mYearLoaderId) {
            String selection = "model_make = ? ";
            String[] selectionArgs = {mMake};
            loader = new DBCursorLoader(
                  getActivity(),
                  "table_model",
                  null,
                  selection,
                  selectionArgs,
                  "model_year",
                  null,
                  "model_year DESC ",
                  null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(loader.getId() == mModelsLoaderId) {
            // swapCursor leaves the old cursor open, because the loader, not the adapter, owns and
            // closes the cursors it delivers.
            mModelSelectListAdapter.swapCursor(cursor);
        } else if(loader.getId() == mYearLoaderId) {
            // Kept so populateSpinner can read the year rows.
            mCursor = cursor;
            populateSpinner();
            
            // Example: rows 2014, 2013, 2012 give spinner entries in that order and mYear "2014",
            // so selection 0 matches mYear.
            if (cursor.moveToFirst()) {
                // year query returns years in descending order
                // so we simply take the latest year from the results
                mYear = cursor.getString(cursor.getColumnIndex("model_year"));
                // This can fire onItemSelected, which re-queries an existing models loader for the
                // same year. On the first pass no models loader exists yet, so it does nothing.
                mSpinner.setSelection(0);
                
                // load the models list for the make's latest year
                Loader<Cursor> modelsLoader;
                // As in updateFragment, an existing models loader must have its args reset, or
                // initLoader would keep the previous make and year.
                if((modelsLoader = mLoaderManager.getLoader(mModelsLoaderId)) instanceof DBCursorLoader) {
                    String selection = "model_year = ? AND model_make = ? ";
                    String[] selectionArgs = {mYear, mMake};
                    ((DBCursorLoader)modelsLoader).setSelectionAndArgs(selection, selectionArgs);
                    modelsLoader.forceLoad();
                }
                // On the first year result this creates the models loader with the mYear and mMake
                // just set.
                mLoaderManager.initLoader(mModelsLoaderId, null, this);

                getActivity().findViewById(R.id.textView_select_make).setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.layout_model_select).setVisibility(View.VISIBLE);

            } else {
                // With no years and no network, a message replaces the selection layout; with a
                // network, the views are left as they were.
                if(!UiUtils.isNetworkConnectionAvailable(getActivity())) {
                    getActivity().findViewById(R.id.textView_select_make).setVisibility(
                            View.VISIBLE);
                    getActivity().findViewById(R.id.layout_model_select).setVisibility(
                            View.INVISIBLE);
                    TextView textview = (TextView)getActivity().findViewById(R.id.textView_select_make);
                    textview.setText(getString(R.string.network_unavailable));
                    
                }
               
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the list adapter holds a loader cursor; the spinner keeps the year strings it
        // already copied.
        if(loader.getId() == mModelsLoaderId) {
            mModelSelectListAdapter.swapCursor(null);
        }
    }
    
    /**
     * Takes the selected year's string, for example "2013", and re-queries the models loader with
     * {"2013", mMake}. If no models loader exists yet, the selection is ignored, and the year
     * loader's finish creates one for the newest year.
     */
    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
            int pos, long id) {
        Loader<Cursor> loader;
        if((loader = mLoaderManager.getLoader(mModelsLoaderId)) instanceof DBCursorLoader) {
            mYear = parentView.getItemAtPosition(pos).toString();
            String selection = "model_year = ? AND model_make = ? ";
            String[] selectionArgs = {mYear, mMake};

            mMetricsMap.put("make", mMake);
            ((DBCursorLoader)loader).setSelectionAndArgs(selection, selectionArgs);
            loader.forceLoad();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
    }

    
    /**
     * Copies each model_year value into the spinner adapter as a string in cursor order. An empty
     * cursor skips the clear, so the previous years stay listed.
     */
    private void populateSpinner() {
        if (mCursor.moveToFirst()) {
            mYearArrayAdapter.clear();
            while (!mCursor.isAfterLast()) {
                mYearArrayAdapter.add(mCursor.getString(mCursor.getColumnIndex("model_year")));
                mCursor.moveToNext();
            }
        }
    }
    
    

}
