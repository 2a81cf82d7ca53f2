// Stand-in for Google Play services analytics: hit builders producing plain parameter maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private HitBuilders() {
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> params = new HashMap<>();

        public ScreenViewBuilder() {
            params.put("hitType", "screenview");
        }

        /** A null value leaves the dimension unset. */
        public ScreenViewBuilder setCustomDimension(int index, String value) {
            if (value != null) {
                params.put("dimension" + index, value);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder(String category, String action) {
            params.put("hitType", "event");
            if (category != null) {
                params.put("category", category);
            }
            if (action != null) {
                params.put("action", action);
            }
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
