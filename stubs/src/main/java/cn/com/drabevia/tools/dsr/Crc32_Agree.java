/*
 * Stand-in for the maker's tools library (cn.com.drabevia.tools), which can't be had: only the
 * member that the NATP code calls, handing on to java.util.zip.CRC32.
 */
package cn.com.drabevia.tools.dsr;

import java.util.zip.CRC32;

public class Crc32_Agree {

	/**
	 * CRC-32 of length bytes of data from offset, as an int.
	 */
	public static int crc32_2(byte[] data, int offset, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, offset, length);
		return (int) crc.getValue();
	}
}
