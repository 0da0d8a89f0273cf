/*
 * Maps car model records between server JSON, an in-memory instance and rows of table_model.
 * parseAndSaveModelsToDB is the only write path here. It reduces the JSON array to one entry per
 * model name, then fills a single reused Model from each entry through init, updateWithJson and
 * markSyncComplete. Each filled instance becomes ContentValues through prepareContentValues, and
 * after that rows for one make are deleted and the new set is bulk-inserted. saveSelfToDB does
 * nothing, and deleteModels empties the whole table.
 */
package com.garrobex.mobile.android.autoblog360.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.garrobex.mobile.android.autoblog360.content.Autoblog360DB;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 public class Model extends BaseModel {
	 
	//private variables
    private String mMake;
    private String mModel;
    private String mYear;
    private String mFeatured;
    
   /**
    * Holds the table name, column names, content URI and create statement. The column constants
    * are also the keys prepareContentValues writes, so a renamed column must agree in both places.
    */
   public static class DBContract {
    	
	   public static final String TABLE_NAME           	  = "table_model";
	   public class DBColumns implements BaseColumns{
		// Column names
		   private DBColumns(){}				// to avoid instantiation
		   	public static final String MODEL_MAKE  		    = "model_make";	
		   	public static final String MODEL_MODEL  		= "model_model";
		    public static final String MODEL_YEAR  		    = "model_year";
		    public static final String MODEL_FEATURED      	= "model_featured";
	   }

    	/**
    	 * The URI is the provider authority followed by the table name, so it changes if
    	 * TABLE_NAME does.
    	 */
    	public final static Uri CONTENT_URI_MODEL           = Uri.parse("content://com.garrobex.mobile.android.autoblog360/" + TABLE_NAME);
    	
    	public static final String TABLE_CREATE_MODEL   =
    			"create table table_model ( "
    			+ DBColumns._ID                  		+ " integer primary key, "
    			+ DBColumns.MODEL_MAKE                	+ " text, "
    			+ DBColumns.MODEL_MODEL           		+ " text, "
    			+ DBColumns.MODEL_YEAR              	+ " text, "
    			+ DBColumns.MODEL_FEATURED  			+ " text, "
    			+ "base_created_at timestamp, " 
    			+ "base_updated_at timestamp, " 
    			+ "base_pending_sync_with_server integer, " 
    			+ "base_pending_sync_action integer, " 
    			+ "base_uuid text" 
    			+ " );";
    }
    
    @Override
    protected void init() {

    	// Base fields are reset first, then the model fields. parseAndSaveModelsToDB reuses one
    	// instance, so this reset stops values of a previous entry from carrying into the next.
    	super.init();
    	mMake 		= null;
    	mModel 		= null;
    	mYear 		= null;
    	mFeatured 	= null;
    }
    
    /****     INSTANCE METHODS    ******/
    
    @Override
    public void updateWithJson (JSONObject modelJsonObject) {

        	// update this object with the JSON data
        	
    try {
    		 // getString throws on the first missing key, so that field and every later one keep
    		 // what they held before, which is null after init. The exception is only printed.
    		 mMake    		= modelJsonObject.getString("make");
    		 mModel     	= modelJsonObject.getString("model");
    		 mYear      	= modelJsonObject.getString("year");
    		 mFeatured      = modelJsonObject.getString("featured");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	}

       /*
        * Model instances are not saved to the DB individually.
        * (non-Javadoc)
        * @see com.garrobex.mobile.android.autoblog360.model.BaseModel#saveSelfToDB(android.content.Context)
        */
        @Override
        public void saveSelfToDB(Context ctx) {
               // no-op;
        }

        /*****               STATIC METHODS                     *****/

        private static ContentValues prepareContentValues (Model model) {

        	//create content values to be updated in DB
        	ContentValues cv = new ContentValues();
        	cv.put(DBContract.DBColumns.MODEL_MAKE		, model.mMake);
        	cv.put(DBContract.DBColumns.MODEL_MODEL     	, model.mModel);
        	cv.put(DBContract.DBColumns.MODEL_YEAR    		, model.mYear);
        	cv.put(DBContract.DBColumns.MODEL_FEATURED  	, model.mFeatured);

        	//add the common object variables
        	updateWithBaseValues(model, cv);
       	 
        	return cv;
        }
        
         /**
         * Parses this JSON, keeps the newest year of each model and saves these entries into the DB.
         * Existing rows with the make of the parsed models are deleted before inserting.
         */
    
        public static void parseAndSaveModelsToDB(Context ctx, JSONArray modelJsonArray) { 
	
	   
        	   try {
        		   /*
        		    * Remove duplicates: keep only the newest year of each model.
        		    */
        		   LinkedHashMap<String, JSONObject> jsonObjectMap = new LinkedHashMap<String,JSONObject>();
        		   for(int i=0;i<modelJsonArray.length();i++)
        		   {
        			   JSONObject newEntry = modelJsonArray.getJSONObject(i);
        			   String newModel = newEntry.getString("model");
        			   // The year is compared as an integer parsed from its string form.
        			   int newYear = Integer.parseInt(newEntry.getString("year"));

        			   JSONObject existingEntry = jsonObjectMap.get(newModel);
        			   // Example: entries A/2012, A/2014, B/2013 leave A mapped to the 2014 entry
        			   // and B to 2013. With equal years the first entry seen is kept, because the
        			   // test below is strict.
        			   if(existingEntry != null)
        			   {
        			   		int existingYear = Integer.parseInt(existingEntry.getString("year"));
	        			   if(existingYear < newYear){
	        				   // Replacing the value of an existing key keeps that key's insertion
	        				   // position in the LinkedHashMap, so the output order follows each
	        				   // model's first appearance.
	        				   jsonObjectMap.put(newModel, newEntry);
	        			   }
        			   }
        			   else
        			   {
        				   jsonObjectMap.put(newModel, newEntry);
        			   }
        		   }
        		   JSONArray filteredModels = new JSONArray();
        		   for(String key: jsonObjectMap.keySet())
        			   filteredModels.put(jsonObjectMap.get(key));
        		   
        		   ArrayList<ContentValues> newModels = new ArrayList<ContentValues>();
        		   Model tmpModel = new Model(); 
        		   for (int i=0; i < filteredModels.length(); i++) {
        			   // The same instance serves every entry, so init must run before
        			   // updateWithJson each time.
        			   tmpModel.init();
        			   tmpModel.updateWithJson(filteredModels.getJSONObject(i));
        			   // Called before prepareContentValues, so whatever base state it sets is
        			   // what updateWithBaseValues copies into the row.
        			   tmpModel.markSyncComplete();
        			   ContentValues cV = prepareContentValues(tmpModel);
        			   newModels.add(cV);
        		   }

        		   Autoblog360DB db = Autoblog360DB.getDataBase(ctx);
        		   // Only rows whose make equals that of the last processed entry are removed
        		   // before the insert; rows of other makes stay in the table.
        		   db.delete(DBContract.TABLE_NAME, DBContract.DBColumns.MODEL_MAKE + " = ? ", new String[]{tmpModel.mMake});
        		   db.bulkInsert(DBContract.TABLE_NAME, newModels);
        	   } catch (JSONException e) {
                   e.printStackTrace();
               }
         }
        
      public static void deleteModels(Context ctx) {
  		
  		Autoblog360DB db = Autoblog360DB.getDataBase(ctx);
          // A null selection and null arguments delete every row in table_model.
          db.delete(DBContract.TABLE_NAME,null , null);
      }

}
