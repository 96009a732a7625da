/*
 * Starts a long connector from the default configuration and queues one command line.
 */
package nnk.msgsrv.server;

public class Test {
	public static void main(String[] args) {
		MsgSrvLongConnector longConnector = new MsgSrvLongConnector();
		longConnector.start();
		// The command is written only after login switches sending to the command queue.
		longConnector.connector.send("dj getHotGames connId=111 merId=0000000001 memberId=1 gamesNum=20 other=NA");
	}
}
