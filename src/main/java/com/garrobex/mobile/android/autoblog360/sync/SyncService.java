/*
 * An IntentService that runs one API fetch per received intent and stores the parsed result in the
 * database. onHandleIntent reads the operation code and that operation's string extras, then calls
 * a private method that creates an ApiClient and passes it a ResponseHandler. The handler turns a
 * network failure or a JSON parse failure into an ErrorEvent posted on the shared event bus.
 * Otherwise it hands the JSON array to the matching model class's parse-and-save method, and a
 * success posts nothing here. IntentService handles intents one at a time, in the order they
 * arrive.
 */
package com.garrobex.mobile.android.autoblog360.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.garrobex.mobile.android.autoblog360.api.ApiClient;
import com.garrobex.mobile.android.autoblog360.api.ResponseHandler;
import com.garrobex.mobile.android.autoblog360.events.ErrorEvent;
import com.garrobex.mobile.android.autoblog360.events.EventBusProvider;
import com.garrobex.mobile.android.autoblog360.events.EventUtils;
import com.garrobex.mobile.android.autoblog360.model.Image;
import com.garrobex.mobile.android.autoblog360.model.Make;
import com.garrobex.mobile.android.autoblog360.model.Model;
import com.garrobex.mobile.android.autoblog360.model.Showroom;

import org.json.JSONArray;
import org.json.JSONException;

public class SyncService extends IntentService 
{
	/**
	 * Operation codes sent by SyncHelper. OPERATION_NONE is only the fallback for an intent that
	 * has no operation extra.
	 */
	public static final int OPERATION_NONE = -1;
	public static final int OPERATION_GET_MAKES = 0;
	public static final int OPERATION_GET_SHOWROOMS = 1;
	public static final int OPERATION_GET_MODELS_FOR_MAKE = 2;
	public static final int OPERATION_GET_IMAGES_FOR_MODEL = 3;

	
	public static final String EXTRAS_OPERATION = "com.garrobex.mobile.android.autoblog360.sync.EXTRAS_OPERATION";
	
    private static final String TAG = "SyncService";

    /**
     * The name is passed to IntentService, which uses it to name its worker thread.
     */
    private static final String SERVICE_NAME = SyncService.class.getName(); 
    
	public SyncService() 
    {
        super(SERVICE_NAME);
	}

	
	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	// A missing extra yields OPERATION_NONE. Any code without a case is ignored.
    	int operation = intent.getIntExtra(EXTRAS_OPERATION, OPERATION_NONE);

