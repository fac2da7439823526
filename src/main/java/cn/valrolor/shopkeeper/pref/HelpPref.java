/*
 * Declares four string keys of one preferences store; collect defaults to "[]" and the rest to an
 * empty string.
 */
package cn.valrolor.shopkeeper.pref;

import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface HelpPref {

    @DefaultString("")
    String instruction();

    @DefaultString("")
    String orderRule();

    @DefaultString("")
    String contact();

    @DefaultString("[]")
    String collect();

}
