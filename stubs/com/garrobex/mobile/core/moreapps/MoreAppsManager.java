/*
 * Stand-in for the maker's cross-promotion ("more apps") service, which is not rebuilt here.
 * Nothing feeds it: its list stays empty and no event is sent.
 */
package com.garrobex.mobile.core.moreapps;

import java.util.ArrayList;
import java.util.List;

public class MoreAppsManager {

    private static final MoreAppsManager INSTANCE = new MoreAppsManager();

    private final List<Object> mMoreAppsList = new ArrayList<Object>();
    private final List<MoreAppsEventListener> mListeners = new ArrayList<MoreAppsEventListener>();

    public static MoreAppsManager getInstance() {
        return INSTANCE;
    }

    public List<Object> getMoreAppsList() {
        return mMoreAppsList;
    }

    public void addEventListener(MoreAppsEventListener listener) {
        mListeners.add(listener);
    }
}
