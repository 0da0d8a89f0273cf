package com.garrobex.mobile.android.skybox;

public final class R {
    /**
     * Declares no attribute ids, so nothing can be referenced through it.
     */
    public static final class attr {
    }
}
