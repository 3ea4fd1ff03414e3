/*
 * Stand-in for the maker's tools library (cn.com.drabevia.tools), which can't be had: only the
 * members that the NATP code calls.
 */
package cn.com.drabevia.tools;

public class StringTool {

	/**
	 * The bytes as rows of 16 in hex, each row led by its offset, for the trace log.
	 */
	public static String toHexTable(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			if (i % 16 == 0) {
				if (i > 0)
					sb.append('\n');
				sb.append(String.format("%08X:", i));
			}
			sb.append(String.format(" %02X", data[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The two arrays joined, a first.
	 */
	public static byte[] addBytes(byte[] a, byte[] b) {
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}
}
