/*
 * Declares the keys and defaults of the interface preferences store, mixing strings, ints and
 * booleans.
 */
package cn.valrolor.shopkeeper.pref;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface InterfacePref {

    /**
     * The only URL key with a non-empty default, so an unset value reads as this placeholder host.
     */
    @DefaultString("server.example")
    String baseServerUrl();

    @DefaultString("")
    String serverUrl();

    /**
     * Defaults to true, while the other boolean, addOrderFlg, defaults to false.
     */
    @DefaultBoolean(true)
    boolean diableBankApp();

    @DefaultString("")
    String cdnUrl();

    @DefaultString("")
    String shopWebServerUrl();

    @DefaultString("")
    String eSignUrl();

    @DefaultString("")
    String activationCode();

    @DefaultString("")
    String pinCode();

    /**
     * Defaults to "{}", text that parses as an empty JSON object; registerUsers uses the same
     * default.
     */
    @DefaultString("{}")
    String shopJSON();

    @DefaultInt(0)
    int shopID();

    @DefaultString("")
    String shopName();

    @DefaultString("")
    String shopCode();

    @DefaultString("")
    String shopOrg();

    @DefaultInt(0)
    int shopPaySetting();

    @DefaultString("")
    String shopAddress();

    @DefaultString("")
    String shopTel();

    @DefaultString("")
    String orderCycle();

    /**
     * The only int here with a non-zero default.
     */
    @DefaultInt(25)
    int addOrderDetailLimit();

    @DefaultBoolean(false)
    boolean addOrderFlg();

    @DefaultString("")
    String addOrderShowCat();

    @DefaultString("")
    String enterpriseID();

    @DefaultString("")
    String accountID();

    @DefaultString("")
    String userTel();

    @DefaultString("")
    String userName();

    @DefaultString("")
    String balance();

    /**
     * Stored as an int rather than a boolean, so callers compare it against numbers.
     */
    @DefaultInt(0)
    int sharePayEnable();

    @DefaultString("")
    String orderSharePay();

    @DefaultString("")
    String parentOrderSharePay();

    @DefaultString("{}")
    String registerUsers();
}
