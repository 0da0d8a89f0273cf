/*
 * Stand-in for the maker's cross-promotion service's listener (see MoreAppsManager).
 */
package com.garrobex.mobile.core.moreapps;

public interface MoreAppsEventListener {
    boolean onEvent(MoreAppsEvent event);
}
