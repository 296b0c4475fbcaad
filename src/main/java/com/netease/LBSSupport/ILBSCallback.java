/*
 * Receives location results or errors and runs tasks on the logic thread.
 */
package com.netease.LBSSupport;

public interface ILBSCallback {

    void receiveLocation(double longitdue, double latitude, String city);
    void getLocationError(String error);
    void invokeRunnableInLogicThread(Runnable runnable);
}
