/*
 * Reads and writes the "AppPref" preferences file through typed field objects. Each getter returns
 * a field bound to a key name and to the fallback used when that key is absent. edit() returns an
 * editor whose methods return fields typed on the editor, so writes chain and are collected until
 * the editor is applied. Key names and defaults here must stay in step with AppPref, and each
 * getter key must match its editor key.
 */
package cn.valrolor.shopkeeper.pref;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class AppPref_ extends SharedPreferencesHelper {
    public AppPref_(Context context) {
        // Opens the file in private mode from the context passed in; instances opened on the same
        // file name share the same stored values.
        super(context.getSharedPreferences("AppPref", Context.MODE_PRIVATE));
    }

    /**
     * A new editor is created on each call, so pending writes from two editors form separate
     * batches.
     */
    public AppPref_.AppPrefEditor_ edit() {
        return new AppPref_.AppPrefEditor_(this.getSharedPreferences());
    }

    public StringPrefField syncDate() {
        // Returns a new field object on each call; it yields "" while the key is unset.
        return stringField("syncDate", "");
    }

    public StringPrefField username() {
        return stringField("username", "");
    }

    public StringPrefField password() {
        return stringField("password", "");
    }

    public LongPrefField rememberPasswordTime() {
        return longField("rememberPasswordTime", 0L);
    }

    public LongPrefField cachedOrderDetailTime() {
        return longField("cachedOrderDetailTime", 0L);
    }

    public LongPrefField cachedOrderDetailAddFlg() {
        return longField("cachedOrderDetailAddFlg", 0L);
    }

    public LongPrefField lastSubmitOrderTime() {
        return longField("lastSubmitOrderTime", 0L);
    }

    public LongPrefField loginTime() {
        return longField("loginTime", 0L);
    }

    public IntPrefField loginUserID() {
        return intField("loginUserID", 0);
    }

    public StringPrefField loginUserName() {
        return stringField("loginUserName", "");
    }

    public BooleanPrefField show_recommend_num() {
        // Unlike the other boolean, an absent key reads as true.
        return booleanField("show_recommend_num", true);
    }

    public BooleanPrefField read_private_policy() {
        return booleanField("read_private_policy", false);
    }

    /**
     * Its constructor is package-private, so outside code obtains one only through edit().
     */
    public static final class AppPrefEditor_ extends EditorHelper<AppPrefEditor_> {
        AppPrefEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<AppPrefEditor_> syncDate() {
            // Editor fields take only a key; defaults matter only when reading.
            return stringField("syncDate");
        }

        public StringPrefEditorField<AppPrefEditor_> username() {
            return stringField("username");
        }

        public StringPrefEditorField<AppPrefEditor_> password() {
            return stringField("password");
        }

        public LongPrefEditorField<AppPrefEditor_> rememberPasswordTime() {
            return longField("rememberPasswordTime");
        }

        public LongPrefEditorField<AppPrefEditor_> cachedOrderDetailTime() {
            return longField("cachedOrderDetailTime");
        }

        public LongPrefEditorField<AppPrefEditor_> cachedOrderDetailAddFlg() {
            return longField("cachedOrderDetailAddFlg");
        }

        public LongPrefEditorField<AppPrefEditor_> lastSubmitOrderTime() {
            return longField("lastSubmitOrderTime");
        }

        public LongPrefEditorField<AppPrefEditor_> loginTime() {
            return longField("loginTime");
        }

        public IntPrefEditorField<AppPrefEditor_> loginUserID() {
            // Writes go through the int accessor, so the stored type matches what loginUserID()
            // reads back.
            return intField("loginUserID");
        }

        public StringPrefEditorField<AppPrefEditor_> loginUserName() {
            return stringField("loginUserName");
        }

        public BooleanPrefEditorField<AppPrefEditor_> show_recommend_num() {
            return booleanField("show_recommend_num");
        }

        public BooleanPrefEditorField<AppPrefEditor_> read_private_policy() {
            return booleanField("read_private_policy");
        }
    }
}
