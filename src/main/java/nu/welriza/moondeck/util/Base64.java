/*
 * Encodes bytes as standard padded Base64. Each group of three input bytes becomes four characters
 * from the 64-symbol table, and the String overload wraps the char-array form, which encodes the
 * first len bytes.
 */
package nu.welriza.moondeck.util;

public class Base64 {
	private static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	public static String encode(byte[] b) {
		return new String(encode(b, b.length));
	}	
	
	public static char[] encode(byte[] i, int len) {
		// olen is the count of real characters, and later slots get '='. Example: len 1 gives olen
		// (4+2)/3 = 2, so output positions 2 and 3 are padding.
		int olen = ((len * 4 + 2) / 3);	    
		char[] o = new char[((len + 2) / 3) * 4];
		int ip = 0;
		int op = 0;
		
		while (ip < len) {
			int i0 = i[ip++] & 0xff;
			int i1 = ip < len ? i[ip++] & 0xff : 0;
			int i2 = ip < len ? i[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;
			o[op++] = ALPHABET[o0];
			o[op++] = ALPHABET[o1];
			o[op] = op < olen ? ALPHABET[o2] : '='; op++;
			o[op] = op < olen ? ALPHABET[o3] : '='; op++;
		}		
		
		return o;
	}
}
