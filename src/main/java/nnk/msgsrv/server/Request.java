/*
 * Holds one incoming line split into app name, command and remaining content, plus the connection
 * it arrived on; toString joins the three with spaces, so 'peer.1 second two' prints back
 * unchanged.
 */
package nnk.msgsrv.server;

/**
 * 从MsgSrv收到的一行请求：应用名 命令 内容
 *
 */
public class Request {
	//收到该请求的长连接，处理类可用它回复
	private Connector connector;
	private String appName;
	private String cmdName;
	private String content;

	public Request(Connector connector, String appName, String cmdName, String content) {
		this.connector = connector;
		this.appName = appName;
		this.cmdName = cmdName;
		this.content = content;
	}

	public Connector getConnector() {
		return connector;
	}

	public String getAppName() {
		return appName;
	}

	public String getCmdName() {
		return cmdName;
	}

	public String getContent() {
		return content;
	}

	public String toString() {
		return appName + " " + cmdName + " " + content;
	}
}
