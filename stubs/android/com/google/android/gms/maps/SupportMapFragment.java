// Stand-in for Google Play services (Google Maps Android API), a host program these machines lack;
// not the real library. Only the members the app calls, kept in memory; nothing is drawn.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment whose view is a FrameLayout holding, like the real map's view, a RelativeLayout of
 * the map's control buttons (ids 1 and 2, the my-location button tagged
 * "GoogleMapMyLocationButton", three more), hidden, for the code that places them; it hands out
 * one GoogleMap.
 */
public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        RelativeLayout controls = new RelativeLayout(inflater.getContext());
        for (int i = 1; i <= 5; i++) {
            View button = new View(inflater.getContext());
            button.setId(i);
            button.setVisibility(View.GONE);
            controls.addView(button, new RelativeLayout.LayoutParams(0, 0));
        }
        controls.getChildAt(1).setTag("GoogleMapMyLocationButton");
        view.addView(controls);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        return view;
    }

    /** The map is ready once the view exists; the callback runs on the main looper, never inline. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no thread check here; the real method throws IllegalStateException when called
        // off the main thread.
        if (getView() != null) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
