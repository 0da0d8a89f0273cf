/*
 * Maps showroom records between server JSON, a reused in-memory instance and rows of
 * table_showroom. parseAndSaveShowroomsToDB reads every entry of the array into one Showroom
 * through init, updateWithJson and markSyncComplete, and converts each into ContentValues with
 * prepareContentValues. Only after all entries are built does it empty the table and bulk-insert
 * the new rows. Unlike the model import, no entries are merged or dropped, and saveSelfToDB does
 * nothing.
 */
package com.garrobex.mobile.android.autoblog360.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.garrobex.mobile.android.autoblog360.content.Autoblog360DB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 public class Showroom extends BaseModel {
	 
		//private variables
	    private String mShowroom;
	    private String mId;
	    private String mIcon;
	    
	   public static class DBContract {
	    	
		   public static final String TABLE_NAME           	  = "table_showroom";
		   public class DBColumns implements BaseColumns{
			// Column names
			   private DBColumns(){}				// to avoid instantiation
			    /**
			     * These columns hold, as text, the values read from the JSON keys showroomDisplay,
			     * showroomId and showroomImage.
			     */
			    public static final String SHOWROOM_SHOWROOM   = "showroom_showroom";
			   	public static final String SHOWROOM_ID  	   = "showroom_id";
			   	public static final String SHOWROOM_ICON  	   = "showroom_icon";
		    	
		   }

	    	public final static Uri CONTENT_URI_SHOWROOM           = Uri.parse("content://com.garrobex.mobile.android.autoblog360/" + TABLE_NAME);
	    	
	    	public static final String TABLE_CREATE_SHOWROOM   =
	    			"create table table_showroom ( "
	    			+ DBColumns._ID                  		+ " integer primary key, "
	    			+ DBColumns.SHOWROOM_SHOWROOM           + " text, "
	    			+ DBColumns.SHOWROOM_ID           		+ " text, "
	    			+ DBColumns.SHOWROOM_ICON      		 	+ " text, "
	    			+ "base_created_at timestamp, " 
	    			+ "base_updated_at timestamp, " 
	    			+ "base_pending_sync_with_server integer, " 
	    			+ "base_pending_sync_action integer, " 
	    			+ "base_uuid text" 
	    			+ " );";
	    }
	    
	    @Override
	    protected void init() {

	    	// Base fields are reset before the showroom fields. parseAndSaveShowroomsToDB reuses
	    	// one instance, so this keeps one entry's values out of the next.
	    	super.init();
	    	mShowroom 			= null;
	    	mId 				= null;
	    	mIcon 				= null;
	    }
	    
	    /****     INSTANCE METHODS    ******/
	    
	    @Override
	    public void updateWithJson (JSONObject showroomJsonObject) {

	        	// update this object with the JSON data
	        	
	    	try {
	    		 // A missing key throws at that getString, and the remaining fields stay null from
	    		 // init. The exception is only printed, so the entry is still saved.
	    		 mShowroom      = showroomJsonObject.getString("showroomDisplay");
	    		 mId         	= showroomJsonObject.getString("showroomId");
	    		 mIcon      	= showroomJsonObject.getString("showroomImage");
	    		
			} catch (JSONException e) {
				e.printStackTrace();
			}

	    	}

            /*
             * Showroom instances are not saved to the DB individually.
             * (non-Javadoc)
             * @see com.garrobex.mobile.android.autoblog360.model.BaseModel#saveSelfToDB(android.content.Context)
             */
            @Override
            public void saveSelfToDB(Context ctx) {
                   // no-op;
            }
        /*****               STATIC METHODS                     *****/

        private static ContentValues prepareContentValues (Showroom showroom) {

        	//create content values to be updated in DB
        	ContentValues cv = new ContentValues();
        	cv.put(DBContract.DBColumns.SHOWROOM_SHOWROOM  		, showroom.mShowroom);
        	cv.put(DBContract.DBColumns.SHOWROOM_ID        		, showroom.mId);
       		cv.put(DBContract.DBColumns.SHOWROOM_ICON    		, showroom.mIcon);
        	//add the common object variables
        	updateWithBaseValues(showroom, cv);
        	 
        	return cv;
       }
        
         /**
         * Parses this JSON and saves all showroom entries into the DB.
         * Current implementation deletes all datatable rows from the DB before inserting.
         */
    
      public static void parseAndSaveShowroomsToDB(Context ctx, JSONArray showroomJsonArray) {
    	  
          try {
        	  ArrayList<ContentValues> newShowrooms = new ArrayList<ContentValues>();
        	  Showroom tmpShowroom = new Showroom(); 
        	  // With an empty array no rows are built, but the table below is still emptied.
        	  for (int i=0; i < showroomJsonArray.length(); i++) {
        		  tmpShowroom.init();
        		  // The single instance is cleared by init first, so every row reflects only its
        		  // own JSON entry.
        		  tmpShowroom.updateWithJson(showroomJsonArray.getJSONObject(i));
        		  tmpShowroom.markSyncComplete();
        		  ContentValues cV = prepareContentValues(tmpShowroom);
        		  newShowrooms.add(cV);
        	  }

        	  Autoblog360DB db = Autoblog360DB.getDataBase(ctx);
        	  // The delete runs only after the whole array has been parsed, so a JSONException
        	  // from getJSONObject leaves the existing rows untouched.
        	  db.delete(DBContract.TABLE_NAME,null , null);
        	  db.bulkInsert(DBContract.TABLE_NAME, newShowrooms);
          } catch (JSONException e) {
                  e.printStackTrace();
          }
      }

}
