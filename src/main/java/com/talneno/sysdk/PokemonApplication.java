/*
 * Application subclass that adds nothing to the platform default behaviour.
 */
package com.talneno.sysdk;

import android.app.Application;

public class PokemonApplication extends Application {
}
