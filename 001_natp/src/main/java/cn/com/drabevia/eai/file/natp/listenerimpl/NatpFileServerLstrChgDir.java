/*
 * Receive listener that, as a file transfer begins, points the handler's local file at the
 * configured directory plus the incoming file's last name.
 */
package cn.com.drabevia.eai.file.natp.listenerimpl;

import cn.com.drabevia.eai.file.natp.NatpFileServerHandler;

public class NatpFileServerLstrChgDir extends NatpFileServerAdapter {

	private String localDir;

	public void beginReceiveFile(Object source, String host,
			String file) throws Exception {
		String fileName = FileTool.rtrvFileName(file);
		if (fileName == null) // 以斜杠结尾的路径没有文件名
			throw new Exception("文件路径错误");

		// 把接收文件放到本地目录下
		NatpFileServerHandler handler = (NatpFileServerHandler) source;
		// With localDir "/data" and file "in/a.txt" on Unix, the local file becomes "/data/a.txt".
		handler.setLocalFile(new StringBuffer(
				FileTool.addDirSuff(this.localDir)).append(fileName)
						.toString());

	}
	

	public String getLocalDir() {
		return localDir;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

}
