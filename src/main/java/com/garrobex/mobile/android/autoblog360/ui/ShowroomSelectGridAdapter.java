/*
 * Binds showroom cursor rows to grid cells that show each row's icon. newView inflates a cell and
 * stores a ViewHolder holding its ImageView as the view tag. bindView reads that tag back and
 * loads the row's "showroom_icon" value into the image through AQuery.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.garrobex.mobile.android.autoblog360.R;

public class ShowroomSelectGridAdapter extends CursorAdapter {

    private AQuery mAQuery;

    private static class ViewHolder {
        public ImageView mIcon;

        public ViewHolder(View view) {
            mIcon = (ImageView) view.findViewById(R.id.imageView_icon);
        }
    }

    public ShowroomSelectGridAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mAQuery = new AQuery(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is set in newView, and CursorAdapter binds only views it created there, so the
        // cast holds.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The two true flags turn on AQuery's memory and file caching, so revisited cells avoid
        // another download.
        mAQuery.id(viewHolder.mIcon).image(cursor.getString(cursor
                .getColumnIndex("showroom_icon")), true, true, 0, 0, null, 0, .66f);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Inflated without a parent; the GridView supplies layout params when it adds the cell.
        View view = LayoutInflater.from(context).inflate(R.layout.make_select_grid_cell, null);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        return view;
    }

}
