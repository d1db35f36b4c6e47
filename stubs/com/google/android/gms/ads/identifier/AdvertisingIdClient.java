package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising-ID client, an ad service that is not rebuilt here.
 * Like a device, it answers one advertising ID, a random UUID kept for the process.
 */
public final class AdvertisingIdClient {
    private static final Info INFO = new Info(UUID.randomUUID().toString());

    private AdvertisingIdClient() {}

    public static Info getAdvertisingIdInfo(Context context) {
        return INFO;
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
