/*
 * Stores itself in a static field during onCreate, so getInstance returns null until then.
 * BrowserActivity's static URL fields read resources through it.
 */
package lv.lanmera.eklase;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

public class EklaseApplication extends Application {
    private static EklaseApplication instance;

    public static EklaseApplication getInstance(){
        return instance;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        instance = this;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
