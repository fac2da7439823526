/*
 * Opens the "PushPref" preferences file; with no declared keys it offers only the base helper's
 * access and an empty editor.
 */
package cn.valrolor.shopkeeper.pref;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class PushPref_ extends SharedPreferencesHelper {
    public PushPref_(Context context) {
        // Private mode, as in the other preference files.
        super(context.getSharedPreferences("PushPref", Context.MODE_PRIVATE));
    }

    /**
     * Each call returns a new editor over the same file.
     */
    public PushPref_.PushPrefEditor_ edit() {
        return new PushPref_.PushPrefEditor_(this.getSharedPreferences());
    }

    public static final class PushPrefEditor_ extends EditorHelper<PushPref_.PushPrefEditor_> {
        PushPrefEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

    }
}
