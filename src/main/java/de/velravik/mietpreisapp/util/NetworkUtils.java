package de.velravik.mietpreisapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hilfsklasse für den Netzwerkzustand.
 */
public class NetworkUtils {

    /**
     * Prüft, ob eine Netzwerkverbindung besteht.
     *
     * @param context Context, über den der ConnectivityManager geholt wird
     * @return true, wenn das aktive Netzwerk verbunden ist
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked. While it is still connecting, isConnected gives
        // false.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network at all counts as unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
