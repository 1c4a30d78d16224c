package com.rentanix.rat;

/**
 * Receives the outcome of a Picky recommendation request. Callbacks run on the main looper.
 */
public interface PickyListener {
    
    /**
     * called when the application received server-side information.
     */
    public void onReceive(String json);

    /**
     * called when the application failed to receive server-side information.
     */
    public void onFailedToReceive();
    
}
