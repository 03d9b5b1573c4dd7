// Stand-in for Google Play services (a sign-in service): a connection, made for the player
// signed in on this device. A run names that player in account; with none, connecting fails.
package com.google.android.gms.common.api;

import com.google.android.gms.games.Player;

public class GoogleApiClient {
    public static Player account;
    public Player player;

    /**
     * Synchronous here; Play services' connect() is asynchronous, returning void.
     */
    public boolean connect() {
        player = account;
        return player != null;
    }

    public boolean isConnected() {
        return player != null;
    }

    public void disconnect() {
        player = null;
    }
}
