package com.zenlavex.irhost;

import android.app.Activity;

/**
 * Holds only its TAG, which MinaService also uses as a broadcast action.
 */
public class ApActivity extends Activity {
    public static final String TAG = "ApActivity";
}
