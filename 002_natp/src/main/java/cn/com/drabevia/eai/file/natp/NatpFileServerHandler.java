/*
 * Serves one NATP file-transfer exchange per handler() call. It reads a length-prefixed,
 * CRC-checked request, then either receives an uploaded file (type 0x10) or streams a local file
 * back (type 0x00). Every frame it reads or writes is a 4-byte big-endian length followed by a
 * body: byte 0 is version 0x02, byte 1 is the packet type, and the last four bytes are a CRC over
 * the rest of the body. serveRequest drives the exchange by sending one status reply and then
 * looping over data packets through recvUpDataRequestPackage or recvDownDataRequestPackage until
 * the peer or the file signals the last chunk. Listeners are notified before a transfer, after it,
 * and when it fails, while clienthost, localFile and action carry the current request's state
 * between these steps.
 */
package cn.com.drabevia.eai.file.natp;

import cn.com.drabevia.tools.StringTool;
import cn.com.drabevia.tools.dsr.Crc32_Agree;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * NATP文件传输协议，服务器端接收工作类 <br>
 * 文件下载请求报文:
 * 
 * <pre>
 * 0             10            1         2          3
 * 012345678901234567890123456789012345678901234567890
 * VV TT 000 主机名    000000 相对路径000000000000000
 * 000000000000000000000000000000000000000000000000000
 * 000000000000000000000000000000000000000000000000000
 * 000000000000000000000000000000000000000000000000000
 * 000000000000000000000000000000000000000000000000000
 * 000000000000000000000000000000000000000000000000000
 * 000000000000000000000000000000000000000000000
 * 
 * VV:2位,报文版本号(=02)。
 * TT:2位,包类型 
 * 000:预留字段，用空格填充
 * :15字节 ,用于指出客户的主机名。
 * :100字节 ,用于指出需要下载的文件在下载服务器上的相对路径。
 *  000000：enough。
 * </pre>
 * 
 * 类型的定义如下: <br>
 * 00 下载请求包 <br>
 * 01 下载应答包 <br>
 * 02 下载数据请求包 <br>
 * 03 下载数据应答包 <br>
 * 10 上传请求包 <br>
 * 11 上传应答包 <br>
 * 12 上传数据请求包 <br>
 * 13 上传数据应答包 <br>
 */
public class NatpFileServerHandler {
	private static final Log logger = LogFactory.getLog(NatpFileServerHandler.class);

    private static final long serialVersionUID = 1L;

	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Only read by handler(), and only for a stream the constructor did not receive. The stream
	 * constructor leaves it null, so both streams must be non-null in that case.
	 */
	private Socket socket;
	
	// 是否接收请求
	private boolean isReceive = true;
	
	// 是否接收下载请求
	private boolean isDownload = true;
	
	// 单包最大长度
	private int maxLen = 400 * 1024;	
	
	// 缓存文件名
	private String localFile;
	
	/**
	 * Client host name taken from the 15 bytes at offset 7 of the request and trimmed; passed to
	 * listeners and log messages.
	 */
	private String clienthost;
	
	
	/**
	 * Only used in the oversize-packet log message, so while the first request is being read it
	 * still holds the previous request's value, or null.
	 */
	private String action;
	
	// 监听器
	private Set listeners = new LinkedHashSet();

	/**
	 * 构造器
	 * 
	 * @param socket
	 */
	public NatpFileServerHandler(Socket socket) {
		this.socket = socket;
	}

	/**
	 * 构造器
	 * 
	 * @param inputStream 输入流
	 * @param outputStream 输出流
	 */
	public NatpFileServerHandler(InputStream inputStream, OutputStream outputStream) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	
	
	/**
	 * 处理socket
	 */
	public void handler() throws Exception {

		// Streams given to the constructor take precedence; the socket supplies only a missing
		// one.
		if (this.inputStream == null)
			inputStream = socket.getInputStream();
		if (this.outputStream == null)
			this.outputStream = socket.getOutputStream();

		serveRequest(inputStream, outputStream);
		
	}

	
	/**
	 * 
	 * add listener
	 * 
	 * @param listener
	 */
	public synchronized void addListener(NatpFileServerListener listener) {
		// LinkedHashSet keeps listeners in registration order and ignores a listener added twice;
		// add and remove both lock on the handler.
		listeners.add(listener);
	}
	
	
	
	/**
	 * 
	 * 
	 * @param listener
	 */
	public synchronized void removeListener(NatpFileServerListener listener) {
		listeners.remove(listener);
	}


