/*
 * Tests CachedMsgSrvShortConnector against a long-connected peer whose '* *' entry calls
 * Recorder.answer, which echoes each request back to its sender; a fresh client logs in before
 * each test.
 */
package nnk.msgsrv.server;

import static nnk.msgsrv.server.StubServer.app;
import static nnk.msgsrv.server.StubServer.loggedIn;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShortConnectorTest {
	private static StubServer stub;
	private static Connector peer;
	private CachedMsgSrvShortConnector client;

	@BeforeClass
	public static void startStubAndPeer() throws Exception {
		stub = new StubServer();
		MsgSrvLongConnector longConnector = new MsgSrvLongConnector(stub.conf("peer", "123456", 30000,
				app("*", "*", "answer")));
		peer = longConnector.getConnector();
		longConnector.start();
		loggedIn(peer);
	}

	@AfterClass
	public static void stop() throws Exception {
		peer.closeConn();
		stub.stop();
	}

	@Before
	public void login() throws Exception {
		Recorder.got.clear();
		client = new CachedMsgSrvShortConnector(stub.conf("client", "123456", 30000, ""));
	}

	@Test
	public void sendReturnsThePeersAnswer() throws Exception {
		// The peer echoes to the client, and the server prefixes the peer's full name, hence
		// peer.N.
		String answer = client.send("peer echo hello");
		assertTrue(answer, answer.matches("peer\\.\\d+ echo hello"));
		// The list is joined by spaces, with the empty part expected as NA.
		answer = client.send(Arrays.asList("peer", "echo", "a", "", "b"));
		assertTrue(answer, answer.matches("peer\\.\\d+ echo a NA b"));
		client.close();
	}

	@Test
	public void forwardSendsTheContentToTheApp() throws Exception {
		client.send("peer ask question");
		Request received = Recorder.next();
		// The Request the peer recorded is forwarded through the client to app peer under the new
		// command again, keeping its content.
		String answer = new RequestDispatcher(received, client).forward("peer", "again");
		assertTrue(answer, answer.matches("peer\\.\\d+ again question"));
		client.close();
	}
}
