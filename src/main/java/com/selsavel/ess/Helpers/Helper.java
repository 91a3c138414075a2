/*
 * Tells whether the device has an active network that is connected.
 */
package com.selsavel.ess.Helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Helper {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network gives null network info, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
