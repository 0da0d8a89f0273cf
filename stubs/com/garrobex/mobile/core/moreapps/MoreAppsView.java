/*
 * Stand-in for the maker's cross-promotion service's list view (see MoreAppsManager): a plain
 * empty view that lists nothing.
 */
package com.garrobex.mobile.core.moreapps;

import android.app.Activity;
import android.view.View;

public class MoreAppsView extends View {

    public MoreAppsView(Activity activity, int width, int height, int styleRes) {
        super(activity);
    }
}
