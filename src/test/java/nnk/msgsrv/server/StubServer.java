/*
 * Picks the port once and keeps it, so stop then start brings the server back at the same address.
 * conf fills a fixed XML body with the few values tests vary, and await and loggedIn poll until a
 * condition holds or ten seconds pass.
 */
package nnk.msgsrv.server;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import nnk.msgsrv.server.conf.ConfBean;
import nnk.msgsrv.server.conf.XmlConfLoader;

/**
 * Test helper: runs stubs/MsgSrvStub.java (user test, pwd 123456) on a free loopback port, and writes
 * the settings files that the connectors read.
 */
public class StubServer {
	public final int port;
	private Process process;

	public StubServer() throws Exception {
		// Port 0 lets the system choose a free port; the socket closes at once so the child
		// process can bind it.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		start();
	}

	public void start() throws Exception {
		// The java launcher of this JVM runs the source file, found relative to the working
		// directory, with the port and one user:pwd pair.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MsgSrvStub.java",
				String.valueOf(port), "test:123456").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Waits for the first output line, printed after the server socket is bound, so no
		// connector tries before then.
		String first = out.readLine();
		assertTrue("stand-in did not start: " + first, first != null && first.contains("listening"));
		// The child logs every line it handles; draining its output keeps a full pipe from
		// stalling it, and the daemon flag keeps the test JVM from waiting on this thread.
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (IOException e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	public ConfBean conf(String appName, String pwd, long pulseTime, String apps) throws IOException {
		return conf(port, appName, pwd, pulseTime, apps);
	}

	public static ConfBean conf(int port, String appName, String pwd, long pulseTime, String apps) throws IOException {
		return confFile("<host>127.0.0.1</host><port>" + port + "</port><appName>" + appName
				+ "</appName><user>test</user><pwd>" + pwd + "</pwd><debug>true</debug>"
				+ "<selectorTimeout>100</selectorTimeout><linkTime>500</linkTime><pulseTime>" + pulseTime
				+ "</pulseTime><apps>" + apps + "</apps>");
	}

	/** Writes &lt;msgsrv&gt;body&lt;/msgsrv&gt; to a file and loads it through XmlConfLoader. */
	public static ConfBean confFile(String body) throws IOException {
		File file = File.createTempFile("msgsrv", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), ("<msgsrv>" + body + "</msgsrv>").getBytes("UTF-8"));
		return new XmlConfLoader().loadConf(file.getPath());
	}

	/** An app entry whose handler is Recorder.method. */
	public static String app(String name, String cmd, String method) {
		return "<app name=\"" + name + "\" cmd=\"" + cmd + "\" class=\"nnk.msgsrv.server.Recorder\" method=\"" + method
				+ "\"/>";
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static String loggedIn(Connector connector) throws InterruptedException {
		await("logged in", () -> connector.getMyAppName() != null);
		return connector.getMyAppName();
	}
}
