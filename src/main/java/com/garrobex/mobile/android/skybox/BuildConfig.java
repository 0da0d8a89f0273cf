package com.garrobex.mobile.android.skybox;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