	/**
	 * 服务器端接收处理
	 * 
	 * @param inputStream
	 *            输入流
	 * @param outputStream
	 *            输出流
	 */
	private void serveRequest(InputStream inputStream, OutputStream outputStream) throws Exception {

		// 接收协议包
		byte[] allDatas = recvProtocolRequestPackage(inputStream);
		if (logger.isTraceEnabled())
			logger.trace("接收请求协议包:\n" + StringTool.toHexTable(allDatas));

		// Byte 1 selects the branch; recvProtocolRequestPackage has already checked that byte 0 is
		// 0x02.
		byte packtype = allDatas[1];// 包类型
		if (packtype == 0x10) { // 上传请求
			// 动作:上传
			this.action = "上传";
			
			/***************************************************************************************************************/
			// 从请求包中提取客户机主机名
			byte[] hostName = new byte[15];
			// The host name is 15 bytes at offset 7 and the path is 100 bytes at offset 22, so the
			// body must be at least 122 bytes. new String uses the platform default charset, and
			// trim() strips zero or space padding.
			System.arraycopy(allDatas, 7, hostName, 0, 15);
			clienthost = new String(hostName).trim();
			/***************************************************************************************************************/
			// 从请求包中提取文件路径
			byte[] filepath = new byte[100];
			System.arraycopy(allDatas, 22, filepath, 0, 100);
			localFile = new String(filepath).trim();
			/***************************************************************************************************************/

			byte type = 0x11;
			// 是否接收上传文件
			if (!isReceive()) {
				logger.error(new StringBuffer("上传文件请求失败. 原因：不允许上传文件. 主机名:").append(
						this.clienthost).append("文件路径:").append(localFile).append("]")
						.toString());
				// A refusal is answered with a type 0x11 reply carrying code 0014, and no data
				// packets are read.
				String retcode = "0014";// 0014
				String retinfo = "不允许上传文件";
				sendProtocolReplyPackage(outputStream, type, retcode, retinfo);
				return;
			}

			if (logger.isInfoEnabled())
				logger.info(new StringBuffer("接收文件上传请求. 主机名：[").append(
						this.clienthost).append("] 文件上传路径:").append(localFile).toString());
			
			// Normalized absolute paths and paths that climb above the working directory are
			// answered with code 0003.
			if (!isRelativePath(localFile)) {
				logger.error(new StringBuffer("文件上传失败. 文件路径错误[").append(localFile).append("]").toString());
				sendProtocolReplyPackage(outputStream, type, "0003", "文件路径错误");
				return;
			}
			
			// listeners
			for (Iterator itr = listeners.iterator(); itr.hasNext();) {
				NatpFileServerListener listener = (NatpFileServerListener) itr.next();
				try {
					// A listener vetoes the upload by throwing. The first exception stops the
					// loop, so later listeners are not called, and its message (or toString when
					// the message is null) is sent back with code 0015. A listener may also
					// replace localFile through setLocalFile here.
					listener.beginReceiveFile(this, clienthost, localFile);
				
				} catch (Exception e) {
					String retcode = "0015";
					String retinfo = e.getMessage() == null ? e.toString() : e.getMessage();
					sendProtocolReplyPackage(outputStream, type, retcode, retinfo);
					logger.error("文件上传失败. ", e);
					return;
				}
			}
			
			// The file is opened after the listeners ran, so it uses whatever localFile they left.
			// A relative path resolves against the JVM working directory.
			File upfile = new File(localFile);
			FileOutputStream fos = null;

			String retcode = "0000";
			String retinfo = "文件可以上传";
			try {
				// Opening creates or truncates the file and comes before the 0000 reply, so an
				// unopenable path is reported as 0003 before the client sends any data.
				fos = new FileOutputStream(upfile);
			
				// 服务器发出应答包	
				sendProtocolReplyPackage(outputStream, type, retcode, retinfo);
			
				
				// 接收上传数据请求包
				while (true) {
					// Each call consumes and acknowledges one data packet; the loop ends when a
					// packet's byte 2 is not 0x01.
					if (!recvUpDataRequestPackage(fos, inputStream, outputStream)) {
						break;
					}
				}
				
				if (logger.isInfoEnabled()) {
					logger.info(new StringBuffer("文件上传成功. 主机名：[")
					.append(this.clienthost).append("] 文件上传路径:").append(localFile).toString());
				}
				
				// listeners
				for (Iterator itr = listeners.iterator(); itr.hasNext();) {
					NatpFileServerListener listener = (NatpFileServerListener) itr.next();
					try {
						// Failures here are only logged, because the file is already written and
						// every packet acknowledged.
						listener.endReceiveFile(this, clienthost, localFile);
					} catch (Exception e) {
						logger.error("接收文件后续处理失败", e);
					}
				}
				
			} catch (FileNotFoundException e) {
				logger.error(new StringBuffer("文件上传失败. 文件路径错误[")
						.append(this.localFile).append("]").toString(), e);
				retcode = "0003";
				retinfo = "文件路径错误";
				
				// listeners
				for (Iterator itr = listeners.iterator(); itr.hasNext();) {
					NatpFileServerListener listener = (NatpFileServerListener) itr.next();
					try {
						listener.receiveFileErrHandler(this, clienthost, this.localFile, e);
					} catch (Exception ee) {
						logger.error("错误处理失败", ee);
					}
				}
				
				// Error listeners are told first, then the 0003 reply is sent, and the method
				// returns normally instead of throwing.
				sendProtocolReplyPackage(outputStream, type, retcode, retinfo);
				
				return ;
			} catch (Exception e) {
				logger.error("文件上传失败", e);
				
				// listeners
				for (Iterator itr = listeners.iterator(); itr.hasNext();) {
					NatpFileServerListener listener = (NatpFileServerListener) itr.next();
					try {
						listener.receiveFileErrHandler(this, clienthost, this.localFile, e);
					} catch (Exception ee) {
						logger.error("错误处理失败", ee);
					}
				}
				
				// Other failures send no reply to the client; after error listeners are notified,
				// the exception propagates to handler()'s caller.
				throw e;
			} finally
			{
				// Closing in finally releases the file on success, on the 0003 path and on a
				// rethrown error.
				if (fos != null)
					fos.close();
			}
			
			
			
		} else if (packtype == 0x00) { // 下载请求

			// 动作:下载
			this.action = "下载";
			
			/***************************************************************************************************************/
			// 从请求包中提取客户机主机名
			byte[] hostName = new byte[15];
			System.arraycopy(allDatas, 7, hostName, 0, 15);
			clienthost = new String(hostName).trim();
			/***************************************************************************************************************/
			// 从请求包中提取文件路径
			byte[] filepath = new byte[100];
			System.arraycopy(allDatas, 22, filepath, 0, 100);
			localFile = new String(filepath).trim();
			/***************************************************************************************************************/
			
			byte type = 0x01;
			// 是否接收下载请求
			if (!isDownload()) {
				this.logger.error(new StringBuffer("下载文件请求失败. 原因：不允许下载文件. 主机名:").append(
						this.clienthost).append("文件路径:").append(localFile).append("]")
						.toString());
				
				// Same refusal as the upload branch, but with reply type 0x01.
				String retcode = "0014";// 0014
				String retinfo = "不允许下载文件";
				sendProtocolReplyPackage(outputStream, type, retcode, retinfo);
				return;
			}

			if (logger.isInfoEnabled())
				logger.info(new StringBuffer("接收文件下载请求. 主机名:[").append(
						this.clienthost).append("] 文件下载路径:").append(localFile).toString());
			
			if (!isRelativePath(localFile)) {
				logger.error(new StringBuffer("文件下载失败. 文件路径错误[").append(localFile).append("]").toString());
				sendProtocolReplyPackage(outputStream, type, "0003", "文件路径错误");
				return;
			}
			
			// listeners
			for (Iterator itr = listeners.iterator(); itr.hasNext();) {
				NatpFileServerListener listener = (NatpFileServerListener) itr.next();
				try {
					// As with upload, the first listener that throws aborts the download with code
					// 0015.
					listener.beginDownLoadFile(this, clienthost, localFile);
				} catch (Exception e) {
					logger.error("文件上传失败. ", e);
					
					String retcode = "0015";
					String retinfo = e.getMessage() == null ? e.toString() : e.getMessage();
					sendProtocolReplyPackage(outputStream, type, retcode, retinfo);
					return;
				}
			}
	
			File downfile = new File(localFile);
			FileInputStream fis = null;
			
			String retcode = "0000";
			String retinfo = "文件可以下载";
			try {
				// A FileNotFoundException from this open is raised before the 0000 reply goes out
				// and is reported to the client as 0003.
				fis = new FileInputStream(downfile);
				
				// 服务器发出应答包
				sendProtocolReplyPackage(outputStream, type, retcode, retinfo);
				
				// 接收下载数据请求包
				int index = 1;
				while (true) {
					// index starts at 1 and is incremented after each call, so reply packets are
					// numbered 1, 2, 3 and onward.
					if (!recvDownDataRequestPackage(fis, inputStream, outputStream,
							index++)) {
						break;
					}
				}
				
				if (logger.isInfoEnabled())
					logger.info(new StringBuffer("文件下载成功. 主机名:[").append(
							this.clienthost).append("] 文件下载路径:").append(localFile).toString());
				
				// listeners
				for (Iterator itr = listeners.iterator(); itr.hasNext();) {
					NatpFileServerListener listener = (NatpFileServerListener) itr.next();
					try {
						listener.endDownLoadFile(this, clienthost, localFile);
					} catch (Exception e) {
						logger.error("文件上传后续操作失败. ", e);
					}
				}
				
				
			} catch (FileNotFoundException e) {
				if (logger.isWarnEnabled())
					logger.warn(new StringBuffer("文件下载失败. 文件不存在[").append(
							this.localFile).append("]").toString(), e);

				retcode = "0003";
				retinfo = "文件不存在  ";
				
				// listeners
				for (Iterator itr = listeners.iterator(); itr.hasNext();) {
					NatpFileServerListener listener = (NatpFileServerListener) itr.next();
					try {
						listener.downloadFileErrHandlder(this, clienthost, this.localFile, e);
					} catch (Exception ee) {
						logger.error("错误处理失败", ee);
					}
				}
				
				sendProtocolReplyPackage(this.outputStream, type, retcode, retinfo);
				
				return;
			} catch (Exception e) {
				logger.error("文件下载失败", e);
				
				// listeners
				for (Iterator itr = listeners.iterator(); itr.hasNext();) {
					NatpFileServerListener listener = (NatpFileServerListener) itr.next();
					try {
						listener.downloadFileErrHandlder(this, clienthost, this.localFile, e);
					} catch (Exception ee) {
						logger.error("错误处理失败", ee);
					}
				}

				// As with upload, no reply is sent on this path, and the exception reaches
				// handler()'s caller.
				throw e;
				
			} finally
			{
				if (fis != null)
					fis.close();
			}
			

		} else {
			if (logger.isWarnEnabled())
				logger.warn(new StringBuffer("数据协议包不正确![").append(packtype)
						.append("]").toString());
			// Any type other than 0x10 or 0x00 is logged and thrown without a reply to the client.
			throw new Exception("数据协议包不正确!");
		}
	}


