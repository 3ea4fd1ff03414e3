/*
 * Implements every NatpFileServerListener callback for receiving and downloading as an empty
 * method, so a subclass overrides only the events it handles.
 */
package cn.com.drabevia.eai.file.natp.listenerimpl;

import cn.com.drabevia.eai.file.natp.NatpFileServerListener;

public class NatpFileServerAdapter implements NatpFileServerListener {

	/**
	 * Declared to throw Exception so an override may throw checked exceptions.
	 */
	public void beginReceiveFile(Object source, String host, String file)
			throws Exception {

	}

	public void endReceiveFile(Object source, String host, String file) {

	}

	public void receiveFileErrHandler(Object source, String host, String file, Exception e) {

	}

	public void beginDownLoadFile(Object source, String host, String file) throws Exception {

	}

	public void endDownLoadFile(Object source, String host, String file) {

	}

	public void downloadFileErrHandlder(Object source, String host, 
			String file, Exception e) {

	}

}
