/*
 * Integration tests for MemcacheClientHandler that start two real memcached processes on separate
 * free loopback ports before each test. Each test points the handler at them through setMainUrl,
 * setBackupUrl and afterPropertiesSet. It then checks reads, writes, deletes, expiry and failover,
 * both through the handler and through the static connect flags in MemcacheBean. The clients and
 * flags outlive a single test, so correct results depend on the @After step shutting down the
 * clients and resetting the flags.
 */
package com.neusoft.tlm.memcache.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.neusoft.tlm.memcache.bean.MemcacheBean;
import com.neusoft.tlm.memcache.listener.ThirdMemcachedClientlistener;
import com.neusoft.tlm.memcache.startup.MemcacheClientInit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the jobs against two memcached servers of its own on free loopback ports.
 */
public class MemcacheClientHandlerTest {
	/**
	 * Its getters return the clients that the handler's connect step built, so tests can write to
	 * and read from each server directly and bypass the handler.
	 */
	private final MemcacheClientInit clients = new MemcacheClientInit();
	private final MemcacheClientHandler handler = new MemcacheClientHandler();
	private int mainPort;
	private int backupPort;
	private Process mainServer;
	private Process backupServer;

	@Before
	public void startServers() throws Exception {
		// Two distinct ports keep the main server and the backup server as separate processes with
		// separate data.
		mainPort = freePort();
		backupPort = freePort();
		mainServer = startServer(mainPort);
		backupServer = startServer(backupPort);
		handler.setMaxcon("1");
	}

	@After
	public void stopAll() throws Exception {
		// The clients and flags are static: shut down what this test built and clear the flags.
		for (MemcachedClient client : new MemcachedClient[] {
				clients.getMainMemcachedClient(),
				clients.getBackupmemcachedClient() }) {
			if (client != null) {
				client.shutdown();
			}
		}
		// Resetting the flags matters because nothingConnectedReadsNull expects connectState() to
		// be false without any connect call.
		MemcacheBean.setMainConnectState(false);
		MemcacheBean.setBackupConnectState(false);
		MemcacheBean.setBackupOneConnectState(false);
		mainServer.destroy();
		backupServer.destroy();
		// Waiting for each process to exit before the next test keeps its port from being held by
		// a dying server.
		mainServer.waitFor();
		backupServer.waitFor();
	}

