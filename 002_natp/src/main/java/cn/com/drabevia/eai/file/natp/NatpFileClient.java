/*
 * Transfers one file to or from a server over a TCP socket, using a packet format with a length
 * prefix and a CRC. The constructor connects. init stores the host name, paths and action, and
 * opens the socket streams and the local file. run does the exchange and destroy closes
 * everything, and main calls them in that order with values from a properties file. run first
 * sends a request and needs a reply with code 0000. Then it either sends the file in numbered
 * chunks, waiting for an acknowledgement after each, or asks for numbered chunks and appends them
 * to the local file until a reply says none follow.
 */
package cn.com.drabevia.eai.file.natp;

import cn.com.drabevia.tools.StringTool;
import cn.com.drabevia.tools.dsr.Crc32_Agree;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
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

public class NatpFileClient {

    private static final Log logger = LogFactory.getLog(NatpFileClient.class);

    /**
     * Written right after the length prefix of every outgoing packet, and required at offset 0 of
     * every reply body.
     */
    private final static byte PROTOCOL_VERSION_BYTE = 0x02;
    /**
     * addDataPackage puts this byte in front of every data unit; recvDownDataReplyPackage also
     * checks the reply's packet type against this value, 0x03.
     */
    private final static byte DATA_VERSION_BYTE = 0x03;
    /**
     * generateRequestData and run treat any action other than the download constant as an upload;
     * init has already refused every other value.
     */
    public final static String ACTION_UPLOAD_FILE = "上传";
    public final static String ACTION_DOWNLOAD_FILE = "下载";

    /**
     * Set by the constructor, which only logs a failed connect, so a missing connection first
     * shows up when init uses the socket.
     */
    Socket socket;
    String hostName; // 主机名称
    String localFileName; // 本地路径
    String remoteFileName; // 远端路径
    String action; // 上传或下载标志
    /**
     * Its length goes into the upload request and also decides when the upload loop stops.
     */
    File file = null;
    InputStream in;
    OutputStream out;
    /**
     * init opens only one of fin and fout, depending on the action; destroy closes whichever one
     * is non-null.
     */
    FileInputStream fin;
    FileOutputStream fout;

