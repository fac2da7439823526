/*
 * Declares the keys and defaults of a settings store holding strings, ints and booleans.
 */
package cn.valrolor.shopkeeper.pref;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface SettingPref {

    /**
     * 微信商家号
     */
    String wechatMchId();

    /**
     * wechatMchId and these three strings carry no default annotation, unlike every other key
     * here, so their fallback comes from the generator.
     */
    String wechatAppId();

    String wechatAppSecret();

    String wechatAppKey();

    /**
     * Both price-alert bounds fall back to 0, so an unset min and max read as equal.
     */
    @DefaultInt(0)
    int priceAlertMin();

    @DefaultInt(0)
    int priceAlertMax();

    @DefaultInt(0)
    int orderMethod();

    @DefaultString("")
    String testShops();

    /**
     * show_price_to_shop, showPrice, showTotal and return_order_enable default to true; the other
     * booleans default to false.
     */
    @DefaultBoolean(true)
    boolean show_price_to_shop();

    @DefaultBoolean(false)
    boolean enable_num_split();

    @DefaultBoolean(true)
    boolean showPrice();

    @DefaultBoolean(true)
    boolean showTotal();

    @DefaultBoolean(true)
    boolean return_order_enable();

    @DefaultString("")
    String shopCustomName();

    @DefaultString("")
    String agentCustomName();

    @DefaultString("")
    String loadingPage();

    @DefaultString("")
    String titleLogo();

    @DefaultString("")
    String info_link();

    @DefaultBoolean(false)
    boolean hide_campaign_alert();

    @DefaultString("")
    String app_pay();

    @DefaultBoolean(false)
    boolean showMaterialImage();

    /**
     * orderStart and orderEnd are plain strings defaulting to empty, so any parsing is left to
     * callers.
     */
    @DefaultString("")
    String orderStart();

    @DefaultString("")
    String orderEnd();

    @DefaultBoolean(false)
    boolean order_detail_memo();
}
