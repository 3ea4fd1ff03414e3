/*
 * Uploads or downloads one file over a TCP socket, or over streams passed to the constructor,
 * using a binary framed protocol. The call order is: construct, optionally set timeouts, call init
 * to connect and open the local file, call run for the request/reply handshake and the chunked
 * data exchange, then call destroy. Every frame sent or read is a 4-byte length, the protocol
 * version byte, a 5-byte head, a data version byte with a body, and a 4-byte Crc32_Agree checksum.
 * The methods share the socket, the streams, the local file handle and the transfer parameters
 * through instance fields.
 */
package cn.com.drabevia.eai.file.natp;

import cn.com.drabevia.tools.StringTool;
import cn.com.drabevia.tools.dsr.Crc32_Agree;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文件下载上传主程序
 */
public class NatpFileClient {
	private static final Log logger=LogFactory.getLog(NatpFileClient.class);

	/**
	 * NATP协议版本号
	 */
	private static final byte PROTOCOL_VERSION_BYTE = 0x2;
	/**
	 * Written as the first body byte of every outgoing packet. It is also the packet-type value
	 * that a download data reply must carry in its second byte.
	 */
	private static final byte DATA_VERSION_BYTE = 0x3;
	/**
	 * 上传文件
	 */
	public final static String ACTION_UPLOAD_FILE = "上传";
	/**
	 * 下载
	 */
	public final static String ACTION_DOWNLOAD_FILE = "下载";

	/**
	 * Stays null when the stream constructor is used, so destroy then has no socket to close.
	 */
	Socket socket;

	/* 主机台名 */
	String hostName;

	/* 本地文件名 */
	String localFileName;

	/* 远程文件名 */
	String remoteFileName;

	/* 传输动作：上传/下载 */
	String action;

	/**
	 * Set by init for both actions; upload reads its length for the request and for the
	 * end-of-file checks.
	 */
	File file = null;

	/**
	 * Shared by every send and receive method; init replaces them with buffered socket streams
	 * only when in is null.
	 */
	InputStream in;
	OutputStream out;
	/**
	 * Exactly one of fin or fout is opened by init, depending on the action.
	 */
	FileInputStream fin;
	FileOutputStream fout;

	/* Ip，对方的服务器地址 */
	String ip;

	/* 端口 */
	int port;
	
	//连接超时
	int connectTimeout=2*1000;

	/**
	 * socket超时
	 */
	int soTimeout;

	/**
	 * The caller supplies connected streams, so init skips connecting and ip and port stay unset.
	 */
	public NatpFileClient(InputStream ins, OutputStream outs) {
		in = ins;
		out = outs;
	}
	
	/**
	 * Only stores the address; the connection is made in init, which reads the timeout fields, so
	 * setters must be called before init.
	 */
	public NatpFileClient(String ipString,int port){
		this.ip=ipString;
		this.port=port;
	}

