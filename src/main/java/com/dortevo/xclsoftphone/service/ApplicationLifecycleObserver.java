/*
 * Reports each lifecycle event of the owner it observes to ServiceStateManager.findOrCreate under
 * this class's tag. It passes true on create, start and resume, and false on pause, stop and
 * destroy. Resume and pause also call AppUtils.handleProximitySensor, and pause sets the web
 * phone's show-call-view flag back to true.
 */
package com.dortevo.xclsoftphone.service;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dortevo.WebPhoneControllerInterfaceManager;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

public class ApplicationLifecycleObserver implements DefaultLifecycleObserver {
    /**
     * Serves both as the log tag prefix and as the key handed to ServiceStateManager.findOrCreate
     * in every callback.
     */
    public static final String TAG = "ApplicationLifecycleObserver";

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        XLogger.d(TAG + "::onCreate", "onCreate");
        ServiceStateManager.findOrCreate(TAG, true);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        XLogger.d(TAG + "::onStart", "onStart");
        ServiceStateManager.findOrCreate(TAG, true);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
        XLogger.d(TAG + "::onResume", "onResume");
        ServiceStateManager.findOrCreate(TAG, true);

        AppUtils.handleProximitySensor();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
        XLogger.d(TAG + "::onPause", "onPause");
        ServiceStateManager.findOrCreate(TAG, false);

        // Runs on both resume and pause, each time after ServiceStateManager has been given the
        // new value.
        AppUtils.handleProximitySensor();

        // re-show call view
        WebPhoneControllerInterfaceManager.setShowCallView(true);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        XLogger.d(TAG + "::onStop", "onStop");
        ServiceStateManager.findOrCreate(TAG, false);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        XLogger.d(TAG + "::onDestroy", "onDestroy");
        ServiceStateManager.findOrCreate(TAG, false);
    }
}
