// Stand-in for the Maps SDK's com.google.android.gms.maps.SupportStreetViewPanoramaFragment (Play
// services can't run here): shows a plain empty view and hands the StreetViewPanorama stand-in to
// each getStreetViewPanoramaAsync callback on the main looper once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportStreetViewPanoramaFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnStreetViewPanoramaReadyCallback> pending = new ArrayList<>();
    private StreetViewPanorama panorama;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (panorama == null) {
            panorama = new StreetViewPanorama();
        }
        for (OnStreetViewPanoramaReadyCallback callback : pending) {
            post(callback);
        }
        pending.clear();
        return new FrameLayout(inflater.getContext());
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        if (panorama == null) {
            pending.add(callback);
        } else {
            post(callback);
        }
    }

    private void post(OnStreetViewPanoramaReadyCallback callback) {
        StreetViewPanorama ready = panorama;
        handler.post(() -> callback.onStreetViewPanoramaReady(ready));
    }
}
