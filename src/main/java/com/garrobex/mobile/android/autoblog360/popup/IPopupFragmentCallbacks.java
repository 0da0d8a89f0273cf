package com.garrobex.mobile.android.autoblog360.popup;

import android.view.View;

/**
 * Hiding and displaying are called before the transition, hidden and displayed after it completes.
 */
public  interface IPopupFragmentCallbacks {
	 
	/*
	 * Called after popup is hidden completely.
	 */
	public abstract void onPopupFragmentHidden(View view);
	 
	/*
	 * Called just before popup is hidden.
	 */
	public abstract void onPopupFragmentHiding(View view);
	 
	/*
	 * Called after popup is shown completely.
	 */
	public abstract void onPopupFragmentDisplayed(View view);
	 
	/*
	 * Called just before popup is displayed.
	 */
	public abstract void onPopupFragmentDisplaying(View view);
	
	
}
