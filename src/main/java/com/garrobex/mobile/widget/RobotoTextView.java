/*
 * A TextView that sets its typeface from a bundled Roboto font file in the app's assets. Both
 * constructors call setRobotoFont, which picks Medium or Regular from an optional integer layout
 * attribute.
 */
package com.garrobex.mobile.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoTextView extends TextView {
    public RobotoTextView(Context context) {
        super(context);
        // With no attributes the type stays 0, so Roboto Medium is used.
        setRobotoFont(context, null);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRobotoFont(context, attrs);
    }

    public void setRobotoFont(Context context, AttributeSet attrs) {
        int robotoType = 0; // default
        if (attrs != null) {
            // load roboto attribute
            String pkg = context.getApplicationContext().getPackageName();
            // The attribute is looked up under a namespace built from the application's package
            // name; if it is absent there, 0 is returned.
            String ns = "http://schemas.android.com/apk/res/" + pkg;
            robotoType = attrs.getAttributeIntValue(ns, "robotoType", 0);
        }
        Typeface tf = null;
        switch(robotoType) {
            case 0:
                // roboto medium
                tf = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
                break;
            case 1:
                // roboto regular
                tf = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
                break;
            // Any value other than 0 or 1 falls back to Roboto Medium, the same as 0.
            default:
                tf = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
        }
        setTypeface(tf);
    }

}
