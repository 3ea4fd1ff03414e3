/*
 * Runs NatpFileClient against a NatpFileServerHandler built directly on each accepted loopback
 * socket, with no directory listener. Files therefore land at the remote path as given, relative
 * to the working directory. setUp starts one daemon thread that serves connections in turn until
 * tearDown closes the server socket, which makes accept throw IOException and ends the loop. The
 * listener field, once set, is added to every handler created after that.
 */
package cn.com.drabevia.eai.file.natp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** This module's own NatpFileClient against NatpFileServerHandler. */
public class NatpFileClientTest {

	/** Under the working directory, so that the remote paths are relative ones, as the server wants. */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

	private ServerSocket server;

	/** Added to each handler when set. */
	private NatpFileServerListener listener;

	@Before
	public void setUp() throws Exception {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					NatpFileServerHandler handler = new NatpFileServerHandler(socket);
					if (listener != null)
						handler.addListener(listener);
					handler.handler();
				} catch (IOException closed) {
					// Reached when tearDown has closed the server socket and accept fails, which
					// ends the serving thread.
					return;
				} catch (Exception e) {
					// the client sees the failure
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	private void transfer(File localFile, File remoteFile, String action) throws Exception {
		NatpFileClient client = new NatpFileClient(server.getInetAddress().getHostAddress(),
				server.getLocalPort());
		try {
			client.init("test-host", localFile.getPath(), remoteFile.getPath(), action);
			client.run();
		} finally {
			client.destroy();
		}
	}

	@Test
	public void uploadsAndDownloadsWhole() throws Exception {
		// Each size goes up and then comes back down, so the download checks what the upload
		// wrote.
		for (int size : new int[] { 0, 100000 }) {
			byte[] data = new byte[size];
			new Random(size).nextBytes(data);
			File local = tmp.newFile("local" + size + ".dat");
			Files.write(local.toPath(), data);
			File remote = new File(tmp.getRoot(), "remote" + size + ".dat");
			transfer(local, remote, NatpFileClient.ACTION_UPLOAD_FILE);
			assertArrayEquals(data, Files.readAllBytes(remote.toPath()));
			File copy = new File(tmp.getRoot(), "copy" + size + ".dat");
			transfer(copy, remote, NatpFileClient.ACTION_DOWNLOAD_FILE);
			assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
		}
	}

	private void assertRefused(File remoteFile, String action, String reason) throws Exception {
		try {
			transfer(tmp.newFile(), remoteFile, action);
			fail("no failure for " + reason);
		} catch (Exception e) {
			assertEquals(reason, e.getMessage());
		}
	}

	@Test
	public void failuresEndWithServerReason() throws Exception {
		File local = tmp.newFile("local.dat");
		Files.write(local.toPath(), new byte[10]);
		assertRefused(new File(tmp.getRoot(), "missing.dat"), NatpFileClient.ACTION_DOWNLOAD_FILE, "文件不存在");
		// An absolute path is refused even for a file that exists.
		assertRefused(local.getAbsoluteFile(), NatpFileClient.ACTION_DOWNLOAD_FILE, "文件路径错误");
		File outside = new File(tmp.getRoot(), "outside.dat").getAbsoluteFile();
		assertRefused(outside, NatpFileClient.ACTION_UPLOAD_FILE, "文件路径错误");
		// The refused upload must not create the file.
		assertFalse(outside.exists());
		// Answers hashCode with 0 and throws "deny" for every other call, so whichever listener
		// method the handler calls first refuses the transfer.
		listener = (NatpFileServerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { NatpFileServerListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("hashCode")) // the handler keeps its listeners in a set
						return 0;
					throw new Exception("deny");
				});
		assertRefused(local, NatpFileClient.ACTION_DOWNLOAD_FILE, "deny");
		try {
			// An unknown action must fail with IllegalArgumentException and leave the 10-byte
			// local file untouched.
			transfer(local, new File(tmp.getRoot(), "a.dat"), "xx");
			fail("an unknown action was taken");
		} catch (IllegalArgumentException expected) {
			assertEquals(10, local.length());
		}
	}
}
