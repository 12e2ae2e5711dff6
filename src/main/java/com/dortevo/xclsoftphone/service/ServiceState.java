/*
 * Holds one service's tag and whether it is running, starting as not running, for
 * ServiceStateManager to keep by tag.
 */
package com.dortevo.xclsoftphone.service;

public class ServiceState {
    private final String mTag;
    private boolean mIsRunning;

    public ServiceState(String tag){
        mTag = tag;
        mIsRunning = false;
    }

    public String getTag(){
        return mTag;
    }

    public void setState(boolean isRunning){
        mIsRunning = isRunning;
    }

    public boolean isRunning(){
        return mIsRunning;
    }
}