    	switch (operation) 
    	{
			case OPERATION_GET_MAKES:
			{
				// A missing extra gives null, which is passed on to the API call unchanged.
				String selectedShowroomId = intent.getStringExtra("showroomId");

				getMakes(getApplicationContext(), selectedShowroomId);
				
				break;
			}
				
			case OPERATION_GET_SHOWROOMS:
			{
				getShowrooms(getApplicationContext());
	
				break;
			}
			
			case OPERATION_GET_MODELS_FOR_MAKE:
			{
				String make = intent.getStringExtra("make");
				String selectedShowroomId = intent.getStringExtra("showroomId");

				getModelsForMake(getApplicationContext(), make, selectedShowroomId);
				
				break;
			}
			
			case OPERATION_GET_IMAGES_FOR_MODEL:
			{
				String make = intent.getStringExtra("make");
				String model = intent.getStringExtra("model");
				String year = intent.getStringExtra("year");
				
				getImagesForModel(getApplicationContext(), make, model, year);
				
				break;
			}

    	}
    }
  

	private void getShowrooms(final Context context) 
	{		
		// A new client is created for each request, and the handler keeps the final context so
		// parsed rows are saved with the application context.
		ApiClient ap = new ApiClient(context);
		
		ap.getShowrooms(new ResponseHandler() 
		{
			@Override
			public void handleResponse(Object response, Object error) 
			{
		    	// A NETWORK error event is posted when there is no response but there is an
		    	// error message. Every other combination is parsed as a JSON array, and a
		    	// JSONException posts a FAIL error event.
		    	if (response == null && error != null) 
		    	{
		    		// The error object must be a String, since it is cast for the event message.
		    		EventBusProvider.getInstance().post(EventUtils.getErrorEvent(ErrorEvent.NETWORK,(String) error));
		    	} 
		    	else 
		    	{
			    	try 
			    	{
						// The response is cast to String. A non-String response throws
						// ClassCastException, which this catch block does not handle.
						JSONArray showroomsResponse = new JSONArray((String)response);
						
						Showroom.parseAndSaveShowroomsToDB(context, showroomsResponse);
						
					} 
			    	catch (JSONException e) 
			    	{
						e.printStackTrace();
						// The FAIL event carries the JSONException's message, so the failure also
						// reaches subscribers on the bus.
						EventBusProvider.getInstance().post(EventUtils.getErrorEvent(ErrorEvent.FAIL, e.getMessage()));
					}
		    	}
				
			}
		});
	}

	
	private void getMakes(final Context context, String selectedShowroomId) 
	{
		ApiClient ap = new ApiClient(context);
		
		ap.getMakes(selectedShowroomId, new ResponseHandler() 
		{
			@Override
			public void handleResponse(Object response, Object error) 
			{
		    	// Uses the same split as getShowrooms: a NETWORK event only when there is an error
		    	// and no response, otherwise parse and save.
		    	if (response == null && error != null) 
		    	{
		    		EventBusProvider.getInstance().post(EventUtils.getErrorEvent(ErrorEvent.NETWORK,(String) error));
		    	} 
		    	else 
		    	{
			    	try 
			    	{
						JSONArray makesResponse = new JSONArray((String)response);
						
						Make.parseAndSaveMakesToDB(context, makesResponse);
						
					} 
			    	catch (JSONException e) 
			    	{
						e.printStackTrace();
						EventBusProvider.getInstance().post(EventUtils.getErrorEvent(ErrorEvent.FAIL, e.getMessage()));
					}
		    	}
				
			}
		});
	}


	private void getModelsForMake(final Context context, String make, String selectedShowroomId)
	{
		ApiClient ap = new ApiClient(context);
		
		// The API method takes the showroom id before the make, which is the reverse of this
		// method's parameter order.
		ap.getModelsForMake(selectedShowroomId, make, new ResponseHandler() 
		{
			@Override
			public void handleResponse(Object response, Object error) 
			{
		    	if (response == null && error != null) 
		    	{
		    		EventBusProvider.getInstance().post(EventUtils.getErrorEvent(ErrorEvent.NETWORK,(String) error));
		    	} 
		    	else 
		    	{
			    	try 
			    	{
						JSONArray modelsResponse = new JSONArray((String)response);
						
						Model.parseAndSaveModelsToDB(context, modelsResponse);
						
					} 
			    	catch (JSONException e) 
			    	{
						e.printStackTrace();
						EventBusProvider.getInstance().post(EventUtils.getErrorEvent(ErrorEvent.FAIL, e.getMessage()));
					}
		    	}
				
			}
		});
	}

	
	private void getImagesForModel(final Context context, String make, String model, String year)
	{
		ApiClient ap = new ApiClient(context);
		
		// This request carries no showroom id, only make, model and year.
		ap.getImagesForModel(make, model, year, new ResponseHandler() 
		{
			@Override
			public void handleResponse(Object response, Object error) 
			{
		    	if (response == null && error != null) 
		    	{
		    		EventBusProvider.getInstance().post(EventUtils.getErrorEvent(ErrorEvent.NETWORK,(String) error));
		    	} 
		    	else 
		    	{
			    	try 
			    	{
						JSONArray imagesResponse = new JSONArray((String)response);
						
						Image.parseAndSaveImagesToDB(context, imagesResponse);
						
					} 
			    	catch (JSONException e) 
			    	{
						e.printStackTrace();
						EventBusProvider.getInstance().post(EventUtils.getErrorEvent(ErrorEvent.FAIL, e.getMessage()));
					}
			    	catch (Exception e)
			    	{
			    		e.printStackTrace();	
			    		EventBusProvider.getInstance().post(EventUtils.getErrorEvent(ErrorEvent.FAIL, e.getMessage()));
			    	}
		    	}
				
			}
		});
	}

}
