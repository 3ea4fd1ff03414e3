package cn.com.drabevia.eai.file.natp;

public interface NatpFileServerListener {

	// source: the NatpFileServerHandler that calls the listener

	/**
	 * 通知侦听器开始上传操作
	 * @param remoteHost 远程主机
	 */
	public abstract void beginReceiveFile(Object source, String remoteHost, String filePath) 
			throws Exception;

	
	/**
	 * 通知侦听器结束上传操作
	 * @param remoteHost 远程主机
	 */
	public abstract void endReceiveFile(Object source, String remoteHost, String filePath);
	
	
	/**
	 * 通知侦听器在上传操作失败后的错误处理
	 * @param remoteHost 远程主机
	 * @param filePath 文件路径
	 * @param e 异常
	 */
	public abstract void receiveFileErrHandler(Object source, String remoteHost, String filePath, Exception e);
	
	/**
	 * 通知侦听器开始下载文件
	 * @param remoteHost 远程主机
	 * @param filePath 本地文件路径
	 */
	public abstract void beginDownLoadFile(Object source, String remoteHost, String filePath) 
			throws Exception;
	
	/**
	 * 通知侦听器下载文件结束
	 * @param remoteHost 远程主机
	 * @param filePath 本地文件路径
	 */
	public abstract void endDownLoadFile(Object source, String remoteHost, String filePath);
	
	
	/**
	 * 通知侦听器下载文件失败后的错误异常处理
	 * @param remoteHost 远程主机
	 * @param filePath 文件路径
	 * @param e 异常
	 */
	public abstract void downloadFileErrHandlder(Object source, String remoteHost, String filePath, Exception e);

}
