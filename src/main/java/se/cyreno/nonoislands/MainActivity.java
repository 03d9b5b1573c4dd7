/*
 * Hosts the game and forwards its lifecycle to two helpers. Ads resume, pause and are destroyed
 * with the activity. The Play Games helper starts and stops with it and receives activity results,
 * but only once it has registered through setGameServices.
 */
package se.cyreno.nonoislands;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import se.cyreno.admanager.AdManager;
import se.cyreno.gameservices.GameServices;

/**
 * The game's activity. The native engine runs in it and reaches the rewarded ads through
 * adManager and Play Games through the GameServices it creates, which registers itself here.
 */
public class MainActivity extends Activity {
    /**
     * Made in onCreate, which runs before onResume, onPause and onDestroy, so those three use it
     * without a null check.
     */
    public AdManager adManager;
    private GameServices gameServices;

    public void setGameServices(GameServices gameServices) {
        this.gameServices = gameServices;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adManager = new AdManager(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null until GameServices registers. A start before that is skipped, and the helper is
        // first reached by the next onStart after registration.
        if (gameServices != null) {
            gameServices.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.onResume();
    }

    @Override
    protected void onPause() {
        // Ads pause before the superclass call, while onResume resumes them after it, so the order
        // around super is mirrored.
        adManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (gameServices != null) {
            gameServices.stop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        adManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (gameServices != null) {
            gameServices.activityResult(requestCode, resultCode, data);
        }
    }
}
