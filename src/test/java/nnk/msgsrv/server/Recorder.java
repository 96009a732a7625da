package nnk.msgsrv.server;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The library caller's handler in the test settings: records each Request that it gets. */
public class Recorder {
	/**
	 * Static, since the handler instance is created from the class name in the settings, not by
	 * the test.
	 */
	public static final BlockingQueue<Request> got = new LinkedBlockingQueue<Request>();

	public void record(Request request) {
		got.add(request);
	}

	/** Also answers the sender with the same command and content. */
	public void answer(Request request) {
		got.add(request);
		request.getConnector().send(request.getAppName() + " " + request.getCmdName() + " " + request.getContent());
	}

	public static Request next() throws InterruptedException {
		// Waits up to 10 s, then fails the test with a message instead of returning null.
		Request request = got.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request reached the handler", request);
		return request;
	}
}
