package nnk.msgsrv.server;

/**
 * 请求分发类
 *
 */
public class RequestDispatcher {
	private Request request;
	private CachedMsgSrvShortConnector forwardConnector;

	/**
	 * 构造函数
	 * @param request Request
	 * @param forwardConnector CachedMsgSrvShortConnector
	 */
	public RequestDispatcher(Request request, CachedMsgSrvShortConnector forwardConnector) {
		this.forwardConnector = forwardConnector;
		this.request = request;
	}

	
	/**
	 * 转发请求
	 * @param appName String
	 * @param command String
	 */ 
	public String forward(String appName, String command) {
		// The target app and command are joined with the original content by single spaces. An
		// empty content leaves a trailing space.
		String req = appName + " " + command + " " + request.getContent();
		// This returns the reply from the short connector.
		return forwardConnector.send(req);
	}
}
