/*
 * Path string helpers: rtrvFileName returns the last name of a path that does not end in a slash
 * or backslash, and addDirSuff makes a directory string end with a separator.
 */
package cn.com.drabevia.eai.file.natp.listenerimpl;

import java.io.File;

public class FileTool {

	public static String rtrvFileName(String filePath) {
		String tmpFilePath = filePath.trim();

		String suff = tmpFilePath.substring(tmpFilePath.length() - 1);

		if (!"/".equals(suff) && !"\\".equals(suff)) { // 非目录
			File file = new File(tmpFilePath);

			return file.getName();
		}

		return null;
	}

	/**
	 * 把文件名改为文件路径,在普通文件路径后加上分隔符(separator)
	 */
	public static String addDirSuff(String dir) {

		String suff = dir.substring(dir.length() - 1);

		if ("/".equals(suff) || "\\".equals(suff)) { // 目录
			return dir;
		}

		return new StringBuffer(dir).append(File.separator).toString();
	}
}