	/**
	 * recv 请求包
	 * @param is
	 * @return
	 */
	private byte[] recvProtocolRequestPackage(InputStream is)
			throws Exception {
		// DataInputStream adds no buffering of its own, so the data-packet readers can wrap the
		// same stream again without losing bytes.
		DataInputStream dis = new DataInputStream(is);

		// 接收一定长度包
		int totalLength = dis.readInt();

		// 大小检查
		chkPackageLen(totalLength);
		
		// readFully blocks until totalLength bytes arrive and throws EOFException if the stream
		// ends first.
		byte[] allDatas = new byte[totalLength];

		dis.readFully(allDatas);
		// The CRC covers every byte before the last four, and getCrc reads those four as the
		// expected value; a corrupt frame therefore fails here before the version check.
		if (Crc32_Agree.crc32_2(allDatas, 0, allDatas.length - 4) != getCrc(allDatas))
			throw new IOException("crc校验不符");
		
		byte protocolVersion = allDatas[0];
		if (protocolVersion != 0x02)
			throw new Exception(new StringBuffer("NATP文件传输组件 @ 版本协议号不正确,必须为2,当前值为:")
					.append(protocolVersion).toString());
		return allDatas;
	}

	
	
	private void chkPackageLen(int length) throws IllegalArgumentException {
		// A maxLen of 0 or less disables the limit. With the default of 409600, a declared length
		// of 409601 throws before any buffer is allocated.
		if (this.getMaxLen() > 0 && length > this.getMaxLen()) {
			logger.warn(new StringBuffer("单包长度[").append(length).append("]超过限制. 文件名:")
					.append(localFile).append("; 动作:").append(action).toString());
			throw new IllegalArgumentException("单包长度超过限制");
		}
	}
	
	
	/**
	 * 发出协议应答包
	 * 
	 * @param os
	 *            输出流
	 */
	private void sendProtocolReplyPackage(OutputStream os, byte type,
			String retcode, String retinfo) throws IOException {

		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
		DataOutputStream dos = new DataOutputStream(bout);

		// Body layout: version, type, five zero bytes, return code, return info, then 96 zero
		// bytes. retinfo is written in the platform default charset with no length field, so the
		// reply size varies with the message.
		dos.writeByte(0x02); // server-TT:01 或 11的回复
		dos.writeByte(type);
		dos.write(new byte[5]);
		dos.write(retcode.getBytes());
		dos.write(retinfo.getBytes());
		dos.write(new byte[96]);

		// The CRC is computed over the body alone and appended to the same buffer, so bt then
		// holds the body plus CRC.
		byte[] bt = bout.toByteArray();
		dos.writeInt(Crc32_Agree.crc32_2(bt, 0, bt.length));// crc

		// 长度 + 内容
		bt = bout.toByteArray();
		// Resetting before the length is written keeps the unprefixed body out of the final frame;
		// the next snapshot is length, body, CRC.
		bout.reset();
		dos.writeInt(bt.length);
		dos.write(bt);
		bt = bout.toByteArray();
		bout.reset();

		os.write(bt);
		os.flush();
	}

	
	/**
	 * recv 下载数据请求包
	 * @param is
	 * @return
	 */
	private boolean recvDownDataRequestPackage(FileInputStream fis,
			InputStream is, OutputStream os, int index) throws Exception {

		DataInputStream dis = new DataInputStream(is);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
		DataOutputStream dos = new DataOutputStream(bout);

		// 接收一定长度包
		int totalLength = dis.readInt();

		chkPackageLen(totalLength);
		
		byte[] allDatas = new byte[totalLength];
		dis.readFully(allDatas);
		if (Crc32_Agree.crc32_2(allDatas, 0, allDatas.length - 4) != getCrc(allDatas))
			throw new IOException("crc校验不符");
		
		/********************************************************************************************************/
		// 解析数据协议包
		// 数据包
		
		byte protocolVersion = allDatas[0];
		if (protocolVersion != 0x02)
			throw new Exception(new StringBuffer("NATP文件传输组件 @ 版本协议号不正确,必须为2,当前值为:")
					.append(protocolVersion).toString());
		
		byte packtype = allDatas[1];
		// Only type 0x02 is accepted. Nothing in the request after the type byte is used.
		if (packtype != 0x02)
			throw new Exception(new StringBuffer("NATP文件传输组件 @ 包类型不正确,必须为下载协议请求包,值为2,当前值为:")
					.append(packtype).toString());

		// Chunk size per reply. available() gives the bytes left in a regular file. Example: a
		// 100000-byte file yields chunks of 40928, 40928 and 18144 bytes, the first two with end=1
		// and the last with end=0.
		int packlen = 40928;
		
		int avail = fis.available();
		// end is 1 when more chunks follow and 0 on the last chunk, the same meaning as byte 2 of
		// an upload data packet.
		byte end = 0;
		byte[] read;
		if (avail > packlen) {
			read = new byte[packlen];
			end = 1;
		} else {
			read = new byte[avail];
		}

		fis.read(read);

		dos.writeByte(0x02); // server-TT:03
		dos.writeByte(0x03);
		dos.writeByte(end); // 结束标志
		dos.writeByte(0x00); // 预留标志
		// writeShort keeps only the low 16 bits, so the sequence number wraps after 65535.
		dos.writeShort(index); // 应答序号

		// This completes a seven-byte header (version, type, flag, reserved, two-byte index, 0x03)
		// before the file data, the same offset recvUpDataRequestPackage skips on upload.
		dos.writeByte(0x03);
		dos.write(read);

		byte[] bt = bout.toByteArray();
		dos.writeInt(Crc32_Agree.crc32_2(bt, 0, bt.length));// crc

		// 长度 + 内容
		bt = bout.toByteArray();
		bout.reset();
		dos.writeInt(bt.length);
		dos.write(bt);
		bt = bout.toByteArray();
		bout.reset();
		dos.close();
		bout.close();

		os.write(bt);
		os.flush();

		// Returning true makes serveRequest call again, which waits for the client's next data
		// request.
		if (avail > packlen)
			return true;
		else
			return false;
	}
	
