package cn.com.drabevia.eai.file.natp.listenerimpl;

import cn.com.drabevia.eai.file.natp.NatpFileServerHandler;

public class NatpFileServerLstrChgDir extends NatpFileServerAdapter {

	private String localDir;

	public void beginReceiveFile(Object source, String host,
			String file) throws Exception {
		// A path ending in a slash yields null, which StringBuffer appends as the text "null".
		String fileName_ = FileTool.rtrvFileName(file);

		// 把接收文件放到本地目录下
		NatpFileServerHandler handler = (NatpFileServerHandler) source;
		handler.setLocalFile(new StringBuffer(
				FileTool.addDirSuff(this.localDir)).append(fileName_)
						.toString());

	}
	

	public String getLocalDir() {
		return localDir;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

}
