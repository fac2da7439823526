/*
 * Splits a hex string into chunks of up to 256 digits, raises each to the fixed exponent modulo
 * the fixed modulus, and joins the resulting bytes as text in the default charset.
 */
package cn.valrolor.shopkeeper.util;

import java.math.BigInteger;

public class RSA {

	public static String publicExponent =  "65537";

	public static String mod = "161466025936977914209414524316335901354497737029860374643802880740614898940127405484662369447839888460424050950155584944841096944060406217882248189149720666301411938479316274297491128850144536079763580794414710525424477179444150921796248189886779111301389725013349115479960861798826536107688730364580063464467";

	public String DecryptString(String dataStr) {
		BigInteger e = new BigInteger(publicExponent);
		BigInteger n = new BigInteger(mod);
		
		int length = dataStr.length();
		int c = 256;
		// Chunk count is the length over 256, rounded up: 600 digits give chunks of 256, 256 and
		// 88.
		int group = (length % c == 0) ? (length / c) : (length / c + 1);
		String result = "";
		for (int i = 0; i < group; i++) {
			c = (length < 256) ? length : c;
			String tempStr = dataStr.substring(256 * i, 256 * i + c);
			BigInteger data = new BigInteger(tempStr, 16);
			BigInteger decrypted = data.modPow(e, n);
			result += new String(decrypted.toByteArray());
			length = length - c;
		}
		return result;
	}
}
