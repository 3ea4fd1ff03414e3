/*
 * Tests NatpFileClient end to end against NatpFileServerHandler and NatpFileServer over loopback
 * sockets, and against in-memory streams for frame-level cases. Each test gets a new server socket
 * on a free port and a "recv" folder under target. serveOne starts a thread that serves exactly
 * one connection with a NatpFileServerLstrChgDir rooted at that folder, and transfer runs one
 * client against it. A refusal is checked by the message of the exception the client throws, which
 * must carry the server's reason. Other tests tamper with frames to check the CRC and version
 * tests, and record listener calls to check their order.
 */
package cn.com.drabevia.eai.file.natp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.eai.file.natp.listenerimpl.FileTool;
import cn.com.drabevia.eai.file.natp.listenerimpl.NatpFileServerAdapter;
import cn.com.drabevia.eai.file.natp.listenerimpl.NatpFileServerLstrChgDir;
import cn.com.drabevia.tools.StringTool;
import cn.com.drabevia.tools.dsr.Crc32_Agree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NatpFileTransferTest {

	/** Under the working directory, so that the remote paths are relative ones, as the server wants. */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

	private ServerSocket server;

	private File dir;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, the backlog is 50, and binding to loopback
		// keeps the socket off other interfaces.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		dir = tmp.newFolder("recv");
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/** Serves one connection: a handler with a NatpFileServerLstrChgDir on dir, tuned by setup. */
	private void serveOne(Consumer<NatpFileServerHandler> setup) {
		// Only one accept is made per call, so each transfer in a test needs its own serveOne
		// before it.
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
		// Daemon, so a thread still blocked in accept when a test ends does not keep the JVM
		// alive; closing the server socket in tearDown also ends that accept.
		t.setDaemon(true);
		t.start();
	}

	private File file(String name, int size) throws IOException {
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable, so every 10-byte file made here
		// holds the same bytes.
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
			// Runs even when run throws, so a refused transfer still releases the client.
			client.destroy();
		}
	}

	private static byte[] bytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void serverTakesUploadsAndDownloadsConnectionAfterConnection() throws Exception {
		// Runs the real accept loop, which only leaves through an IOException once tearDown closes
		// the server socket.
		Thread t = new Thread(() -> {
			try {
				NatpFileServer.serve(server, dir.getPath());
			} catch (IOException closed) {
			}
		});
		t.setDaemon(true);
		t.start();
		// Size 0 covers an empty file and 100000 a large one, both through the same server loop.
		for (int size : new int[] { 0, 100000 }) {
			File local = file("up" + size + ".dat", size);
			// The remote path has an "elsewhere/" part, yet the assertion looks for the file
			// directly under dir, so the directory part of an upload path is dropped.
			transfer(local.getPath(), "elsewhere/up" + size + ".dat", NatpFileClient.ACTION_UPLOAD_FILE);
			assertArrayEquals(bytes(local), bytes(new File(dir, "up" + size + ".dat")));
		}
		File copy = new File(tmp.getRoot(), "copy.dat");
		// The download names the uploaded file by its path under target, which is relative, as a
		// remote path.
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

	/**
	 * Refuses both directions at their begin events, and the thrown message is expected to reach
	 * the client unchanged.
	 */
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
		// A download of a file that does not exist is refused with the not-found reason.
		assertRefused(h -> { }, new File(tmp.getRoot(), "missing.dat").getPath(), down, "文件不存在");
		assertRefused(h -> h.setReceive(false), "a.dat", up, "不允许上传文件");
		assertRefused(h -> h.setDownload(false), "a.dat", down, "不允许下载文件");
		assertRefused(h -> h.addListener(throwing("拒绝接收")), "a.dat", up, "拒绝接收");
		assertRefused(h -> h.addListener(throwing("deny")), "a.dat", down, "deny");
		// An absolute path is refused with the path error even though the file exists.
		assertRefused(h -> { }, file("other.dat", 10).getAbsolutePath(), down, "文件路径错误");
		// None of the refused uploads to a.dat left a file behind.
		assertFalse(new File(dir, "a.dat").exists());

		// With maxLen at 100 the upload request is expected to be too long. Only an IOException is
		// caught here, with no server reason, and no file may appear.
		serveOne(h -> h.setMaxLen(100));
		try {
			transfer(file("local.dat", 10).getPath(), "big.dat", up);
			fail("a request longer than maxLen was taken");
		} catch (IOException e) {
			assertFalse(new File(dir, "big.dat").exists());
		}

		// File.delete only removes an empty directory, and dir is empty by now, so the next upload
		// targets a folder that is gone and gets the path error.
		dir.delete();
		assertRefused(h -> { }, "a.dat", up, "文件路径错误");
	}

	@Test
	public void listenersHearEachEventWithHandlerAsSource() throws Exception {
		List<String> events = new ArrayList<>();
		NatpFileServerAdapter recorder = new NatpFileServerAdapter() {
			private void add(Object source, String event) {
				// Records "no handler" in place of the event name when the source is not the
				// handler, so a wrong source fails the final comparison.
				events.add(source instanceof NatpFileServerHandler ? event : "no handler");
			}

			public void beginReceiveFile(Object source, String host, String file) {
				add(source, "beginReceiveFile");
			}

			public void endReceiveFile(Object source, String host, String file) {
				add(source, "endReceiveFile");
			}

			public void receiveFileErrHandler(Object source, String host, String file, Exception e) {
				add(source, "receiveFileErrHandler");
			}

			public void beginDownLoadFile(Object source, String host, String file) {
				add(source, "beginDownLoadFile");
			}

			public void endDownLoadFile(Object source, String host, String file) {
				add(source, "endDownLoadFile");
			}

			public void downloadFileErrHandlder(Object source, String host, String file, Exception e) {
				add(source, "downloadFileErrHandlder");
			}
		};
		String local = file("local.dat", 10).getPath();
		File uploaded = new File(dir, "a.dat");
		// Each serveOne builds a fresh handler, so the recorder is added again before each
		// transfer.
		serveOne(h -> h.addListener(recorder));
		transfer(local, "a.dat", NatpFileClient.ACTION_UPLOAD_FILE);
		serveOne(h -> h.addListener(recorder));
		transfer(new File(tmp.getRoot(), "copy.dat").getPath(), uploaded.getPath(), NatpFileClient.ACTION_DOWNLOAD_FILE);
		serveOne(h -> h.addListener(recorder));
		try {
			// A download of a missing file should give beginDownLoadFile followed by
			// downloadFileErrHandlder.
			transfer(local, new File(dir, "missing.dat").getPath(), NatpFileClient.ACTION_DOWNLOAD_FILE);
		} catch (Exception expected) {
		}
		// The input holds only a complete download request and then ends, so the handler throws
		// EOFException. The recorder must then log the download error event, not endDownLoadFile.
		NatpFileServerHandler cutShort = new NatpFileServerHandler(
				new ByteArrayInputStream(downloadRequest(uploaded.getPath())), new ByteArrayOutputStream());
		cutShort.addListener(recorder);
		try {
			cutShort.handler();
			fail("a download the client left was taken as done");
		} catch (EOFException expected) {
		}
		// The recorder is added and then removed, so this upload must add no events to the list.
		serveOne(h -> {
			h.addListener(recorder);
			h.removeListener(recorder);
		});
		transfer(local, "b.dat", NatpFileClient.ACTION_UPLOAD_FILE);
		// Emptying and removing dir makes the next upload fail on the server, which gives the
		// receive begin and error pair.
		uploaded.delete();
		new File(dir, "b.dat").delete();
		dir.delete();
		serveOne(h -> h.addListener(recorder));
		try {
			transfer(local, "a.dat", NatpFileClient.ACTION_UPLOAD_FILE);
		} catch (Exception expected) {
		}
		// Expected order: an upload pair, a download pair, then three begin and error pairs for
		// the missing file, the cut-short download and the upload into the removed folder.
		assertEquals(Arrays.asList("beginReceiveFile", "endReceiveFile", "beginDownLoadFile", "endDownLoadFile",
				"beginDownLoadFile", "downloadFileErrHandlder", "beginDownLoadFile", "downloadFileErrHandlder",
				"beginReceiveFile", "receiveFileErrHandler"), events);
	}

	@Test
	public void clientOverCallerStreamsCarriesTransfer() throws Exception {
		File local = file("local.dat", 50000);
		serveOne(h -> { });
		// The test opens the socket itself and hands its streams to the client; try-with-resources
		// closes the socket after destroy.
		try (Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
			NatpFileClient client = new NatpFileClient(socket.getInputStream(), socket.getOutputStream());
			client.init("test-host", local.getPath(), "s.dat", NatpFileClient.ACTION_UPLOAD_FILE);
			client.run();
			client.destroy();
		}
		assertArrayEquals(bytes(local), bytes(new File(dir, "s.dat")));
	}

	@Test
	public void unknownActionLeavesLocalFile() throws Exception {
		File local = file("local.dat", 10);
		// Empty input and a discarded output: init must reject the action "xx" before any
		// exchange.
		NatpFileClient client = new NatpFileClient(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
		try {
			client.init("test-host", local.getPath(), "a.dat", "xx");
			fail("an unknown action was taken");
		} catch (IllegalArgumentException expected) {
		}
		// The local file still has its 10 bytes, so the rejected action did not truncate or
		// overwrite it.
		assertEquals(10, local.length());
	}

	/** The frame with byte index set to value, its CRC sealed again when reseal is set. */
	private static byte[] altered(byte[] frame, int index, int value, boolean reseal) {
		// Copied so that the same untouched frame can be altered again in other ways.
		byte[] f = frame.clone();
		f[index] = (byte) value;
		if (reseal) {
			// The CRC covers everything but the first 4 bytes and the last 4, where it is stored;
			// for a 134-byte frame that is bytes 4 to 129.
			int crc = Crc32_Agree.crc32_2(f, 4, f.length - 8);
			// Stored high byte first: byte i takes bits 24-8i up to 31-8i of the CRC.
			for (int i = 0; i < 4; i++)
				f[f.length - 4 + i] = (byte) (crc >>> (24 - 8 * i));
		}
		return f;
	}

	private String replyReason(byte[] reply) throws Exception {
		// The reply bytes become the client's input, and whatever it sends is discarded.
		NatpFileClient client = new NatpFileClient(new ByteArrayInputStream(reply), new ByteArrayOutputStream());
		client.init("test-host", new File(tmp.getRoot(), "copy.dat").getPath(), "missing.dat",
				NatpFileClient.ACTION_DOWNLOAD_FILE);
		try {
			client.run();
			return null;
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			client.destroy();
		}
	}

	private static String refusal(byte[] request) {
		try {
			// Returns null when the handler takes the request, otherwise the message it threw.
			new NatpFileServerHandler(new ByteArrayInputStream(request), new ByteArrayOutputStream()).handler();
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/** The download request that the client sends for remoteFile, over a stream that never answers. */
	private byte[] downloadRequest(String remoteFile) throws Exception {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// The input is empty, so run throws EOFException once the request has been written, which
		// leaves the request bytes captured.
		NatpFileClient client = new NatpFileClient(new ByteArrayInputStream(new byte[0]), request);
		client.init("test-host", new File(tmp.getRoot(), "copy.dat").getPath(), remoteFile,
				NatpFileClient.ACTION_DOWNLOAD_FILE);
		try {
			client.run();
			fail("a reply came from nowhere");
		} catch (EOFException noReply) {
			client.destroy();
		}
		return request.toByteArray();
	}

	@Test
	public void badCrcOrVersionIsRefusedBothWays() throws Exception {
		byte[] request = downloadRequest("missing.dat");
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// The untampered request for a missing file is answered with a refusal frame that the
		// client turns into the not-found reason.
		new NatpFileServerHandler(new ByteArrayInputStream(request), reply).handler();
		assertEquals("文件不存在", replyReason(reply.toByteArray()));

		// Byte 12 is changed without resealing, so only the CRC check can notice it.
		assertEquals("crc校验不符", refusal(altered(request, 12, 'X', false)));
		// Byte 4, the version (2 in the trace test), is set to 1 and the CRC is resealed, so the
		// CRC passes and the version check is what fails.
		assertTrue(refusal(altered(request, 4, 1, true)).contains("版本协议号不正确"));
		assertEquals("crc校验不符", replyReason(altered(reply.toByteArray(), 12, 'X', false)));
		assertTrue(replyReason(altered(reply.toByteArray(), 4, 1, true)).contains("版本协议号不正确"));
	}

	@Test
	public void silentAndAbsentServersAreReported() throws Exception {
		String host = server.getInetAddress().getHostAddress();
		// Nothing calls accept in this test, so the connection only reaches the backlog and no
		// reply ever comes; the 300 ms read timeout turns that into SocketTimeoutException.
		NatpFileClient silent = new NatpFileClient(host, server.getLocalPort());
		silent.setSoTimeout(300);
		try {
			silent.init("test-host", new File(tmp.getRoot(), "copy.dat").getPath(), "a.dat",
					NatpFileClient.ACTION_DOWNLOAD_FILE);
			silent.run();
			fail("a server that never answers gave a file");
		} catch (SocketTimeoutException expected) {
		} finally {
			silent.destroy();
		}
		// Once the socket is closed the port refuses connections, so init, which connects, throws
		// ConnectException.
		server.close();
		NatpFileClient absent = new NatpFileClient(host, server.getLocalPort());
		absent.setConnectTimeout(1000);
		try {
			absent.init("test-host", new File(tmp.getRoot(), "copy.dat").getPath(), "a.dat",
					NatpFileClient.ACTION_DOWNLOAD_FILE);
			fail("a closed port took a connection");
		} catch (ConnectException expected) {
		} finally {
			absent.destroy();
		}
	}

	@Test
	public void fileToolTakesBaseNameAndEndsDirs() {
		// Blanks around the path are trimmed and the part after the last "/" is kept; a path
		// ending in "/" has no name and gives null.
		assertEquals("c.dat", FileTool.rtrvFileName(" a/b/c.dat "));
		assertNull(FileTool.rtrvFileName("a/b/"));
		// The platform separator is added only when the path does not already end in "/" or "\".
		assertEquals("a" + File.separator, FileTool.addDirSuff("a"));
		assertEquals("a/", FileTool.addDirSuff("a/"));
		assertEquals("a\\", FileTool.addDirSuff("a\\"));
	}

	@Test
	public void traceLogsEveryFrameAsHexTable() throws Exception {
		// java.util.logging logger named after the client class; FINEST enables its frame trace.
		Logger logger = Logger.getLogger(NatpFileClient.class.getName());
		List<String> messages = new ArrayList<>();
		Handler capture = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		logger.setLevel(Level.FINEST);
		logger.addHandler(capture);
		try {
			serveOne(h -> { });
			transfer(file("local.dat", 10).getPath(), "t.dat", NatpFileClient.ACTION_UPLOAD_FILE);
		} finally {
			logger.removeHandler(capture);
			// A null level makes the logger inherit its parent's level again.
			logger.setLevel(null);
		}
		// an upload request of 134 bytes: length 0x86, version 2, type 0x10
		String table = StringTool.toHexTable(new byte[] { 0, 0, 0, (byte) 0x86, 2, 0x10 });
		// A 6-byte table is one row, "00000000:" followed by the bytes, which is exactly how the
		// logged table of the whole request begins.
		assertTrue(messages.stream().anyMatch(m -> m.startsWith("发送协议请求数据包") && m.contains(table)));
	}
}
