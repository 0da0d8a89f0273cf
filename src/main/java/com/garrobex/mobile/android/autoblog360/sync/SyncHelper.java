/*
 * Static helpers that each start SyncService with an intent carrying an operation code plus the
 * string extras that operation needs. Each call returns right away, and the fetch runs later on
 * the service's worker thread. The extra keys "showroomId", "make", "model" and "year" must match
 * the keys SyncService.onHandleIntent reads for the same operation.
 */
package com.garrobex.mobile.android.autoblog360.sync;

import android.content.Context;
import android.content.Intent;

public class SyncHelper 
{

    private static final String TAG = "SyncHelper";

	
	public static void getShowrooms(Context context )
    {
		Intent update = new Intent(context, SyncService.class);
    	 		
    	update.putExtra(SyncService.EXTRAS_OPERATION, SyncService.OPERATION_GET_SHOWROOMS);
    	
        context.startService(update);
    }

	
	/**
	 * A null showroom id is passed through unchanged as the extra's value.
	 */
	public static void getMakes(Context context, String selectedShowroomId)
    {
		Intent update = new Intent(context, SyncService.class);
    	 		
    	update.putExtra(SyncService.EXTRAS_OPERATION, SyncService.OPERATION_GET_MAKES);
    	update.putExtra("showroomId", selectedShowroomId);  
    	
        context.startService(update);
    }
	
	
	public static void getModelsForMake(Context context, String make, String selectedShowroomId)
    {
		Intent update = new Intent(context, SyncService.class);
    	 		
    	update.putExtra(SyncService.EXTRAS_OPERATION, SyncService.OPERATION_GET_MODELS_FOR_MAKE);
    	update.putExtra("make", make);
    	update.putExtra("showroomId", selectedShowroomId);  
    	
        context.startService(update);
    }
	
	
	/**
	 * The year is sent as a String, matching getStringExtra on the service side.
	 */
	public static void getImagesForModel(Context context, String make, String model, String year)
    {
		Intent update = new Intent(context, SyncService.class);
    	 		
    	update.putExtra(SyncService.EXTRAS_OPERATION, SyncService.OPERATION_GET_IMAGES_FOR_MODEL);
    	update.putExtra("make", make);
    	update.putExtra("model", model);
    	update.putExtra("year", year);
    	
        context.startService(update);
    }
	
}