	/**
	 * 业务初始化
	 *
	 * @param hostName
	 * @param localFileName
	 * @param remoteFileName
	 * @param action
	 */
	public void init(String hostName, String localFileName,
			String remoteFileName, String action) throws IOException {
		if(in==null){
			try {	
				// trim tolerates stray spaces from configuration values; a null ip here throws
				// NullPointerException.
				InetAddress   addr   =   InetAddress.getByName(ip.trim());
			      SocketAddress   sockaddr   =   new   InetSocketAddress(addr,   port);
			      socket = new Socket();
			      if(connectTimeout>0){
			    	  socket.connect(sockaddr, connectTimeout);	 
			      }else{
			    	  socket.connect(sockaddr);	
			      }
			      if(soTimeout>0){
					socket.setSoTimeout(soTimeout);	 
			      }
				in = new BufferedInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());
			} catch (UnknownHostException e) {
				// Both failures are logged and rethrown, so the caller sees the original exception
				// type.
				logger.error(new StringBuffer("IP地址:").append(ip)
						.append(" 不可达，请重新确认").toString());
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				logger.error(new StringBuffer("与NATP文件服务器建立连接失败. IP地址:")
						.append(ip).append(",端口:").append(port).append(",错误信息:")
						.append(e.getMessage()).toString(), e);
				e.printStackTrace();
				throw e;
			}	
		}
		this.hostName = hostName;
		this.localFileName = localFileName;
		this.remoteFileName = remoteFileName;
		this.action = action;
		// A local file is opened for reading only when the action equals the upload constant. A
		// download creates or truncates it for writing; any other action is refused.
		if (this.action.equals(ACTION_UPLOAD_FILE)) {
			file = new File(localFileName);
			fin = new FileInputStream(file);
		} else if (this.action.equals(ACTION_DOWNLOAD_FILE)) {
			file = new File(localFileName);
			fout = new FileOutputStream(file);

		} else {
			throw new IllegalArgumentException("传输动作不正确:" + action);
		}
	}

	/**
	 * Each resource is closed in its own try so one failure does not keep the others open. in and
	 * out are not closed, so streams passed to the constructor stay with their owner.
	 */
	public void destroy() {
		if (socket != null)
			try {
				socket.close();
			} catch (Exception e) {
				logger.error(e);
			}
		if (fin != null)
			try {
				fin.close();
			} catch (Exception e) {
				logger.error(e);
			}
		if (fout != null)
			try {
				fout.close();
			} catch (Exception e) {
				logger.error(e);
			}
	}

	/**
	 * 生成协议请求包
	 *
	 * @return
	 * @throws Exception
	 */
	private byte[] generateRequestData() throws Exception {

		// Body layout: 15-byte host name, 100-byte remote name, then for upload an 8-byte file
		// length, giving 115 or 123 bytes before the data version byte is added.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
		DataOutputStream dos = new DataOutputStream(bout);

		byte[] hostByte = new byte[15];//主机号
		byte[] fileByte= new byte[100];//文件名

		// getBytes uses the platform default charset, so the byte length, not the character count,
		// sets the limit.
		int len = hostName.getBytes().length;
		if (len > 15) {
			/** 本地主机名字最长为15个位 **/
			logger.warn("主机名称长度超过15 bit，对其进行截取");
		}
		// Longer host names are cut to 15 bytes; shorter ones stay zero-padded in the fixed field.
		System.arraycopy(hostName.getBytes(), 0, hostByte, 0, len > 15 ? 15
				: len);
		dos.write(hostByte);

		len = remoteFileName.getBytes().length;
		if (len > 100) {
			logger.error("文件名称长度超过100 bit，NATP协议不予支持");
			throw new Exception("文件名称长度超过100 bit，NATP协议不予支持");
		}
		// A name under 100 bytes is zero-padded; over 100 is refused because, unlike the host, it
		// cannot be truncated.
		System.arraycopy(remoteFileName.getBytes(), 0, fileByte, 0, len);
		dos.write(fileByte);

		if (action.equals(ACTION_UPLOAD_FILE)) {
			dos.writeLong(file.length());
		}

		byte[] data = bout.toByteArray();
		bout.reset();
		bout.close();

		data = addDataPackage(data);
		byte[] pHead = new byte[5];
		// The head's first byte is the packet type: 0x0 requests a download and 0x10 an upload;
		// the other four head bytes stay zero.
		if (action.equals(ACTION_DOWNLOAD_FILE)) {
			pHead[0] = 0x0;
		} else {
			pHead[0] = 0x10;
		}

		data = addProtocolPackage(pHead, data);
		return data;
	}

	/**
	 * 发送协议请求包
	 */
	protected void sendProtocolRequestPackage() throws Exception {
		byte[] data = generateRequestData();
		out.write(data);
		out.flush();
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuffer("发送协议请求数据包：\n").append(
					StringTool.toHexTable(data)).toString());
		}
	}

	/**
	 * 接收协议应答包，返回成功码，失败时抛出异常
	 *
	 * @throws Exception
	 */
	protected String recvProtocolReplyPackage() throws Exception {
		String ret = "";

		// Reads one framed reply: the length is re-encoded only so the trace dump shows the full
		// frame.
		DataInputStream dis = new DataInputStream(in);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
		DataOutputStream dos = new DataOutputStream(bos);

		int totalLength = dis.readInt();
		dos.writeInt(totalLength);
		byte[] bt=bos.toByteArray();
		byte[] allDatas = readPackageData(dis, totalLength);
		bt=StringTool.addBytes(bt, allDatas);
		if(logger.isTraceEnabled()){
			logger.trace(new StringBuffer("收到协议应答包，返回内容：\n").append(StringTool.toHexTable(bt)).toString());
		}
		
		// The checksum covers every byte after the length field except the 4-byte trailer compared
		// against it.
		if(Crc32_Agree.crc32_2(allDatas, 0,totalLength-4)!=getCrc(allDatas)){
			throw new IOException("crc校验不符");
		}

		byte protocolVersion = allDatas[0];
		if (protocolVersion != PROTOCOL_VERSION_BYTE) {
			throw new Exception(
					(new StringBuffer(
							"NATP文件传输组件 @ 版本协议号不正确,必须为").append(
							PROTOCOL_VERSION_BYTE).append(",当前值为:").
							append(protocolVersion).toString()));
		}

		// Offsets come from the frame layout: version(1) + head(5) + data version(1) = 7, so a
		// 4-byte code sits at 7..10 and a 100-byte message at 11..110, decoded with the default
		// charset.
		String retCode =new String(allDatas,7,4);
		String retInfo = new String(allDatas, 11, 100).trim();
		ret=retCode;
		if(allDatas[2]==1){
			byte b=allDatas[118];
		}
		// Only "0000" counts as success; otherwise the trimmed server message becomes the
		// exception text and run stops.
		if(!retCode.equals("0000")){
			logger.error(new StringBuffer(String.valueOf(action))
					.append("文件'").append(remoteFileName).append(
							"'失败，原因：").append(retInfo).toString());
			ret=retInfo;
			throw new Exception(ret);
		}
		return ret;
	}

	/**
	 * 接受响应包
	 *
	 * @return
	 * @throws Exception
	 */
	private boolean recvUpDataReplyPackage() throws Exception {

		// Reads one upload acknowledgement; its content is not used beyond the checks.
		DataInputStream dis = new DataInputStream(in);

		int totalLength =dis.readInt();
		byte[] allDatas = readPackageData(dis, totalLength);
		
		if(Crc32_Agree.crc32_2(allDatas, 0,totalLength-4)!=getCrc(allDatas)){
			throw new IOException("crc校验不符");
		}


		byte protocolVersion = allDatas[0];
		if (protocolVersion != PROTOCOL_VERSION_BYTE) {
			throw new Exception((new StringBuffer("NATP文件传输 @ 版本协议号不正确,必须为")
					.append(PROTOCOL_VERSION_BYTE).append(",当前值为:")
					.append(protocolVersion).toString()));
		}
		// The packet type in the head's first byte must be 0x13 for an upload data
		// acknowledgement.
		if (allDatas[1] != 0x13) {
			logger.error("NATP上传数据应答包丢失");
			throw new Exception("NATP上传数据应答包丢失");
		}
		return true;
	}

	/**
	 * 接受响应包
	 *
	 * @return
	 * @throws Exception
	 */
	private byte[] recvDownDataReplyPackage() throws Exception {

		DataInputStream dis = new DataInputStream(in);

		int totalLength =dis.readInt();
		byte[] allDatas = readPackageData(dis, totalLength);
		
		if(Crc32_Agree.crc32_2(allDatas, 0,totalLength-4)!=getCrc(allDatas))throw new IOException("crc校验不符");

		byte protocolVersion = allDatas[0];
		if (protocolVersion != PROTOCOL_VERSION_BYTE) {
			throw new Exception(
					(new StringBuffer("NATP文件传输组件 @ 版本协议号不正确,必须为").append(
							PROTOCOL_VERSION_BYTE).append(",当前值为:").
							append(protocolVersion).toString()));
		}
		// A download data reply must have packet type 3 in the head; the whole frame is returned
		// so the caller can cut out the payload.
		if (allDatas[1] != DATA_VERSION_BYTE) {
			logger.error("NATP下载数据应答包丢失，期望得到的包类型为"+DATA_VERSION_BYTE);
			throw new Exception("NATP下载数据应答包丢失，期望得到的包类型为"+DATA_VERSION_BYTE);
		}
		return allDatas;
	}

	/**
	 * 添加协议头部
	 *
	 * @param data
	 * @return
	 * @throws IOException
	 * @throws Exception
	 */
	private byte[] addProtocolPackage(byte[] protocolHead, byte[] data)
			throws IOException, Exception {
		// Builds version + head + data, appends the checksum of those bytes, then prefixes the
		// length. Example: a 124-byte data part becomes 1+5+124+4 = 134 bytes, sent as 138 with
		// its length field.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
		DataOutputStream dos = new DataOutputStream(bout);

		dos.writeByte(PROTOCOL_VERSION_BYTE);
		if (protocolHead.length != 5) {
			throw new Exception("NATP协议包头长度有误");
		}
		dos.write(protocolHead);

		dos.write(data);
		// 计算crc
		byte[] bt=bout.toByteArray();
		// The checksum is taken before it is written, so it covers only the bytes that precede it.
		dos.writeInt(Crc32_Agree.crc32_2(bt, 0,bt.length));
		
		bt=bout.toByteArray();
		// The buffer is cleared so the length can be written ahead of the already built bytes.
		bout.reset();
		dos.writeInt(bt.length);
		dos.write(bt);
		bt=bout.toByteArray();
		dos.close();
		return bt;
	}

	/**
	 * 添加业务版本号
	 *
	 * @param data
	 * @return
	 */
	private byte[] addDataPackage(byte[] data) {
		byte[] ret = new byte[data.length + 1];
		ret[0] = DATA_VERSION_BYTE;
		System.arraycopy(data, 0, ret, 1, data.length);
		return ret;
	}

	/**
	 * 添加业务版本号
	 *
	 * @param data
	 * @param len
	 * @return
	 */
	private byte[] addDataPackage(byte[] data, int len) {
		// Copies only the first len bytes, so a reused read buffer's stale tail from a previous
		// chunk is not sent.
		byte[] ret = new byte[len + 1];
		ret[0] = DATA_VERSION_BYTE;
		System.arraycopy(data, 0, ret, 1, len);
		return ret;
	}

	/**
	 * Reads exactly totalLength bytes or fails; readFully throws EOFException if the stream ends
	 * early. Lengths under 4 cannot hold the checksum and are rejected.
	 */
	private byte[] readPackageData(DataInputStream dis, int totalLength) throws IOException {
		if (totalLength < 4) {
			throw new IOException("crc校验时数据长度太小");
		}
		byte[] buf = new byte[8192];
		// The initial capacity is capped at the block size, so a large declared length does not
		// allocate it all up front.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(totalLength, buf.length));
		int remaining = totalLength;
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			dis.readFully(buf, 0, n);
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	private int getCrc(byte[] allDatas) throws IOException {
		if(allDatas.length<4){
			throw new IOException("crc校验时数据长度太小");
		}
		// Masking stops sign extension, so byte 0x80 becomes 128, not -128. Big-endian example: 12
		// 34 56 78 gives 0x12345678.
		int b1=allDatas[allDatas.length-4]&0xff;//0xff用于去除负数
		int b2=allDatas[allDatas.length-3]&0xff;
		int b3=allDatas[allDatas.length-2]&0xff;
		int b4=allDatas[allDatas.length-1]&0xff;
		return (b1<<24)+(b2<<16)+(b3<<8)+(b4<<0);
	}

	/**
	 * 发送上传请求数据，文件按固定长度分包上传，每包后接收数据应答包
	 *
	 * @throws IOException
	 * @throws Exception
	 */
	protected void sendUpDataRequestPackage(short index) throws IOException,
			Exception {
		// 实际读取的文件字节
		long len = 0;
		// 每包读取的字节长度
		int packlen = 40928;
		// Each chunk goes out as type 0x12 with an end flag and a big-endian sequence number, and
		// an acknowledgement is read after it.
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuffer("上传文件 ").append(file.getPath())
					.append(",共").append(file.length()).append("数据").toString());
		}
		byte[] read = new byte[packlen];
		while (true) {
			// 判断是否 结束
			byte end = 0x1;// 1代表还有后续包，0代表末包
			// Example: a 100000-byte file is read as 40928, 40928, then 18144 bytes. The third
			// read brings len to 100000, so that chunk is marked final.
			int count = fin.read(read);
			if (count == -1) {
				/** 文件中已经没有字节可以读取, EOF. **/
				end = 0x0;
				// An empty file reaches this on its first read and sends a single empty final
				// packet.
				count = 0;
				if (file.length() != 0) {
					logger.warn(new StringBuffer("实际读取文件内容长度[").append(len)
							.append("]小于文件大小[").append(file.length()).append("]")
							.toString());
				}
			} else {
				/** 文件还有字节没有读完 **/
				len += count;
				if (len >= file.length()) {
					// 已读到文件大小，本包为末包
					end = 0x0;
					// 检查文件是否还有超出文件大小的字节
					long p = len + fin.available();
					// available is only an estimate of the remaining bytes; bytes beyond the
					// file's length at request time are never sent.
					if (p > file.length()) {
						logger.warn(new StringBuffer("文件实际内容长度[").append(p)
								.append("]超过文件大小[").append(file.length())
								.append("]，只传送[").append(len).append("]数据")
								.toString());
					}
				}
			}

			byte[] data = addDataPackage(read, count);
			byte[] head = new byte[5];

			// Head bytes: [0] type, [1] continuation flag, [2] unused, [3..4] packet index.
			head[0] = 0x12;
			head[1] = end;
			ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
			DataOutputStream dos = new DataOutputStream(bout);
			dos.writeShort(index);//发送包序号
			// The increment is local, so the index starts at the caller's value for each call.
			index++;
			byte[] order = bout.toByteArray();
			System.arraycopy(order, 0, head, 3, 2);
			dos.close();
			bout.close();
			data = addProtocolPackage(head, data);

			out.write(data);
			out.flush();

			if (logger.isTraceEnabled()) {
				logger.trace(new StringBuffer("\n").append(
						StringTool.toHexTable(data)).toString());
			}

			// 接收数据应答包
			if (end == 0x1) {
				recvUpDataReplyPackage();// 非末包必须收到数据应答包
			} else {
				// A missing final acknowledgement (IOException) is only logged; a wrong packet
				// type or version still propagates.
				try {

					recvUpDataReplyPackage();
				} catch (IOException e) {
					logger.warn("未回复最后一个响应包");
				}
				
				return;
			}

			if (len >= file.length()) {
				// 停止运行标志
				return;
			}
		}
	}

	/**
	 * 接受下载数据,文件内容则写入fout以内
	 *
	 * @throws Exception
	 */
	protected boolean sendDownDataRequestPackage(short index) throws Exception {
		// A download request carries no body beyond the data version byte; head[0] 0x2 and the
		// index ask for the next chunk.
		byte[] data = addDataPackage(new byte[0]);

		byte[] head = new byte[5];
		/** 下载数据请求包、包类型定0x02 **/
		head[0] = 0x2;
		ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
		DataOutputStream dos = new DataOutputStream(bout);
		dos.writeShort(index);  //发送包序号
		byte[] order = bout.toByteArray();
		System.arraycopy(order, 0, head, 3, 2);
		dos.close();
		bout.close();
		data = addProtocolPackage(head, data);

		out.write(data);
		out.flush();

		if (logger.isTraceEnabled()) {
			if (index == 1) {
				logger.trace(new StringBuffer("发送下载数据请求包，发送内容：\n")
						.append(StringTool.toHexTable(data)).toString());
			} else {
				logger.trace(new StringBuffer("\n").append(
						StringTool.toHexTable(data)).toString());
			}
		}

		// 下载数据，返回字节内容
		byte[] bt = recvDownDataReplyPackage();
		if (logger.isTraceEnabled()) {
			if (index == 1) {
				logger.trace(new StringBuffer("接收下载数据响应包，接收内容：\n")
						.append(StringTool.toHexTable(bt)).toString());
			} else {
				logger.trace(new StringBuffer("\n").append(
						StringTool.toHexTable(bt)).toString());
			}
		}

		// 摘取下载数据写入本地文件
		fout.write(bt, 7, bt.length - 11);
		fout.flush();
		// bt[2] is the reply head's second byte, the continuation flag; only 1 means another
		// request is needed.
		if (bt[2] == 1) {
			// 还有后续数据包 0x01
			return true;
		} else {
			return false;
		}
	}

	/**
	 * init must have succeeded first; a reply code other than "0000" throws before any data moves.
	 */
	public void run() throws Exception {
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuffer("开始文件传输：").append(toString()).toString());
		}
		sendProtocolRequestPackage();
		recvProtocolReplyPackage();

		if (action.equals(ACTION_DOWNLOAD_FILE)) {
			// 如果是下载文件
			short index = 1;
			// The index is a short, so past 32767 the ++ wraps it to -32768.
			while (sendDownDataRequestPackage(index++)) {
			}
		} else {
			// 如果是上传文件
			sendUpDataRequestPackage((short)1);
		}
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuffer("文件传输结束：").append(toString())
					.toString());
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("IP:");
		// Prints the Socket object, which is null for the stream constructor, under the IP label.
		sb.append(socket);
		sb.append("，主机名称：");
		sb.append(hostName);
		sb.append("，本地路径：");
		sb.append(localFileName);
		sb.append("，远端路径：");
		sb.append(remoteFileName);
		sb.append("，动作：");
		sb.append(action);
		return sb.toString();
	}
	
	/**
	 * socket读写超时
	 * @return
	 */
    public int getSoTimeout()
    {
        return soTimeout;
    }

    public void setSoTimeout(int timeout)
    {
        soTimeout = timeout;
    }

	public String getAction() {
		return action;
	}

	public String getHostName() {
		return hostName;
	}

	public String getIp() {
		return ip;
	}	

	public String getLocalFileName() {
		return localFileName;
	}

	public int getPort() {
		return port;
	}
	/**
	 * @return 获取 connectTimeout
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**  
	 *  设置 connectTimeout
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public String getRemoteFileName() {
		return remoteFileName;
	}

	public static void main(String[] args) throws Exception {
		 Properties p = new Properties();
		 File f = new File("./config/client.property");
		 FileInputStream fis = new FileInputStream(f);
		 p.load(fis);
		    fis.close();
		 String ipString=p.getProperty("ip");
		 int port=Integer.parseInt(p.getProperty("port"));
		 String hostName = p.getProperty("hostName");
		 String localFile = p.getProperty("localFile");
		 String remoteFile = p.getProperty("remoteFile");
		 // Properties.load reads the file as ISO-8859-1, so the action's bytes are re-decoded as
		 // GB2312 to match the Chinese action constants.
		 String action = new String(p.getProperty("action").getBytes("ISO-8859-1"),"gb2312");
		    p.clear();
		    
		NatpFileClient client=new NatpFileClient(ipString,port);
		try{
			 client.setConnectTimeout(20*1000);	
			 client.setSoTimeout(1*10*1000);	
			client.init(hostName,localFile,remoteFile,action);
			client.run();
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			client.destroy();
		}
	}

}
