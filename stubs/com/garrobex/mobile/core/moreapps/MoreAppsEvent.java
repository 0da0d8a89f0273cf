/*
 * Stand-in for the maker's cross-promotion service's event (see MoreAppsManager).
 */
package com.garrobex.mobile.core.moreapps;

public class MoreAppsEvent {

    private final String mType;

    public MoreAppsEvent(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }
}
