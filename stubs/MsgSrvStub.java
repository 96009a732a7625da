// Stand-in for the MsgSrv message server, which cannot be had here: a small working replacement
// that speaks the protocol as this library speaks it, for the example and the tests.
// Start: java stubs/MsgSrvStub.java <port> <user>:<pwd> [<user>:<pwd> ...]   (listens on 127.0.0.1)
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MsgSrvStub {
	static final Map<String, String> users = new HashMap<>();
	static final List<Conn> loggedIn = new CopyOnWriteArrayList<>();
	static final AtomicInteger count = new AtomicInteger();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			String[] up = args[i].split(":", 2);
			users.put(up[0], up[1]);
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("MsgSrv stand-in listening on 127.0.0.1:" + args[0]);
		while (true) {
			Conn conn = new Conn(server.accept());
			new Thread(conn::serve).start();
		}
	}

	static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static class Conn {
		final Socket socket;
		PrintWriter out;
		String app, seed, fullName;

		Conn(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(String line) {
			System.out.println(">" + (fullName == null ? "?" : fullName) + ": " + line);
			out.print(line + "\r\n");
			out.flush();
		}

		void serve() {
			try (Socket s = socket) {
				out = new PrintWriter(s.getOutputStream());
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				send(". HELO Wellcome to 007ka MsgSrv");
				String line;
				while ((line = in.readLine()) != null) {
					System.out.println("<" + (fullName == null ? "?" : fullName) + ": " + line);
					String[] f = line.trim().split(" +");
					if (line.startsWith(". BYE")) {
						send(". BYE");
						break;
					} else if (line.startsWith(". AppName ") && f.length > 2) {
						app = f[2];
						seed = String.format("%08d", random.nextInt(100000000));
						send(". AUTH " + seed);
					} else if (line.startsWith(". User ") && f.length > 3 && seed != null && fullName == null) {
						String pwd = users.get(f[2]);
						if (pwd != null && md5(pwd + seed).equals(f[3])) {
							fullName = app + "." + count.incrementAndGet();
							loggedIn.add(this);
							send(". ACCESS GRANTED " + fullName);
						} else {
							send(". ACCESS DENY");
						}
					} else if (fullName != null && !line.startsWith(".") && f.length > 1) {
						route(f[0], line.trim().substring(f[0].length()).trim());
					}
				}
			} catch (Exception e) {
				System.out.println("connection " + fullName + ": " + e);
			} finally {
				loggedIn.remove(this);
				System.out.println("closed " + (fullName == null ? "?" : fullName));
			}
		}

		// to the connection of that full name, else to the first logged-in one of that app
		void route(String target, String rest) {
			Conn to = null;
			for (Conn c : loggedIn) {
				if (c.fullName.equals(target)) {
					to = c;
					break;
				}
				if (to == null && c.app.equals(target)) {
					to = c;
				}
			}
			if (to == null) {
				send(". ERROR APPLICATION " + target + " is not connected");
			} else {
				to.send(fullName + " " + rest);
			}
		}
	}
}
