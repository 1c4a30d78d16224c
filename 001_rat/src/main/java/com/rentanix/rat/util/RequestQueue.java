package com.rentanix.rat.util;

import java.util.ArrayList;

public final class RequestQueue {
	
	ArrayList<Runnable> running = new ArrayList<Runnable>();
	ArrayList<Runnable> pending = new ArrayList<Runnable>();
	
    private static RequestQueue instance = null;

    public static RequestQueue getInstance(){
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }
    
    final void startNext() {
        try {
			synchronized (pending) {
		        if (pending.isEmpty()) {
		            return;
		        }
		        final Runnable runnable = pending.get(0);
		        pending.remove(0);
		        running.add(runnable);
                new Thread(runnable).start();			
			}
        }catch(Exception e) {}    		
    }

}
