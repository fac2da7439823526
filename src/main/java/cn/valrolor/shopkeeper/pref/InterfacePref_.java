/*
 * Implements the InterfacePref keys over the "InterfacePref" preferences file. Read accessors
 * return field objects bound to a key and a fallback, and edit() returns an editor whose accessors
 * return fields typed on the editor, so several writes chain into one batch. Each key string
 * appears twice, once for reading and once for writing, and both copies and the defaults must
 * match InterfacePref exactly; a mismatch would read one key while writing another, or return a
 * fallback other than the declared one.
 */
package cn.valrolor.shopkeeper.pref;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class InterfacePref_ extends SharedPreferencesHelper {
    /**
     * Private mode keeps the file to this app; only getSharedPreferences is called on the context.
     */
    public InterfacePref_(Context context) {
        super(context.getSharedPreferences("InterfacePref", Context.MODE_PRIVATE));
    }

    /**
     * Each call wraps the same underlying SharedPreferences in a fresh editor; values are written
     * only when that editor is applied.
     */
    public InterfacePref_.InterfacePrefEditor_ edit() {
        return new InterfacePref_.InterfacePrefEditor_(this.getSharedPreferences());
    }

    public StringPrefField baseServerUrl() {
        // Returns a fresh field on each call; while the key has never been written the field
        // yields "server.example".
        return stringField("baseServerUrl", "server.example");
    }

    public StringPrefField serverUrl() {
        // serverUrl starts empty, unlike baseServerUrl, so code reading it must handle an empty
        // string until it is set.
        return stringField("serverUrl", "");
    }

    public BooleanPrefField diableBankApp() {
        // An unset diableBankApp reads as true.
        return booleanField("diableBankApp", true);
    }

    public StringPrefField cdnUrl() {
        return stringField("cdnUrl", "");
    }

    public StringPrefField shopWebServerUrl() {
        return stringField("shopWebServerUrl", "");
    }

    public StringPrefField eSignUrl() {
        // Like the other address keys except baseServerUrl, this falls back to an empty string.
        return stringField("eSignUrl", "");
    }

    public StringPrefField activationCode() {
        return stringField("activationCode", "");
    }

    public StringPrefField pinCode() {
        return stringField("pinCode", "");
    }

    public StringPrefField shopJSON() {
        // Holds JSON text; an unset key yields "{}".
        return stringField("shopJSON", "{}");
    }

    public IntPrefField shopID() {
        // A never-written shopID reads as 0, the same value a stored 0 gives, so reading cannot
        // tell the two apart.
        return intField("shopID", 0);
    }

    public StringPrefField shopName() {
        return stringField("shopName", "");
    }

    public StringPrefField shopCode() {
        return stringField("shopCode", "");
    }

    public StringPrefField shopOrg() {
        return stringField("shopOrg", "");
    }

    public IntPrefField shopPaySetting() {
        return intField("shopPaySetting", 0);
    }

    public StringPrefField shopAddress() {
        return stringField("shopAddress", "");
    }

    public StringPrefField shopTel() {
        return stringField("shopTel", "");
    }

    public StringPrefField orderCycle() {
        return stringField("orderCycle", "");
    }

    public IntPrefField addOrderDetailLimit() {
        // Falls back to 25 while unset, matching the DefaultInt in InterfacePref.
        return intField("addOrderDetailLimit", 25);
    }

    public BooleanPrefField addOrderFlg() {
        // Reads false until written, the opposite of the diableBankApp fallback.
        return booleanField("addOrderFlg", false);
    }

    public StringPrefField addOrderShowCat() {
        return stringField("addOrderShowCat", "");
    }

    public StringPrefField enterpriseID() {
        return stringField("enterpriseID", "");
    }

    public StringPrefField accountID() {
        return stringField("accountID", "");
    }

    public StringPrefField userTel() {
        return stringField("userTel", "");
    }

    public StringPrefField userName() {
        return stringField("userName", "");
    }

    public StringPrefField balance() {
        // balance is kept as text, not a number, so any arithmetic needs parsing by the caller.
        return stringField("balance", "");
    }

    public IntPrefField sharePayEnable() {
        // Stored as an int with fallback 0.
        return intField("sharePayEnable", 0);
    }

    public StringPrefField orderSharePay() {
        return stringField("orderSharePay", "");
    }

    public StringPrefField parentOrderSharePay() {
        return stringField("parentOrderSharePay", "");
    }

    public StringPrefField registerUsers() {
        // Like shopJSON, an unset registerUsers reads as "{}".
        return stringField("registerUsers", "{}");
    }

    /**
     * The editor's generic parameter is the editor itself, so each field's setter returns this
     * editor and calls can chain.
     */
    public static final class InterfacePrefEditor_ extends EditorHelper<InterfacePref_.InterfacePrefEditor_> {
        /**
         * Package-private, so only edit() creates editors for this file.
         */
        InterfacePrefEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> baseServerUrl() {
            // Editor fields carry only the key; the fallback values above play no part in writing.
            return stringField("baseServerUrl");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> serverUrl() {
            return stringField("serverUrl");
        }

        public BooleanPrefEditorField<InterfacePref_.InterfacePrefEditor_> diableBankApp() {
            return booleanField("diableBankApp");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> cdnUrl() {
            return stringField("cdnUrl");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> shopWebServerUrl() {
            return stringField("shopWebServerUrl");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> eSignUrl() {
            return stringField("eSignUrl");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> activationCode() {
            return stringField("activationCode");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> pinCode() {
            return stringField("pinCode");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> shopJSON() {
            return stringField("shopJSON");
        }

        public IntPrefEditorField<InterfacePref_.InterfacePrefEditor_> shopID() {
            // Uses intField so the stored type is int, matching what shopID() reads; a
            // SharedPreferences getter throws ClassCastException when a key holds a different
            // type.
            return intField("shopID");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> shopName() {
            return stringField("shopName");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> shopCode() {
            return stringField("shopCode");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> shopOrg() {
            return stringField("shopOrg");
        }

        public IntPrefEditorField<InterfacePref_.InterfacePrefEditor_> shopPaySetting() {
            return intField("shopPaySetting");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> shopAddress() {
            return stringField("shopAddress");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> shopTel() {
            return stringField("shopTel");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> orderCycle() {
            return stringField("orderCycle");
        }

        public IntPrefEditorField<InterfacePref_.InterfacePrefEditor_> addOrderDetailLimit() {
            // Once applied, the written value replaces the 25 fallback.
            return intField("addOrderDetailLimit");
        }

        public BooleanPrefEditorField<InterfacePref_.InterfacePrefEditor_> addOrderFlg() {
            return booleanField("addOrderFlg");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> addOrderShowCat() {
            return stringField("addOrderShowCat");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> enterpriseID() {
            return stringField("enterpriseID");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> accountID() {
            return stringField("accountID");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> userTel() {
            return stringField("userTel");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> userName() {
            return stringField("userName");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> balance() {
            return stringField("balance");
        }

        public IntPrefEditorField<InterfacePref_.InterfacePrefEditor_> sharePayEnable() {
            return intField("sharePayEnable");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> orderSharePay() {
            return stringField("orderSharePay");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> parentOrderSharePay() {
            return stringField("parentOrderSharePay");
        }

        public StringPrefEditorField<InterfacePref_.InterfacePrefEditor_> registerUsers() {
            // The last editor key; it must be spelled exactly like the registerUsers read key
            // above.
            return stringField("registerUsers");
        }
    }
}
