/*
 * Backs the HelpPref keys with the "HelpPref" preferences file, giving typed read fields and an
 * editor for chained writes.
 */
package cn.valrolor.shopkeeper.pref;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class HelpPref_ extends SharedPreferencesHelper {
    public HelpPref_(Context context) {
        // Stores are separated by file name, so these keys never collide with same-named keys in
        // the other preference classes.
        super(context.getSharedPreferences("HelpPref", Context.MODE_PRIVATE));
    }

    public HelpPref_.HelpPrefEditor_ edit() {
        return new HelpPref_.HelpPrefEditor_(this.getSharedPreferences());
    }

    public StringPrefField instruction() {
        return stringField("instruction", "");
    }

    public StringPrefField orderRule() {
        return stringField("orderRule", "");
    }

    public StringPrefField contact() {
        return stringField("contact", "");
    }

    public StringPrefField collect() {
        // An unset collect reads as "[]", text that parses as an empty JSON array, unlike the
        // empty-string defaults above.
        return stringField("collect", "[]");
    }

    /**
     * Only edit() can construct this editor; each method returns a field typed on the editor, so
     * several keys can be set before applying.
     */
    public static final class HelpPrefEditor_ extends EditorHelper<HelpPrefEditor_> {
        HelpPrefEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<HelpPrefEditor_> instruction() {
            return stringField("instruction");
        }

        public StringPrefEditorField<HelpPrefEditor_> orderRule() {
            return stringField("orderRule");
        }

        public StringPrefEditorField<HelpPrefEditor_> contact() {
            return stringField("contact");
        }

        public StringPrefEditorField<HelpPrefEditor_> collect() {
            return stringField("collect");
        }
    }
}
