/*
 * Wraps a Connector. The configuration-based constructors build one and add a heartbeat filter and
 * a login filter to its chain, the Connector-taking constructor uses the given one unchanged, and
 * start runs the connector's loop on a new thread.
 */
package nnk.msgsrv.server;

import nnk.msgsrv.server.conf.ConfBean;
import nnk.msgsrv.server.filter.DefaultHeartBeatFilter;
import nnk.msgsrv.server.filter.LoginFilter;

/**
 * 长连接接收信息，会自动调用后面的过滤器
 * 
 *
 */ 
public class MsgSrvLongConnector {
	public Connector connector;

	public Connector getConnector() {
		return connector;
	}

	public void setConnector(Connector connector) {
		this.connector = connector;
	}
	
	public MsgSrvLongConnector() {
		connector = new Connector();
		this.connector.getFilterChain().addFirst(new DefaultHeartBeatFilter(connector));
		this.connector.getFilterChain().addFirst(new LoginFilter(connector));
	}
	
	public MsgSrvLongConnector(String cfgPath) {
		connector = new Connector(cfgPath);
		this.connector.getFilterChain().addFirst(new DefaultHeartBeatFilter(connector));
		this.connector.getFilterChain().addFirst(new LoginFilter(connector));
	}
	
	public MsgSrvLongConnector(ConfBean conf) {
		connector = new Connector(conf);
		this.connector.getFilterChain().addFirst(new DefaultHeartBeatFilter(connector));
		this.connector.getFilterChain().addFirst(new LoginFilter(connector));
	}
	
	/**
	 * No filters are added here, so the caller sets up the given connector's chain.
	 */
	public MsgSrvLongConnector(Connector conn) {
		connector = conn;
	}
	
	/**
	 * Each call starts another thread running the same connector.
	 */
	public void start() {
		new Thread(connector).start();
	}

}
