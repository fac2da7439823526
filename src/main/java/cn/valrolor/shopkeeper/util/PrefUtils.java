/*
 * Copies a shop-info JSON object into the InterfacePref_ preferences in one editor chain. The raw
 * JSON is stored whole, and selected fields go to typed keys. Nested user and order-cycle values
 * are written only when those objects exist, and apply saves asynchronously.
 */
package cn.valrolor.shopkeeper.util;

import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_.InterfacePrefEditor_;

import org.json.JSONObject;

public class PrefUtils {
	public static void saveShopInfo(InterfacePref_ interfacePref, JSONObject shopInfo) {
		// Missing ints read as 0 unless a default is given. disable_bank_app defaults to 1, so
		// true. add_order_detail_limit defaults to 25, and add_order_flg to 0, so false. Any value
		// above 0 counts as true.
		InterfacePrefEditor_ editor = interfacePref.edit()
				.diableBankApp().put(shopInfo.optInt("disable_bank_app", 1) > 0).shopJSON()
						.put(shopInfo.toString()).shopID().put(shopInfo.optInt("id"))
								.shopName().put(shopInfo.optString("shop_name")).shopCode()
								.put(shopInfo.optString("shop_code")).shopOrg()
								.put(shopInfo.optString("str_supsalorg")).shopAddress()
								.put(shopInfo.optString("address")).balance()
								.put(shopInfo.optString("balance")).shopPaySetting()
								.put(shopInfo.optInt("shop_pay_setting")).shopWebServerUrl()
								.put(shopInfo.optString("shop_web_server")).eSignUrl()
								.put(shopInfo.optString("e_sign_url")).cdnUrl()
								.put(shopInfo.optString("cdn_url")).sharePayEnable()
								.put(shopInfo.optInt("share_pay_enable")).orderSharePay()
								.put(shopInfo.optString("order_share_pay")).parentOrderSharePay()
								.put(shopInfo.optString("parent_order_share_pay"))
								.addOrderDetailLimit()
								.put(shopInfo.optInt("add_order_detail_limit", 25)).addOrderFlg()
								.put(shopInfo.optInt("add_order_flg", 0) > 0).addOrderShowCat()
								.put(shopInfo.optString("add_order_show_cat"));
		// Without a user object, the stored userName and shopTel keep their earlier values rather
		// than being cleared.
		JSONObject user = shopInfo.optJSONObject("user");
		if (user != null) {
			editor.userName().put(user.optString("name")).shopTel().put(user.optString("tel"));
		}
		JSONObject orderCycle = shopInfo.optJSONObject("order_cycle");
		if (orderCycle != null) {
			editor.orderCycle().put(orderCycle.optString("name"));
		}
		editor.apply();
	}
}
