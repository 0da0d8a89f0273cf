/*
 * Binds table_make rows to grid cells that each show one make's icon. newView inflates a cell and
 * keeps its ImageView in a ViewHolder stored as the view's tag; bindView, called for new and
 * recycled cells alike, reads that tag and has AQuery load the image from the row's make_icon
 * column.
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

public class MakeSelectGridAdapter extends CursorAdapter
{

    /**
     * One AQuery instance, built from the adapter's context, is reused for every cell.
     */
    private AQuery mAQuery;

    public MakeSelectGridAdapter(final Context context, final Cursor c, final boolean autoRequery)
    {
        super(context, c, autoRequery);
        mAQuery = new AQuery(context);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {

        ViewHolder holder = (ViewHolder) view.getTag();

        // Memory and file caching are both enabled, so an icon scrolled back into view can load
        // without a new download.
        mAQuery.id(holder.mIcon).image(cursor.getString(cursor.getColumnIndex("make_icon")), true, true, 0, 0, null, 0, 1.0F);

    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
    {

        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.make_select_grid_cell, null);
        ViewHolder holder = new ViewHolder(view);

        view.setTag(holder);
        return view;
    }

    private static class ViewHolder
    {
        public ImageView mIcon;

        public ViewHolder(View view)
        {
            mIcon = (ImageView) view.findViewById(R.id.imageView_icon);

        }
    }

}
