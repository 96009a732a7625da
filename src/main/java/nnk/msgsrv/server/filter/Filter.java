package nnk.msgsrv.server.filter;

import nnk.msgsrv.server.Request;

/**
 * A null return means the message is dropped.
 */
public interface Filter {
	
	/**
	 * 进行过滤操作，如不满足过滤条件，则直接返回null
	 * @param request  ，要进行过滤的消息对象
	 * @return ，经过过滤后的消息
	 */
	public Request filterMsg(Request request);
}
