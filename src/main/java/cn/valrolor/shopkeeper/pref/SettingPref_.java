/*
 * Wraps one private SharedPreferences file in typed field objects: each reader method on
 * SettingPref_ pairs a key with its default, and each method on the nested editor returns a field
 * bound to the same key. Values are read through the returned field's get(). Writes go through
 * edit(), then a chain of editor field calls, then apply() on the editor. Keys are plain strings
 * repeated in both halves, so reader and editor must spell a key identically or a write lands
 * under a key no reader consults. LimitTimeUtils reads orderEnd from here to decide when its
 * countdown runs.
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

/**
 * Typed accessors over the "SettingPref" preferences file. Each getter returns the listed default
 * while its key is absent, so a fresh install reads orderMethod as 0, showPrice, showTotal,
 * show_price_to_shop and return_order_enable as true, and every other flag as false.
 */
public final class SettingPref_ extends SharedPreferencesHelper {
    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app can open the file named SettingPref. Every
     * instance built from any Context opens that same named file.
     */
    public SettingPref_(Context context) {
        super(context.getSharedPreferences("SettingPref", 0));
    }

    /**
     * Each call creates a fresh editor over the same preferences, and nothing changes until that
     * editor is applied. Edits made on two separate editors are therefore committed independently
     * of each other.
     */
    public SettingPref_.SettingPrefEditor_ edit() {
        return new SettingPref_.SettingPrefEditor_(this.getSharedPreferences());
    }

    public StringPrefField shopCustomName() {
        return this.stringField("shopCustomName", "");
    }

    public StringPrefField agentCustomName() {
        return this.stringField("agentCustomName", "");
    }

    public IntPrefField orderMethod() {
        return this.intField("orderMethod", 0);
    }

    /**
     * Stored as HH:mm text; with the orderEnd default it spans the whole day.
     */
    public StringPrefField orderStart() {
        return this.stringField("orderStart", "00:00");
    }

    /**
     * Appended to today's date and parsed with Formatter.dateTimeShort in LimitTimeUtils, so a
     * value not in HH:mm form makes that parse fail and no countdown is started.
     */
    public StringPrefField orderEnd() {
        return this.stringField("orderEnd", "23:59");
    }

    public BooleanPrefField showMaterialImage() {
        return this.booleanField("showMaterialImage", false);
    }

    public BooleanPrefField showPrice() {
        return this.booleanField("showPrice", true);
    }

    public BooleanPrefField showTotal() {
        return this.booleanField("showTotal", true);
    }

    public IntPrefField priceAlertMin() {
        return this.intField("priceAlertMin", 0);
    }

    public IntPrefField priceAlertMax() {
        return this.intField("priceAlertMax", 0);
    }

    public StringPrefField loadingPage() {
        return this.stringField("loadingPage", "");
    }

    public StringPrefField titleLogo() {
        return this.stringField("titleLogo", "");
    }

    public StringPrefField wechatAppId() {
        return this.stringField("wechatAppId", "");
    }

    public StringPrefField wechatAppSecret() {
        return this.stringField("wechatAppSecret", "");
    }

    public StringPrefField wechatMchId() {
        return this.stringField("wechatMchId", "");
    }

    public StringPrefField wechatAppKey() {
        return this.stringField("wechatAppKey", "");
    }

    /**
     * The other string keys default to empty text, but this one defaults to the two-character text
     * [].
     */
    public StringPrefField testShops() {
        return this.stringField("testShops", "[]");
    }

    public StringPrefField app_pay() {
        return this.stringField("app_pay", "");
    }

    public BooleanPrefField show_price_to_shop() {
        return this.booleanField("show_price_to_shop", true);
    }

    public BooleanPrefField order_detail_memo() {
        return this.booleanField("order_detail_memo", false);
    }

    public BooleanPrefField return_order_enable() {
        return this.booleanField("return_order_enable", true);
    }

