/*
 * Application subclass whose start-up only runs the UIApplication base setup.
 */
package eu.ixnoria.tjesgameschess;

import eu.ixnoria.lib.uikit.UIApplication;

public class MyApplication extends UIApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
