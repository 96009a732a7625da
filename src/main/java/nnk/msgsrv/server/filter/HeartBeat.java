/*
 * Supplies the text of one heartbeat message to send.
 */
package nnk.msgsrv.server.filter;

public interface HeartBeat {
	public String beat();
	 
}
