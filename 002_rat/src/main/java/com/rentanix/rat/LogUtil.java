package com.rentanix.rat;

public class LogUtil {
	private static LogUtil instance = null;
	
	private String tagName = "";
	private boolean isDeveloper = false;
	private boolean isDebug = false;
	
	public static LogUtil getInstance(){
		if(instance == null){
			instance = new LogUtil();
		}
		return instance;
	}
	
	protected void setDebug(boolean flag){
		isDebug = flag;
	}
		
	protected void setDeveloper(boolean flag){
		isDeveloper = flag;
	}

	public boolean isDeveloper() {
		return isDeveloper;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}


	
	public void privateLog(String msg){
		if(isDeveloper){
			try{
				android.util.Log.d(tagName, msg);
			}catch(Exception err){
				android.util.Log.e(tagName, "error : "+err.getMessage());
			}
		}
	}
	
	public void privateErrorLog(String msg){
		if(isDeveloper){
			try{
				android.util.Log.e(tagName, msg);
			}catch(Exception err){
				android.util.Log.e(tagName, "error : "+err.getMessage());
			}
		}
	}
	
	
	public void print(String msg){
		if(isDebug){
			try{
				android.util.Log.d(tagName, msg);
			}catch(Exception err){
				android.util.Log.e(tagName, "error : "+err.getMessage());
			}
		}
	}
	
	
	public void printError(String msg){
		if(isDebug){
			try{
				android.util.Log.e(tagName, msg);
			}catch(Exception err){
				android.util.Log.e(tagName, "error : "+err.getMessage());
			}
		}
	}
}
