/*
 * Opens a TCP connection to a message server described by a ConfBean, runs a line-based login
 * handshake, and then exchanges single request and reply lines. Each constructor loads or takes
 * the configuration and runs login, and throws a RuntimeException if it fails, so any constructed
 * instance is logged in. The socket, writer and reader are shared fields: login creates them, send
 * uses them, and close releases them.
 */
package nnk.msgsrv.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

import nnk.msgsrv.server.conf.ConfBean;
import nnk.msgsrv.server.conf.XmlConfLoader;

import org.apache.log4j.Logger;

public class CachedMsgSrvShortConnector {

	static Logger log = Logger.getLogger(CachedMsgSrvShortConnector.class);

	private ConfBean conf;

	/**
	 * Socket read timeout in milliseconds, applied when login opens the socket; a timed-out read
	 * ends getLine with whatever text was gathered.
	 */
	private int WAIT_TIME = 5000;

	private Socket socket = null;

	private PrintWriter out = null;

	private BufferedReader in = null;

	public CachedMsgSrvShortConnector() {
		this.conf = new XmlConfLoader().loadConf();
		if (!login()) {
			throw new RuntimeException("由于登陆失败，创建MsgSrv端连接异常");
		}
	}

	public CachedMsgSrvShortConnector(ConfBean myConf) {
		this.conf = myConf;
		if (!login()) {
			throw new RuntimeException("由于登陆失败，创建MsgSrv端连接异常");
		}
	}

	public CachedMsgSrvShortConnector(String confPath) {
		this.conf = new XmlConfLoader().loadConf(confPath);
		if (!login()) {
			throw new RuntimeException("由于登陆失败，创建MsgSrv端连接异常");
		}
	}

	public ConfBean getConf() {
		return conf;
	}

	public void setConf(ConfBean conf) {
		this.conf = conf;
	}

	private boolean login() {
		// Drops any earlier connection before opening a new one.
		close();
		String reply, request;
		try {
			socket = new Socket(getConf().getHost(), getConf().getPort());
			socket.setSoTimeout(WAIT_TIME);
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			reply = getLine(in);
			while (true) {
				request = "";
				// The server's reply prefix picks the next request: the greeting leads to AppName,
				// AUTH leads to User with the hashed answer, and then a grant or deny ends the
				// loop.
				if (reply.startsWith(". HELO Wellcome to")) {
					request = ". AppName " + getConf().getAppName();
				} else if (reply.startsWith(". AUTH")) { // ". AUTH 11111111"
					// The third space-separated token of the AUTH line is the seed, and the
					// password followed by the seed is passed to Utils.encryptMD5.
					String seed = reply.split(" ")[2];
					request = ". User " + getConf().getUser() + " " + Utils.encryptMD5(getConf().getPwd() + seed);
				} else if (reply.startsWith(". ACCESS GRANTED")) {
					return true;
				} else if (reply.startsWith(". ACCESS DENY")) {
					log.info("登录MsgSrv失败");
					request = ". BYE"; // 登录失败，发送BYE命令
					out.println(request);
					return false;
				} else if (reply.startsWith(". ") || reply.length() == 0) { // 其它接口异常，或连接关闭、超时
					return false;
				}
				if (request.startsWith("."))
					log.debug("S:" + request);
				else
					log.info("S:" + request);
				out.println(request);
				reply = getLine(in);
				if (reply.startsWith("."))
					log.debug("R:" + reply);
				else
					log.info("R:" + reply);
			}
		} catch (UnknownHostException ex) {
			log.error(ex.getMessage(), ex);
			ex.printStackTrace();
			return false;
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Closes the reader, writer and socket in turn and nulls each, so a second call does nothing.
	 */
	public void close() {
		if (in != null) {
			try {
				in.close();
				in = null;
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				e.printStackTrace();
			}
		}
		if (out != null) {
			out.close();
			out = null;
		}
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				e.printStackTrace();
			}
		}
	}

	public void setWaitTime(int WAIT_TIME) {
		this.WAIT_TIME = WAIT_TIME;
	}

	/**
	 * 发送请求，并返回服务器端响应信息
	 * 
	 * @param request
	 *            请求命令
	 * @return 服务端响应信息
	 */
	public String send(String request) {
		log.info("S:" + request);
		out.println(request);
		String reply = getLine(in);
		log.info("R:" + reply);
		return reply;
	}

	private static String getLine(BufferedReader in) {
		int c = 0;
		StringBuffer buf = new StringBuffer();
		try {
			// Reads one char at a time up to a newline or end of stream and drops carriage
			// returns, so both \n and \r\n endings yield the bare text.
			while (c != '\n'// unix 换行结束符
					&& c != -1) {
				c = in.read();
				if (c != '\n' && c != '\r' && c != -1) {
					buf.append((char) c);
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return buf.toString();
	}

	public String send(List<String> commands) {
		StringBuilder cmb = new StringBuilder("");
		for (String cmd : commands) {
			// Empty commands become NA so the tokens keep their positions; for example ["A", "",
			// "B"] gives "A NA B" once the trailing space is trimmed.
			cmb.append(cmd.equals("") ? "NA" : cmd);
			cmb.append(' ');
		}
		return send(cmb.toString().trim());
	}

}
