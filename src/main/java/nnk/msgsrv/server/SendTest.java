/*
 * Handler that logs each Request it receives.
 */
package nnk.msgsrv.server;

import org.apache.log4j.Logger;

public class SendTest {
	private static Logger logger = Logger.getLogger(SendTest.class);
	
	public void send(Request request) {
		logger.info(request.toString());
	}
}
