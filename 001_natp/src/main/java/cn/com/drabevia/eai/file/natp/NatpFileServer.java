/*
 * Reads port and localDir from ./config/server.property, creates localDir, then serves connections
 * one at a time on the calling thread. Each accepted socket gets a new NatpFileServerHandler with
 * a NatpFileServerLstrChgDir listener set to localDir. A failure on one connection is logged and
 * does not stop the loop.
 */
package cn.com.drabevia.eai.file.natp;

import cn.com.drabevia.eai.file.natp.listenerimpl.NatpFileServerLstrChgDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * NATP文件服务器启动程序，参数从./config/server.property读取(port, localDir)，
 * 逐个处理连接，上传文件放到localDir下
 */
public class NatpFileServer {
	private static final Log logger = LogFactory.getLog(NatpFileServer.class);

	/**
	 * 逐个接收连接并交给NatpFileServerHandler处理
	 */
	static void serve(ServerSocket server, String localDir) throws IOException {
		while (true) {
			Socket socket = server.accept();
			try {
				NatpFileServerHandler handler = new NatpFileServerHandler(socket);
				NatpFileServerLstrChgDir listener = new NatpFileServerLstrChgDir();
				listener.setLocalDir(localDir);
				handler.addListener(listener);
				handler.handler();
			} catch (Exception e) {
				logger.error("处理连接失败", e);
			} finally {
				// Closed in finally so that a failed transfer still releases its socket before the
				// loop blocks in accept again.
				socket.close();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		FileInputStream fis = new FileInputStream(new File("./config/server.property"));
		p.load(fis);
		fis.close();
		// A missing port key gives null here, and parseInt then throws NumberFormatException
		// before any socket is opened.
		int port = Integer.parseInt(p.getProperty("port"));
		String localDir = p.getProperty("localDir");
		new File(localDir).mkdirs();
		logger.info(new StringBuffer("NATP文件服务器启动. 端口:").append(port)
				.append(" 接收目录:").append(localDir).toString());
		serve(new ServerSocket(port), localDir);
	}
}
