package cn.com.drabevia.eai.file.natp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import cn.com.drabevia.eai.file.natp.listenerimpl.NatpFileServerAdapter;
import cn.com.drabevia.eai.file.natp.listenerimpl.NatpFileServerLstrChgDir;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NatpFileTransferTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerSocket server;

	private File dir;

	@Before
	public void setUp() throws Exception {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		dir = tmp.newFolder("recv");
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/** Serves one connection: a handler with a NatpFileServerLstrChgDir on dir, tuned by setup. */
	private void serveOne(Consumer<NatpFileServerHandler> setup) {
		Thread t = new Thread(() -> {
			try (Socket socket = server.accept()) {
				NatpFileServerHandler handler = new NatpFileServerHandler(socket.getInputStream(),
						socket.getOutputStream());
				NatpFileServerLstrChgDir listener = new NatpFileServerLstrChgDir();
				listener.setLocalDir(dir.getPath());
				handler.addListener(listener);
				setup.accept(handler);
				handler.handler();
			} catch (Exception e) {
				// the client sees the failure
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private File file(String name, int size) throws IOException {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	private void transfer(String localFile, String remoteFile, String action) throws Exception {
		NatpFileClient client = new NatpFileClient(server.getInetAddress().getHostAddress(),
				server.getLocalPort());
		try {
			client.init("test-host", localFile, remoteFile, action);
			client.run();
		} finally {
			client.destroy();
		}
	}

	private static byte[] bytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void serverTakesUploadsAndDownloadsConnectionAfterConnection() throws Exception {
		Thread t = new Thread(() -> {
			try {
				NatpFileServer.serve(server, dir.getPath());
			} catch (IOException closed) {
			}
		});
		t.setDaemon(true);
		t.start();
		for (int size : new int[] { 0, 100000 }) {
			File local = file("up" + size + ".dat", size);
			transfer(local.getPath(), "elsewhere/up" + size + ".dat", NatpFileClient.ACTION_UPLOAD_FILE);
			assertArrayEquals(bytes(local), bytes(new File(dir, "up" + size + ".dat")));
		}
		File copy = new File(tmp.getRoot(), "copy.dat");
		transfer(copy.getPath(), new File(dir, "up100000.dat").getPath(), NatpFileClient.ACTION_DOWNLOAD_FILE);
		assertArrayEquals(bytes(new File(dir, "up100000.dat")), bytes(copy));
	}

	private void assertRefused(Consumer<NatpFileServerHandler> setup, String remoteFile, String action,
			String reason) throws Exception {
		serveOne(setup);
		try {
			transfer(file("local.dat", 10).getPath(), remoteFile, action);
			fail("no failure for " + reason);
		} catch (Exception e) {
			assertEquals(reason, e.getMessage());
		}
	}

	private static NatpFileServerAdapter throwing(String message) {
		return new NatpFileServerAdapter() {
			public void beginReceiveFile(Object source, String host, String file) throws Exception {
				throw new Exception(message);
			}

			public void beginDownLoadFile(Object source, String host, String file) throws Exception {
				throw new Exception(message);
			}
		};
	}

	@Test
	public void failuresReachClientWithServerReason() throws Exception {
		String up = NatpFileClient.ACTION_UPLOAD_FILE;
		String down = NatpFileClient.ACTION_DOWNLOAD_FILE;
		assertRefused(h -> { }, new File(tmp.getRoot(), "missing.dat").getPath(), down, "文件不存在");
		assertRefused(h -> h.setReceive(false), "a.dat", up, "不允许上传文件");
		assertRefused(h -> h.setDownload(false), "a.dat", down, "不允许下载文件");
		assertRefused(h -> h.addListener(throwing("拒绝接收")), "a.dat", up, "拒绝接收");
		assertRefused(h -> h.addListener(throwing("拒绝下载")), "a.dat", down, "拒绝下载");
		assertFalse(new File(dir, "a.dat").exists());

		serveOne(h -> h.setMaxLen(100));
		try {
			transfer(file("local.dat", 10).getPath(), "big.dat", up);
			fail("a request longer than maxLen was taken");
		} catch (IOException e) {
			assertFalse(new File(dir, "big.dat").exists());
		}

		dir.delete();
		assertRefused(h -> { }, "a.dat", up, "文件路径错误");
	}
}
