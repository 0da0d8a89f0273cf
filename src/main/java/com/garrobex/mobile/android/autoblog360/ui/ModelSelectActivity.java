package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Intent;
import android.os.Bundle;

import com.garrobex.mobile.android.autoblog360.events.ErrorEvent;
import com.squareup.otto.Subscribe;

/**
 * This class displays the models for the selected make in a ModelSelectFragment.
 * 
 */

public class ModelSelectActivity extends BaseActivity
{

    // Member Variables
    private final static String TAG = "ModelSelectActivity";

    private String mMake;

    /**
     * Oncreate() reads the make passed to the activity and adds the model select fragment.
     * 
     * @param savedInstanceState
     */

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mMake = intent.getStringExtra("make");

        // Create a new Fragment to be placed in the activity layout
        if (savedInstanceState == null)
        {
            // Added only on a first creation. After recreation the fragment manager restores the
            // fragment it already had, and adding it again would stack a second copy.
            ModelSelectFragment modelSelectFragment = new ModelSelectFragment();

            // All intent extras, including "make" and "showroomId", become the fragment arguments.
            // The fragment is placed in android.R.id.content, so no layout file is set.
            modelSelectFragment.setArguments(getIntent().getExtras());
            // Add the fragment to the content view
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, modelSelectFragment).commit();
        }
    }

    /**
     * Event handler function for ErrorEvent, added to otto event bus
     * 
     * @param event
     */

    @Subscribe
    public void onErrorEvent(final ErrorEvent event)
    {
        event.getCode();

    }

}
