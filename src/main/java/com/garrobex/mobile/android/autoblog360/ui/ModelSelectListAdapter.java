/*
 * Binds a cursor of models to a list. newView inflates the list_black_text layout only when no
 * recycled row is available, and bindView fills the row from the cursor's current position.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.R;

/**
 * One row per model, showing the model's name.
 */
public class ModelSelectListAdapter extends CursorAdapter {

    public ModelSelectListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself; parent is passed so its
        // layout params apply.
        return LayoutInflater.from(context).inflate(R.layout.list_black_text, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("model_model")));
    }
}
