/*
 * Lazily creates one ContextBoundService for the process and returns it on every later call.
 */
package app.core;

import android.content.Context;

public class ServiceHolder {
	public ContextBoundService service;

	public ServiceHolder(){
	     service=null;
		}
	
	public static ServiceHolder instance = new ServiceHolder();

	public static ContextBoundService get(Context context){
		return instance.getOrCreate(context);
	}
	
	/**
	 * Synchronized so that concurrent first calls create a single instance; only the context from
	 * the first call is ever used.
	 */
	public final synchronized ContextBoundService getOrCreate(Context context) {
		if( service == null ) {
			// The application context is preferred so the long-lived service does not keep an
			// activity alive, and the passed context is the fallback.
			Context appContext = context.getApplicationContext();
		    if( appContext == null ) {
		    	appContext = context;
		    }
		    service=new ContextBoundService(appContext);
		    }
		return service;
	}

}