    /**
     * 构造函数
     */
    public NatpFileClient(String ipString, int port) {
        try {
            InetAddress addr = InetAddress.getByName(ipString.trim());
            SocketAddress sockaddr = new InetSocketAddress(addr, port);
            socket = new Socket();
            // The limit covers connecting only; no read timeout is set, so later reads block until
            // data or end of stream arrives.
            int timeoutMs = 2000; // 2 seconds
            socket.connect(sockaddr, timeoutMs);

        } catch (UnknownHostException e) {
            logger.error("IP地址:" + ipString + " 不可达，请重新确认");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 主机名称，本地路径，远端路径，上传或下载标志
     * 
     * @throws IOException
     */
    public void init(String hostName, String localFileName, String remoteFileName,
			String action) throws IOException {

		this.hostName = hostName;
		this.localFileName = localFileName;
		this.remoteFileName = remoteFileName;
		this.action = action;

		this.in = new BufferedInputStream(this.socket.getInputStream());
		// The output is buffered, so each send path calls flush before it waits on a reply.
		this.out = new BufferedOutputStream(this.socket.getOutputStream());
		// A download creates or truncates the local file before the server has answered. An action
		// that is neither constant is refused.
		if (this.action.equals(ACTION_UPLOAD_FILE)) {

			this.file = new File(localFileName);
			this.fin = new FileInputStream(file);
		} else if (this.action.equals(ACTION_DOWNLOAD_FILE)) {
			this.file = new File(localFileName);
			this.fout = new FileOutputStream(file);
		} else {
			throw new IllegalArgumentException("传输动作不正确:" + action);
		}
	}

    /**
     * 释放资源函数
     */
    public void destroy() {
        // Each resource is closed in its own try, so a failure on one still lets the others close;
        // closing the socket also closes the streams that init took from it.
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception e) {
                logger.error(e);
            }
        }

        if (this.fin != null) {
            try {
                this.fin.close();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        if (this.fout != null) {
            try {
                this.fout.close();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * 请求数据的包
     * 
     * @return 协议请求包字节码
     * @throws Exception
     */
    private byte[] generateRequestData() throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
        DataOutputStream dos = new DataOutputStream(bout);
        // Both fields have a fixed width and are zero-padded; a longer host name is cut to 15
        // bytes, while a longer remote name is refused.
        byte[] hostByte = new byte[15];
        byte[] fileByte = new byte[100];
        // getBytes uses the platform default charset, so the limits count bytes in that charset,
        // not characters.
        int len = hostName.getBytes().length;
        if(len>15) logger.warn("主机名称长度超过15 bit，对其进行截取");
        System.arraycopy(hostName.getBytes(), 0, hostByte, 0, len>15? 15:len);        
        dos.write(hostByte);
        len = remoteFileName.getBytes().length;
        if(len>100) {
        	logger.error("文件名称长度超过100 bit，NATP协议不予支持");
        	throw new Exception("文件名称长度超过100 bit，NATP协议不予支持");
        }
        System.arraycopy(remoteFileName.getBytes(), 0, fileByte, 0, len);
        dos.write(fileByte);
        if (this.action.equals(ACTION_UPLOAD_FILE)) {
            // Only uploads carry an 8-byte big-endian file size, so a download body is 115 bytes
            // and an upload body is 123.
            dos.writeLong(this.file.length());
        }

        byte[] data = bout.toByteArray();
        bout.reset();
        bout.close();
        data = addDataPackage(data);
        byte[] pHead = new byte[5];
        // The first head byte is the packet type, 0x00 for a download request and 0x10 for an
        // upload request; the other four head bytes stay zero.
        if (this.action.equals(ACTION_DOWNLOAD_FILE)) {
            pHead[0] = 0;
        } else {
            pHead[0] = 0x10;
        }
        // Example: a download body of 115 bytes becomes 116 with the data version byte, then 126
        // with the version, head and CRC, and goes out as 130 bytes with the 4-byte length prefix.
        data = addProtocolPackage(pHead, data);
        return data;
    }

    /**
     * 发送请求数据包：--协议包
     * 
     * @throws Exception
     */
    protected void sendProtocolRequestPackage() throws Exception {
        byte[] data = generateRequestData();
        this.out.write(data);
        this.out.flush();
        if (logger.isTraceEnabled())
            logger.trace("发送协议请求数据包：\n" + StringTool.toHexTable(data));
    }

    /**
     * 接受自定义协议包
     * 
     * @return 返回码
     * @throws Exception
     */
    protected String recvProtocolReplyPackage() throws Exception {
    	String ret = "";
        DataInputStream dis = new DataInputStream(in);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
        DataOutputStream dos = new DataOutputStream(bos);
        int totalLength = dis.readInt();
        // The length prefix is encoded again and joined to the body only so that the trace log
        // shows the packet exactly as it was received.
        dos.writeInt(totalLength);
        byte[] bt = bos.toByteArray();
        // 115 is the smallest body that holds the 7 header bytes, the 4-byte code, the 100-byte
        // message and the 4-byte CRC.
        byte[] allDatas = readPackage(dis, totalLength, 115);
        bt = StringTool.addBytes(bt, allDatas);
        if (logger.isTraceEnabled())
            logger.trace("收到协议应答包，返回内容：\n" + StringTool.toHexTable(bt));
        // readPackage returns exactly totalLength bytes, so the CRC covers everything before
        // offset totalLength - 4 and is compared with the last four bytes.
        if (Crc32_Agree.crc32_2(allDatas, 0, totalLength - 4) != getCrc(allDatas)) {
            throw new IOException("crc校验不符");
        }
        byte protocolVersion = allDatas[0];
        // 版本协议号判别
        if (protocolVersion != PROTOCOL_VERSION_BYTE) {
            throw new Exception("NATP文件传输组件 @ 版本协议号不正确,必须为" + PROTOCOL_VERSION_BYTE + ",当前值为:"
                    + protocolVersion);
        }
        // The offsets follow the layout from addProtocolPackage: byte 0 is the version, 1 to 5 the
        // head, 6 the data version, so the payload starts at 7. Both strings use the default
        // charset.
        String retCode = new String(allDatas, 7, 4);
        String retInfo = new String(allDatas, 11, 100).trim();
        ret = retCode;
        // When the second head byte is 0x01, the reply must hold at least 119 bytes.
        if (allDatas[2] == 0x01) {
            if (allDatas.length <= 118) {
                throw new IOException("NATP协议包长度有误");
            }
        }
        // Any code other than 0000 ends the transfer, with the server's message as the exception
        // text; on success the method returns the code itself.
        if (!retCode.equals("0000")) {
            logger.error(this.action + "文件'" + this.remoteFileName + "'失败，原因：" + retInfo);
            ret = retInfo;
        	throw new Exception(ret);
        }
        return ret;

    }

    /**
     * 接在上传应答包，包ID：0x13,包Length:沿用<br>
     * 如果crc、包Length、版本协议号错时抛出异常
     * 
     * @throws Exception
     */
    private boolean recvUpDataReplyPackage() throws Exception {
        DataInputStream dis = new DataInputStream(in);
        int totalLength = dis.readInt();
        // An acknowledgement may have no payload, so 11 bytes, 7 header bytes plus the CRC, is the
        // smallest body accepted.
        byte[] allDatas = readPackage(dis, totalLength, 11);
        if (Crc32_Agree.crc32_2(allDatas, 0, totalLength - 4) != getCrc(allDatas)) {
            throw new IOException("crc校验不符");
        }
        byte protocolVersion = allDatas[0];
        // 版本协议号判别
        if (protocolVersion != PROTOCOL_VERSION_BYTE) {
            throw new Exception("NATP文件传输 @ 版本协议号不正确,必须为" + PROTOCOL_VERSION_BYTE + ",当前值为:"
                    + protocolVersion);
        }
        byte packtype = allDatas[1]; // 返回包
        // 0x13 is the only packet type accepted in reply to an upload chunk sent with type 0x12.
        if (packtype != 0x13) {
            logger.error("NATP上传数据应答包丢失");

            throw new Exception("NATP上传数据应答包丢失");
        }
        return true;
    }

    /**
     * 接在下载包，应答包ID:0x3,包Length:沿用<br>
     * 如果crc、包Length、版本协议号错时抛出异常
     * 
     * @throws Exception
     */
    private byte[] recvDownDataReplyPackage() throws Exception {
        DataInputStream dis = new DataInputStream(in);
        int totalLength = dis.readInt();
        byte[] allDatas = readPackage(dis, totalLength, 11);
        if (Crc32_Agree.crc32_2(allDatas, 0, totalLength - 4) != getCrc(allDatas)) {
            throw new IOException("crc校验不符");
        }
        byte protocolVersion = allDatas[0];
        // 版本协议号判别
        if (protocolVersion != PROTOCOL_VERSION_BYTE) {
            throw new Exception("NATP文件传输组件 @ 版本协议号不正确,必须为" + PROTOCOL_VERSION_BYTE + ",当前值为:"
                    + protocolVersion);
        }
        byte packtype = allDatas[1]; // 返回包
        if (packtype != DATA_VERSION_BYTE) {
            logger.error("NATP下载数据应答包丢失，期望得到的包类型为" + DATA_VERSION_BYTE);
            throw new Exception("NATP下载数据应答包丢失，期望得到的包类型为" + DATA_VERSION_BYTE);
        }
        // Returns the whole body, header and CRC included; the caller skips bytes 0 to 6 and the
        // last four.
        return allDatas;
    }

    /**
     * 增加协议包单元：长度(4字节) + 协议版本号(1字节) + 协议头(5字节) + 数据 + crc校验值(4字节)
     * 
     * @param protocolHead
     *            协议头（5字节）
     * @param data
     *            应用数据
     * @return 协议包单元字节码
     * @throws IOException
     * @throws Exception
     */
    private byte[] addProtocolPackage(byte[] protocolHead, byte[] data)
            throws IOException, Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
        DataOutputStream dos = new DataOutputStream(bout);
        dos.writeByte(PROTOCOL_VERSION_BYTE);
        if (protocolHead.length != 5)
            throw new Exception("NATP协议包头长度有误");
        dos.write(protocolHead);
        dos.write(data);
        byte[] bt = bout.toByteArray();
        // The CRC covers the version, head and data and is appended big-endian, which is the form
        // getCrc reads back.
        dos.writeInt(Crc32_Agree.crc32_2(bt, 0, bt.length));
        bt = bout.toByteArray();
        // Resetting the buffer lets the same stream write the length prefix first and then the
        // checked bytes; the length counts the version, head, data and CRC but not itself.
        // Example: an empty download chunk request is 11 bytes, 15 on the wire.
        bout.reset();
        dos.writeInt(bt.length);
        dos.write(bt);
        bt = bout.toByteArray();
        dos.close();
        return bt;
    }

    /**
     * 增加数据包单元，首字节为数据版本号
     * 
     * @param data
     * @return 数据包单元字节码
     */
    private byte[] addDataPackage(byte[] data) {
        // Copies into a new array one byte longer; an empty input yields just the version byte,
        // which is all a download chunk request carries.
        byte[] ret = new byte[data.length + 1];
        ret[0] = DATA_VERSION_BYTE;
        System.arraycopy(data, 0, ret, 1, data.length);
        return ret;
    }

    private byte[] readPackage(DataInputStream dis, int totalLength, int minLength) throws IOException {
        // A negative or too-small declared length is refused before anything is read.
        if (totalLength < minLength)
            throw new IOException("NATP协议包长度有误:" + totalLength);
        // The starting capacity is capped at 8192 so a large declared length is not allocated up
        // front; the buffer grows as bytes arrive.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(totalLength, 8192));
        byte[] buf = new byte[8192];
        int remaining = totalLength;
        while (remaining > 0) {
            // read may return fewer bytes than asked for, so the loop runs until the declared
            // count is reached; end of stream before that raises EOFException, an IOException.
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0)
                throw new EOFException();
            bos.write(buf, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    private int getCrc(byte[] allDatas) throws IOException {
        if (allDatas.length < 4)
            throw new IOException("crc校验时数据长度太小");
        // Masking with 0xff stops sign extension; bytes 0x12 0x34 0x56 0x78 give 0x12345678. The
        // shifted parts never overlap, so adding them is the same as OR-ing them.
        int b0 = allDatas[allDatas.length - 4] & 0xff;
        int b1 = allDatas[allDatas.length - 3] & 0xff;
        int b2 = allDatas[allDatas.length - 2] & 0xff;
        int b3 = allDatas[allDatas.length - 1] & 0xff;
        return (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0);
    }

    /**
     * 上传数据 <br>
     * 
     * <pre>
     * 协议包ID ：0x12
     * </pre>
     * 
     * @param index
     * @throws Exception
     * @throws IOException
     */
    protected void sendUpDataRequestPackage(short index) throws IOException, Exception {
        long len = 0;
        int packlen = 40928;
        if (logger.isInfoEnabled()) {
            logger.info("上传文件 " + this.file.getPath() + ",共" + this.file.length() + "数据");
        }
        do {
            // available() is used as the count of bytes left. Above 40928, a full chunk is sent
            // marked as not last; otherwise the rest goes as the last chunk. Example: 100000 bytes
            // go as 40928, 40928 and 18144, with indexes 1, 2, 3 and flags 1, 1, 0. An 81856-byte
            // file ends on its second chunk, and an empty file sends one empty last chunk.
            int avail = this.fin.available();
            byte[] read;
            byte end = 0;
            if (avail > packlen) {
                read = new byte[packlen];
                end = 1; // 不是最后一包
            } else {
                read = new byte[avail];
            }
            // len counts the bytes actually read, and the loop condition compares it with the file
            // length.
            len += this.fin.read(read);
            byte[] data = addDataPackage(read);
            byte[] head = new byte[5];
            head[0] = 0x12;
            head[1] = end; // 后续数据标志
            ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
            DataOutputStream dos = new DataOutputStream(bout);
            // The chunk index is written big-endian into head bytes 3 and 4 and goes up by one per
            // chunk; head byte 2 stays zero.
            dos.writeShort(index++);
            byte[] order = bout.toByteArray();
            System.arraycopy(order, 0, head, 3, 2);
            dos.close();
            bout.close();
            data = addProtocolPackage(head, data);
            this.out.write(data);
            this.out.flush();
            if (logger.isTraceEnabled())
                logger.trace("\n" + StringTool.toHexTable(data));
            if (end == 1) { // 非最后一个包，必须收到应答
                this.recvUpDataReplyPackage();
            } else {
                // 最后一个包的应答可能收不到
                try {
                    // Only IOException is tolerated here, which covers a closed stream, a bad
                    // length or a CRC mismatch; a wrong version or packet type still throws.
                    this.recvUpDataReplyPackage();
                } catch (IOException e) {
                    logger.warn("未回复最后一个响应包");
                }
            }
        } while (len < this.file.length());
    }

    /**
     * 客户端发往服务器(下载)包类似于协议请求包 <br>
     * data区域不填数据
     * 
     * <pre>
     * 协议包ID:0x2
     * </pre>
     * 
     * @return 是否还有后续数据
     * @throws Exception
     */
    protected boolean sendDownDataRequestPackage(short index) throws Exception {
        // The request has no payload, only the data version byte, so it is 15 bytes on the wire.
        byte[] data = addDataPackage(new byte[0]);
        byte[] head = new byte[5];
        // Type 0x02 asks for one chunk, with the index in head bytes 3 and 4 as in uploads.
        head[0] = 0x2;
        ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
        DataOutputStream dos = new DataOutputStream(bout);
        dos.writeShort(index);
        byte[] order = bout.toByteArray();
        System.arraycopy(order, 0, head, 3, 2);
        dos.close();
        bout.close();
        data = addProtocolPackage(head, data);
        this.out.write(data);
        this.out.flush();
        if (logger.isTraceEnabled()) {
            if (index == 1) {
                logger.trace("发送下载数据请求包，发送内容：\n" + StringTool.toHexTable(data));
            } else {
                logger.trace("\n" + StringTool.toHexTable(data));
            }
        }
        byte[] bt = this.recvDownDataReplyPackage();
        // 去掉前7字节头部和末尾4字节校验值
        if (logger.isTraceEnabled()) {
            if (index == 1) {
                logger.trace("接收下载数据响应包，接收内容：\n" + StringTool.toHexTable(bt));
            } else {
                logger.trace("\n" + StringTool.toHexTable(bt));
            }
        }
        this.fout.write(bt, 7, bt.length - 11);
        this.fout.flush();
        // Reply body offset 2, the second head byte, set to 1 means more chunks follow; any other
        // value ends the loop in run.
        if (bt[2] == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 执行文件传输与接收
     * 
     * @throws Exception
     */
    public void run() throws Exception {
        if (logger.isInfoEnabled()) {
            logger.info("开始文件传输：" + this.toString());
        }
        // The request must be answered with code 0000; otherwise recvProtocolReplyPackage throws
        // before any file data moves.
        this.sendProtocolRequestPackage();
        this.recvProtocolReplyPackage();
        if (this.action.equals(ACTION_DOWNLOAD_FILE)) {
            // Indexes start at 1 and go up by one per request; because index is a short, it wraps
            // to -32768 after 32767.
            short index = 1;
            while (true) {
                if (!this.sendDownDataRequestPackage(index++)) {
                    break;
                }
            }

        } else {
            this.sendUpDataRequestPackage((short) 1);
        }
        if (logger.isInfoEnabled()) {
            logger.info("文件传输结束：" + this.toString());
        }

    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("IP:");
        sb.append(this.socket.toString());
        sb.append("，主机名称：");
        sb.append(this.hostName);
        sb.append("，本地路径：");
        sb.append(this.localFileName);
        sb.append("，远端路径：");
        sb.append(this.remoteFileName);
        sb.append("，动作：");
        sb.append(this.action);
        return sb.toString();
    }

    /**
     * 程序入口，参数从./config/client.property读取
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        File f = new File("./config/client.property");
        FileInputStream in = new FileInputStream(f);
        props.load(in);
        in.close();
        String ipString = props.getProperty("ip");
        int port = Integer.parseInt(props.getProperty("port"));
        
        String hostName = props.getProperty("hostName");
        String localFile = props.getProperty("localFile");
        String remoteFile = props.getProperty("remoteFile");
        // Properties.load reads the file as ISO-8859-1, so the action's bytes are decoded again as
        // GB2312 to get back the Chinese text that init compares with the action constants.
        String action = new String(props.getProperty("action").getBytes("ISO-8859-1"), "gb2312");
        props.clear();
        NatpFileClient client = new NatpFileClient(ipString, port);
        try{
        client.init(hostName, localFile, remoteFile, action);
        client.run();
        }catch(IOException e){
        	e.printStackTrace();
        }finally{
        	client.destroy();
        }
    }
}