	/**
	 * recv 上传数据请求包
	 * @param fos 
	 * @param is
	 * @return
	 */
	private boolean recvUpDataRequestPackage(FileOutputStream fos, InputStream is,
			OutputStream os) throws Exception {

		DataInputStream dis = new DataInputStream(is);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
		DataOutputStream dos = new DataOutputStream(bout);

		// 接收一定长度包
		int totalLength = dis.readInt();

		// 检查包大小
		chkPackageLen(totalLength);
		
		byte[] allDatas = new byte[totalLength];
		dis.readFully(allDatas);

		// 校验
		if (Crc32_Agree.crc32_2(allDatas, 0, allDatas.length - 4) != getCrc(allDatas))
			throw new IOException("crc校验不符");
		
		// 解析数据协议包
		// 数据包
		byte protocolVersion = allDatas[0];
		if (protocolVersion != 0x02)
			throw new Exception(new StringBuffer("NATP文件传输组件 @ 版本协议号不正确,必须为2,当前值为:")
					.append(protocolVersion).toString());
		
		byte packtype = allDatas[1];
		if (packtype != 0x12)
			throw new Exception(new StringBuffer("NATP文件传输组件 @ 包类型不正确,必须为上传协议请求包,值为12,当前值为:")
					.append(packtype).toString());
		
		/***************************************************************************************************************/
		fos.write(allDatas, 7, totalLength - 11);
		fos.flush();
		/***************************************************************************************************************/
		
		// 服务器发出应答包
		dos.writeByte(0x02); // server-TT:13
		dos.writeByte(0x13);
		dos.write(new byte[2]);
		dos.writeShort(0x02); // 收到包
		dos.writeByte(0x03); // 数据版本号

		byte[] bt = bout.toByteArray();
		dos.writeInt(Crc32_Agree.crc32_2(bt, 0, bt.length));// crc

		// 长度 + 内容
		bt = bout.toByteArray();
		bout.reset();
		dos.writeInt(bt.length);
		dos.write(bt);
		bt = bout.toByteArray();
		bout.reset();

		os.write(bt);
		os.flush();
		// 第3字节为1表示后续还有数据包
		if (allDatas[2] == 0x01) {
			return true;
		}
		else
			return false;
	}

	
	/**
	 * 客户端给出的路径须为相对路径，且不跳出当前目录
	 */
	private boolean isRelativePath(String path) {
		// Example: "in/../../x" normalizes to "../x" and is rejected, while "in/./a.txt" becomes
		// "in/a.txt" and passes. startsWith compares whole name elements, so a first element such
		// as "..a" does not count as a parent step.
		Path p = Paths.get(path).normalize();
		return !p.isAbsolute() && !p.startsWith("..");
	}