    public BooleanPrefField enable_num_split() {
        return this.booleanField("enable_num_split", false);
    }

    public BooleanPrefField hide_campaign_alert() {
        return this.booleanField("hide_campaign_alert", false);
    }

    public StringPrefField info_link() {
        return this.stringField("info_link", "");
    }

    /**
     * Builder-style writer: each field method returns a typed editor field whose setter hands back
     * this editor, so several keys can be set in one chain before it is applied. Editor fields
     * carry no defaults, so an absent key stays absent until written.
     */
    public static final class SettingPrefEditor_ extends EditorHelper<SettingPrefEditor_> {
        /**
         * Package-private, so code outside this package obtains an editor only through
         * SettingPref_.edit().
         */
        SettingPrefEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<SettingPrefEditor_> shopCustomName() {
            return this.stringField("shopCustomName");
        }

        public StringPrefEditorField<SettingPrefEditor_> agentCustomName() {
            return this.stringField("agentCustomName");
        }

        public IntPrefEditorField<SettingPrefEditor_> orderMethod() {
            return this.intField("orderMethod");
        }

        public StringPrefEditorField<SettingPrefEditor_> orderStart() {
            return this.stringField("orderStart");
        }

        /**
         * The key text must stay equal to the reader's orderEnd, since LimitTimeUtils reads that
         * key to find the cut-off.
         */
        public StringPrefEditorField<SettingPrefEditor_> orderEnd() {
            return this.stringField("orderEnd");
        }

        public BooleanPrefEditorField<SettingPrefEditor_> showMaterialImage() {
            return this.booleanField("showMaterialImage");
        }

        public BooleanPrefEditorField<SettingPrefEditor_> showPrice() {
            return this.booleanField("showPrice");
        }

        public BooleanPrefEditorField<SettingPrefEditor_> showTotal() {
            return this.booleanField("showTotal");
        }

        public IntPrefEditorField<SettingPrefEditor_> priceAlertMin() {
            return this.intField("priceAlertMin");
        }

        public IntPrefEditorField<SettingPrefEditor_> priceAlertMax() {
            return this.intField("priceAlertMax");
        }

        public StringPrefEditorField<SettingPrefEditor_> loadingPage() {
            return this.stringField("loadingPage");
        }

        public StringPrefEditorField<SettingPrefEditor_> titleLogo() {
            return this.stringField("titleLogo");
        }

        public StringPrefEditorField<SettingPrefEditor_> wechatAppId() {
            return this.stringField("wechatAppId");
        }

        public StringPrefEditorField<SettingPrefEditor_> wechatAppSecret() {
            return this.stringField("wechatAppSecret");
        }

        public StringPrefEditorField<SettingPrefEditor_> wechatMchId() {
            return this.stringField("wechatMchId");
        }

        public StringPrefEditorField<SettingPrefEditor_> wechatAppKey() {
            return this.stringField("wechatAppKey");
        }

        public StringPrefEditorField<SettingPrefEditor_> testShops() {
            return this.stringField("testShops");
        }

        public StringPrefEditorField<SettingPrefEditor_> app_pay() {
            return this.stringField("app_pay");
        }

        public BooleanPrefEditorField<SettingPrefEditor_> show_price_to_shop() {
            return this.booleanField("show_price_to_shop");
        }

        public BooleanPrefEditorField<SettingPrefEditor_> order_detail_memo() {
            return this.booleanField("order_detail_memo");
        }

        public BooleanPrefEditorField<SettingPrefEditor_> return_order_enable() {
            return this.booleanField("return_order_enable");
        }

        public BooleanPrefEditorField<SettingPrefEditor_> enable_num_split() {
            return this.booleanField("enable_num_split");
        }

        public BooleanPrefEditorField<SettingPrefEditor_> hide_campaign_alert() {
            return this.booleanField("hide_campaign_alert");
        }

        public StringPrefEditorField<SettingPrefEditor_> info_link() {
            return this.stringField("info_link");
        }
    }
}
