package cn.com.drabevia.eai.file.natp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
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

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerSocket server;

	@Before
	public void setUp() throws Exception {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					new NatpFileServerHandler(socket).handler();
				} catch (IOException closed) {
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

	@Test
	public void missingFileEndsWithServerReason() throws Exception {
		try {
			transfer(new File(tmp.getRoot(), "copy.dat"), new File(tmp.getRoot(), "missing.dat"),
					NatpFileClient.ACTION_DOWNLOAD_FILE);
			fail("a missing file was downloaded");
		} catch (Exception e) {
			assertEquals("文件不存在", e.getMessage());
		}
	}
}
