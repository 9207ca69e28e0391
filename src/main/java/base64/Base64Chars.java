package base64;

/**
 * The standard Base64 alphabet (RFC 4648) and its padding character.
 */
public class Base64Chars {
	/**
	 * The index of a character in this string is its 6-bit value, 0 to 63.
	 */
	public static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	public static final char pad = '=';
}
