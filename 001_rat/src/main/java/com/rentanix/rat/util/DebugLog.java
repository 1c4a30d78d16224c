package com.rentanix.rat.util;

import android.util.Log;

public final class DebugLog {
	private static DebugLog instance = null;
	
	public String tag = "";
	public boolean debugEnabled = false;
	public boolean verboseEnabled = false;
	
    public static DebugLog getInstance() {
        if(instance == null) {
            instance = new DebugLog();
        }
        return instance;
    }
    
    public final void debug(String msg){
    	if(debugEnabled){
	    	try {
				Log.d(tag, msg);
			}
		    catch (Exception e) {
		    	Log.e(tag,"error : "+e.getMessage());
			}
    	}
    }
    
    public final void error(String msg){
    	if(debugEnabled){
	    	try {		
				Log.e(tag, msg);
			}		
		    catch (Exception e) {
		    	Log.e(tag,"error : "+e.getMessage());
			}
    	}
    }
    
    public final void verbose(String msg){
    	if(verboseEnabled){
	    	try {
				Log.d(tag, msg);
			}
		    catch (Exception e) {
		    	Log.e(tag,"error : "+e.getMessage());
			}
    	}
    }
    
    public final void verboseError(String msg){
    	if(verboseEnabled){
	    	try {		
				Log.e(tag, msg);
			}		
		    catch (Exception e) {
		    	Log.e(tag,"error : "+e.getMessage());
			}
    	}
    }
    
}
