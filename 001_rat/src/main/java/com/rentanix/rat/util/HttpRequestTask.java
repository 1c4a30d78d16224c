package com.rentanix.rat.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpRequestTask implements Runnable {	

	private String url;
	private Uri.Builder params;
	private HttpMethod method;
	
	public Handler handler;
	
	public HttpRequestTask(){}
	
	public HttpRequestTask(Handler h){
	  	this.handler = h;
	}
	
	public enum HttpMethod {
		POST, GET
	}
	
	@Override
	public final void run() {
		if (handler != null) handler.sendMessage(Message.obtain(handler, 0));
		String response = "";
		String queryString = null;
		String requestURL = "";
		try{
			if(params != null && params.build() != null)
				queryString = params.build().getEncodedQuery();
		    if (queryString != null && !queryString.equals("")) {
		    	if(url.indexOf("?") > 0)
		    		requestURL = url+"&"+queryString;
		    	else
		    		requestURL = url+"?"+queryString;
		    } else requestURL = url;
		    	
		    HttpURLConnection conn = null;
		    if(method == HttpMethod.GET){
			    conn = (HttpURLConnection) new URL(requestURL).openConnection();
			    conn.setReadTimeout(1000);
			    conn.setConnectTimeout(1000);
			    conn.setRequestMethod("GET");
		    }else if(method == HttpMethod.POST){
			    conn = (HttpURLConnection) new URL(url).openConnection();
			    conn.setReadTimeout(1000);
			    conn.setConnectTimeout(1000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

				writer.write(queryString);
				writer.flush();
				writer.close();
				os.close();
			}else
				return;
		    
		    int responseCode = conn.getResponseCode();
		    if (responseCode == 200) { 
		        BufferedReader br =  new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        	String line = null;
	        	while((line = br.readLine())!=null) {
	        		response += line;
		        }
	        	DebugLog.getInstance().debug("["+method+"]requestURL : "+requestURL+"\nresponse : "+response);
		        if (handler != null) {
		        	handler.sendMessage(Message.obtain(handler, 2, response));
		        }
		    } else {
		    	DebugLog.getInstance().debug("["+method+"]requestURL : "+requestURL+"\nresponseCode : "+responseCode);
		        if (handler != null) handler.sendMessage(Message.obtain(handler, 1, "responseCode:"+responseCode));
		    }    	
		}catch(Exception e){
	    	DebugLog.getInstance().error("["+method+"]requestURL : "+requestURL+"\nasyncExecute exception : "+e.toString());
	        if (handler != null) handler.sendMessage(Message.obtain(handler, 1 ,e));
		}

    	final RequestQueue queue = RequestQueue.getInstance();
        queue.running.remove(this);
        queue.startNext();
	}
	
	public final void execute(String url,Uri.Builder params,HttpMethod method) {
		this.url = url;
		this.params = params;
		this.method = method;
		final RequestQueue queue = RequestQueue.getInstance();
		queue.pending.add(this);	
		if(queue.running.size() < 5) queue.startNext();
	}
	
}
