/*
 * Checks MsgSrvLongConnector against one MsgSrvStub process shared by the class, or against a bare
 * ServerSocket driven by hand. A test builds a ConfBean whose app entries name Recorder methods
 * and opens a connector without starting it, so filters or lines can be added first. It then
 * starts the connector, waits for getMyAppName and reads Recorder.got. That queue is static, so it
 * is emptied before each test, and every opened connector is closed after.
 */
package nnk.msgsrv.server;

import static nnk.msgsrv.server.StubServer.app;
import static nnk.msgsrv.server.StubServer.await;
import static nnk.msgsrv.server.StubServer.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import nnk.msgsrv.server.conf.ConfBean;

public class LongConnectorTest {
	private static StubServer stub;
	/**
	 * Filled by open so close can shut every connector, even after a failed assertion.
	 */
	private final List<Connector> opened = new ArrayList<Connector>();

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new StubServer();
	}

	@AfterClass
	public static void stopStub() throws Exception {
		stub.stop();
	}

	@Before
	public void clear() {
		Recorder.got.clear();
	}

	@After
	public void close() {
		for (Connector connector : opened) {
			connector.closeConn();
		}
	}

	private Connector open(ConfBean conf) {
		MsgSrvLongConnector longConnector = new MsgSrvLongConnector(conf);
		opened.add(longConnector.getConnector());
		return longConnector.getConnector();
	}

	private void start(Connector connector) {
		new MsgSrvLongConnector(connector).start();
	}

	@Test
	public void logsInSendsHeldLineAndDispatchesTheAnswer() throws Exception {
		Connector connector = open(stub.conf("dj", "123456", 30000, app("*", "*", "record")));
		// Queued before start and login; the server routes it back to this connection, the only
		// one of app dj, prefixed with its full name, so the handler sees me as app name.
		connector.send("dj getHotGames gamesNum=20 other=NA");
		start(connector);
		String me = loggedIn(connector);
		// A full name is the app name, a dot and a number, such as dj.1.
		assertTrue(me, me.matches("dj\\.\\d+"));
		Request request = Recorder.next();
		assertEquals(me, request.getAppName());
		assertEquals("getHotGames", request.getCmdName());
		assertEquals("gamesNum=20 other=NA", request.getContent());
		assertSame(connector, request.getConnector());
		// the login lines (". HELO", ". AUTH", ". ACCESS") passed the `* *` entry without reaching it
		assertTrue(Recorder.got.isEmpty());
	}

	@Test
	public void dispatchMatchesAppBeforeTheDotAndCmd() throws Exception {
		Connector connector = open(stub.conf("rules", "123456", 30000,
				app("rules", "a", "record") + app("*", "b", "record") + app("nobody", "*", "record")));
		start(connector);
		loggedIn(connector);
		connector.send("rules c 3");
		connector.send("rules a 1");
		connector.send("rules b 2");
		HashSet<String> cmds = new HashSet<String>();
		cmds.add(Recorder.next().getCmdName());
		cmds.add(Recorder.next().getCmdName());
		assertTrue(cmds.contains("a") && cmds.contains("b"));
		assertTrue(Recorder.got.isEmpty());
	}

	@Test
	public void pulsesGoOutAndComeBackToNoHandler() throws Exception {
		Connector connector = open(stub.conf("beat", "123456", 100, app("*", "*", "record")));
		ConcurrentLinkedQueue<Request> pulses = new ConcurrentLinkedQueue<Request>();
		// At the head of the filter chain this sees each incoming Request, keeps the Pulse ones
		// and passes all of them on unchanged.
		connector.getFilterChain().addFirst(request -> {
			if (request.getCmdName().equals("Pulse")) {
				pulses.add(request);
			}
			return request;
		});
		start(connector);
		String me = loggedIn(connector);
		await("two pulses came back", () -> pulses.size() >= 2);
		assertEquals(me, pulses.peek().getAppName());
		// Pulses carry this connection's full name back but never reach record, despite the '* *'
		// entry.
		assertTrue(Recorder.got.isEmpty());
	}

	@Test
	public void reconnectsWhenTheServerComesBack() throws Exception {
		Connector connector = open(stub.conf("back", "123456", 30000, app("*", "*", "record")));
		start(connector);
		loggedIn(connector);
		// Restarting reuses the same port; the line sent while disconnected is expected to go out
		// after the new login.
		stub.stop();
		await("connection lost", () -> !connector.isConnected());
		stub.start();
		connector.send("back again 1");
		assertTrue(loggedIn(connector).startsWith("back."));
		assertEquals("again", Recorder.next().getCmdName());
	}

	@Test(timeout = 30000)
	public void refusalsCloseTheConnection() throws Exception {
		// A wrong pwd draws ACCESS DENY: the long connector closes without a full name, and the
		// short connector constructor throws.
		Connector denied = open(stub.conf("deny", "wrong", 30000, ""));
		start(denied);
		await("closed after ACCESS DENY", () -> !denied.isConnected());
		assertNull(denied.getMyAppName());
		try {
			new CachedMsgSrvShortConnector(stub.conf("deny", "wrong", 30000, ""));
			fail("short connector logged in with a wrong pwd");
		} catch (RuntimeException expected) {
		}
		// This server sends only HELO and closes, so the short login cannot finish.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getOutputStream().write(". HELO Wellcome to MsgSrv\r\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			new CachedMsgSrvShortConnector(StubServer.conf(server.getLocalPort(), "gone", "123456", 30000, ""));
			fail("short connector logged in to a server that closed");
		} catch (RuntimeException expected) {
		}

		// With app nobody not connected, the server answers ERROR APPLICATION, which should close
		// the connector.
		Connector lonely = open(stub.conf("lonely", "123456", 30000, ""));
		start(lonely);
		loggedIn(lonely);
		lonely.send("nobody hello 1");
		await("closed after ERROR APPLICATION", () -> !lonely.isConnected());

		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Connector bye = open(StubServer.conf(server.getLocalPort(), "bye", "123456", 30000, ""));
			start(bye);
			try (Socket socket = server.accept()) {
				socket.getOutputStream().write(". BYE\r\n".getBytes());
				await("closed after BYE", () -> !bye.isConnected());
			}
		}
	}

	@Test
	public void splitAndJoinedLinesBecomeOneRequestEach() throws Exception {
		// One line arrives cut mid-word with a 100 ms gap, then two lines come in one write; the
		// connector must join the pieces and split at each CRLF into the three requests checked
		// below.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Connector connector = open(StubServer.conf(server.getLocalPort(), "split", "123456", 30000,
					app("*", "*", "record")));
			start(connector);
			try (Socket socket = server.accept()) {
				OutputStream out = socket.getOutputStream();
				out.write("peer.1 first hel".getBytes());
				out.flush();
				Thread.sleep(100);
				out.write("lo world\r\npeer.1 second two\r\npeer.1 third three\r\n".getBytes());
				HashSet<String> lines = new HashSet<String>();
				for (int i = 0; i < 3; i++) {
					lines.add(Recorder.next().toString());
				}
				assertTrue(lines.toString(), lines.contains("peer.1 first hello world")
						&& lines.contains("peer.1 second two") && lines.contains("peer.1 third three"));
				connector.closeConn();
			}
		}
	}
}
