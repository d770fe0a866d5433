// Stand-in for Play services ads' PublisherAdRequest: the targeting of one ad load.
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only network extras can be set, and they are stored but never read back.
 */
public final class PublisherAdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<NetworkExtras> networkExtras;

    private PublisherAdRequest(Builder builder) {
        networkExtras = Collections.unmodifiableList(new ArrayList<>(builder.networkExtras));
    }

    public static final class Builder {
        private final List<NetworkExtras> networkExtras = new ArrayList<>();

        public Builder addNetworkExtras(NetworkExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
