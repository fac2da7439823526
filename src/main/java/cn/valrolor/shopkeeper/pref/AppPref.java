/*
 * Declares the keys, value types and defaults of one preferences store; AppPref_ maps each method
 * here to a same-named key with the same default.
 */
package cn.valrolor.shopkeeper.pref;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultLong;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface AppPref {

    @DefaultString("")
    String syncDate();

    @DefaultString("")
    String username();

    @DefaultString("")
    String password();

    /**
     * These longs read as 0 until first written.
     */
    @DefaultLong(0)
    long rememberPasswordTime();

    @DefaultLong(0)
    long cachedOrderDetailTime();

    @DefaultLong(0)
    long cachedOrderDetailAddFlg();

    @DefaultLong(0)
    long lastSubmitOrderTime();

    @DefaultLong(0)
    long loginTime();

    @DefaultInt(0)
    int loginUserID();

    @DefaultString("")
    String loginUserName();

    /**
     * The only boolean here that defaults to true, so an unset key reads as true.
     */
    @DefaultBoolean(true)
    boolean show_recommend_num();

    @DefaultBoolean(false)
    boolean read_private_policy();

}