	@Test
	public void mainPrintsHelloAndBothFlags() throws Exception {
		MemcachedClient main = new XMemcachedClient("127.0.0.1", mainPort);
		// The key is seeded directly on the main server so that main has a value to print.
		main.set("hello", 0, "world");
		main.shutdown();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// MemcacheClientInit.main takes its addresses from these properties, and the finally block
		// clears them so later tests never see them.
		System.setProperty("mainUrl", "127.0.0.1:" + mainPort);
		System.setProperty("backupUrl", "127.0.0.1:" + backupPort);
		try {
			System.setOut(new PrintStream(out, true));
			MemcacheClientInit.main(new String[0]);
		} finally {
			System.setOut(stdout);
			System.clearProperty("mainUrl");
			System.clearProperty("backupUrl");
		}
		// The expected output is the value of hello followed by the main and backup flags, and
		// line separators are normalised so the comparison holds on any platform.
		assertEquals("world\ntrue\ntrue\n",
				out.toString().replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void afterPropertiesSetConnectsBothServers() throws Exception {
		connect("127.0.0.1:" + mainPort, "127.0.0.1:" + backupPort);
		assertTrue(MemcacheBean.isMainConnectState());
		assertTrue(MemcacheBean.isBackupConnectState());
		assertTrue(handler.connectState());
	}

	@Test
	public void anEmptyAddressSkipsThatServer() throws Exception {
		// With an empty main address, only the backup connects, and connectState() is still true
		// because one server is enough.
		connect("", "127.0.0.1:" + backupPort);
		assertFalse(MemcacheBean.isMainConnectState());
		assertTrue(handler.connectState());
		handler.insert("k", "v");
		assertEquals("v", handler.getObject("k"));
	}

	@Test
	public void readsMainFirstThenBackupOnAMissAndEmptyOnBothMissing()
			throws Exception {
		connect("127.0.0.1:" + mainPort, "127.0.0.1:" + backupPort);
		clients.getMainMemcachedClient().set("k", 0, "main");
		clients.getBackupmemcachedClient().set("k", 0, "backup");
		clients.getBackupmemcachedClient().set("onlyBackup", 0, "backup");
		// When both servers hold the key, main wins; the backup answers only on a main miss; a
		// miss on both returns an empty string rather than null.
		assertEquals("main", handler.getObject("k"));
		assertEquals("backup", handler.getObject("onlyBackup"));
		assertEquals("", handler.getObject("missing"));
		// An interrupted read gives null and keeps the thread's interrupt status.
		Thread.currentThread().interrupt();
		assertNull(handler.getObject("k"));
		assertTrue(Thread.interrupted());
	}

	@Test
	public void nothingConnectedReadsNull() {
		// Without afterPropertiesSet, a read returns null, unlike the empty string returned for a
		// miss on connected servers.
		assertNull(handler.getObject("k"));
		assertFalse(handler.connectState());
	}

	@Test
	public void insertWritesToEveryServerAndDeleteRemovesFromEvery()
			throws Exception {
		connect("127.0.0.1:" + mainPort, "127.0.0.1:" + backupPort);
		handler.insert("k", "v");
		assertEquals("v", clients.getMainMemcachedClient().get("k"));
		assertEquals("v", clients.getBackupmemcachedClient().get("k"));

		// The first delete returns true because the key existed, while the repeat on a removed key
		// returns false.
		assertTrue(handler.delete("k"));
		assertNull(clients.getMainMemcachedClient().get("k"));
		assertNull(clients.getBackupmemcachedClient().get("k"));
		assertFalse(handler.delete("k"));
	}

	@Test
	public void insertWithExpiryIsGoneAfterIt() throws Exception {
		connect("127.0.0.1:" + mainPort, "127.0.0.1:" + backupPort);
		// The expiry is 2 seconds, and the 3100 ms sleep leaves over a second of margin before an
		// expired key reads as a miss ("").
		handler.insert("k", 2, "v");
		assertEquals("v", clients.getBackupmemcachedClient().get("k"));
		assertEquals("v", handler.getObject("k"));
		Thread.sleep(3100);
		assertNull(clients.getBackupmemcachedClient().get("k"));
		assertEquals("", handler.getObject("k"));
	}

	@Test
	public void failsOverToBackupWhileMainIsDown() throws Exception {
		connect("127.0.0.1:" + mainPort, "127.0.0.1:" + backupPort);
		// Killing the main process makes its listener clear the main flag, and waitFor polls until
		// that happens, after which writes and reads go to the backup.
		mainServer.destroy();
		mainServer.waitFor();
		waitFor(() -> !MemcacheBean.isMainConnectState());
		handler.insert("k", "v");
		assertEquals("v", clients.getBackupmemcachedClient().get("k"));
		assertEquals("v", handler.getObject("k"));

		// Restarting on the same port lets the existing client reconnect and set the flag again,
		// so the next insert reaches main.
		mainServer = startServer(mainPort);
		waitFor(MemcacheBean::isMainConnectState);
		handler.insert("k", "again");
		assertEquals("again", clients.getMainMemcachedClient().get("k"));
	}

	@Test
	public void thirdListenerFollowsItsClient() throws Exception {
		MemcachedClientBuilder builder = new XMemcachedClientBuilder(
				AddrUtil.getAddresses("127.0.0.1:" + mainPort));
		// This listener alone drives the backupOne flag: it is true once build() connects and
		// false after shutdown.
		builder.addStateListener(new ThirdMemcachedClientlistener());
		MemcachedClient client = builder.build();
		assertTrue(MemcacheBean.isBackupOneConnectState());
		client.shutdown();
		assertFalse(MemcacheBean.isBackupOneConnectState());
	}

	private void connect(String mainUrl, String backupUrl) throws Exception {
		handler.setMainUrl(mainUrl);
		handler.setBackupUrl(backupUrl);
		handler.afterPropertiesSet();
	}

	private static void waitFor(BooleanSupplier condition)
			throws InterruptedException {
		// The condition is polled up to 200 times at 50 ms, about 10 seconds, then asserted once
		// more so a timeout fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port, and the socket closes on return so memcached can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1,
				InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static Process startServer(int port) throws Exception {
		Process server = new ProcessBuilder("memcached", "-u", "root", "-l",
				"127.0.0.1", "-p", String.valueOf(port)).inheritIO().start();
		// A successful connect means memcached is listening; 100 tries at 50 ms give it about 5
		// seconds before the exception below.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return server;
			} catch (java.io.IOException notYet) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("memcached did not start on " + port);
	}
}
