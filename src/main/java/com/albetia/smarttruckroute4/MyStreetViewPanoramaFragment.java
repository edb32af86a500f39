/*
 * Wraps the Street View panorama's view creation so that any exception thrown there is first
 * reported to a crash handler, together with collected device info, and then rethrown so the
 * failure still propagates.
 */
package com.albetia.smarttruckroute4;

import app.billing.CrashHandler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;

public class MyStreetViewPanoramaFragment extends SupportStreetViewPanoramaFragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            return super.onCreateView(inflater, container, savedInstanceState);
        } catch(Exception e) {
            CrashHandler handler = new CrashHandler(inflater.getContext());
            handler.collectDeviceInfo();
            handler.uncaughtException(Thread.currentThread(), e);
            throw e;
        }
    }
}
