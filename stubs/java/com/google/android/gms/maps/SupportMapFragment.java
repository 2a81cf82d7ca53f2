// Stand-in for Google Play services maps: SupportMapFragment. Its view is an empty FrameLayout in
// a plain land colour, opaque like a map; the GoogleMap it holds draws nothing. getMapAsync hands
// the map over on the main looper once the fragment has its view, as the real fragment does
// asynchronously.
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

public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;
    private boolean deliveryPosted;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(inflater.getContext());
        }
        map.setAttached(true);
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4D8);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        postDelivery();
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            map.setAttached(false);
        }
        super.onDestroyView();
    }

    /** Must be called on the main thread. The callback runs later, on the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null");
        }
        waiting.add(callback);
        if (map != null && getView() != null) {
            postDelivery();
        }
    }

    private void postDelivery() {
        if (deliveryPosted || waiting.isEmpty()) {
            return;
        }
        deliveryPosted = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliveryPosted = false;
                // The fragment lost its view meanwhile: wait for the next one.
                if (map == null || getView() == null) {
                    return;
                }
                List<OnMapReadyCallback> ready = new ArrayList<>(waiting);
                waiting.clear();
                for (OnMapReadyCallback cb : ready) {
                    cb.onMapReady(map);
                }
            }
        });
    }
}
