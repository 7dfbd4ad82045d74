package com.garnevia.laguadabandoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the system's connectivity state. AudioCacheService, which asks it, sets the
 * application context when it is created.
 */
final class ConnectivityCheck {
    static Context context;

    private ConnectivityCheck() {
    }

    static boolean isConnected() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }

    static boolean isOnline() {
        return isConnected();
    }
}