	private int getCrc(byte[] allDatas) throws IOException {
		if (allDatas.length < 4)
			throw new IOException("crc校验时数据长度太小");
		// Masking with 0xff prevents sign extension: bytes 0x12 0x34 0x56 0x78 give 0x12345678.
		// The shifted values never overlap, so + works like |.
		int b1 = allDatas[allDatas.length - 4] & 0xff;
		int b2 = allDatas[allDatas.length - 3] & 0xff;
		int b3 = allDatas[allDatas.length - 2] & 0xff;
		int b4 = allDatas[allDatas.length - 1] & 0xff;
		return (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
	}
	


	/**
	 * 接收文件的本地路径(监听器在beginReceiveFile中可改)
	 * @param localFile
	 */
	public void setLocalFile(String localFile) {
		// Affects the current transfer only when called before the file is opened, that is, from
		// beginReceiveFile or beginDownLoadFile. The next request overwrites it from the packet.
		this.localFile = localFile;
	}


	/**
	 * 是否接收下载请求
	 * @return
	 */
	public boolean isDownload() {
		return isDownload;
	}


	/**
	 * 
	 * @param isDownload
	 */
	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}

	
	
	
	/**
	 * 是否接收上传文件请求
	 * @return
	 */
	public boolean isReceive() {
		return isReceive;
	}


	/**
	 * 
	 * @param isReceive
	 */
	public void setReceive(boolean isReceive) {
		// Read once per upload request, before the path is checked; false makes the handler answer
		// 0014.
		this.isReceive = isReceive;
	}


	/**
	 * 包文件最大容量(以字节为单位, 默认是参数为400K)
	 * @return
	 */
	public int getMaxLen() {
		return maxLen;
	}


	/**
	 * 
	 * @param maxLen  包文件最大容量(以字节为单位)
	 */
	public void setMaxLen(int maxLen) {
		// 0 or a negative value turns off the check in chkPackageLen. The limit applies to every
		// frame read, including the first request and each data packet.
		this.maxLen = maxLen;
	}

}
