package nu.welriza.moondeck.util;

public class BaseEncoder {
	protected String alphabetString;
	protected char[] alphabet;
	protected int base_count;
	
	public BaseEncoder(String a) {
		alphabetString = a;
		alphabet = a.toCharArray();
		base_count = alphabet.length;
	}
	
	/**
	 * Decode a string to a long
	 * @param s String to decode
	 * @return long
	 */
	public long decode(String s)
	{	
		long decoded_int = 0;
		long multi = 1;
		
		while (s.length() > 0) {
			String digit = s.substring(s.length() - 1);
			// A character not in the alphabet gives lastIndexOf -1 and subtracts multi instead of
			// failing. An empty string decodes to 0, and long inputs overflow silently.
			decoded_int += multi * alphabetString.lastIndexOf(digit);
			multi = multi * base_count;
			s = s.substring(0, s.length() - 1);
		}
		
		return decoded_int;
	}
}
