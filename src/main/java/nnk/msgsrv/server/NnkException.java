/*
 * Checked exception type with message and cause constructors.
 */
package nnk.msgsrv.server;

/**
 * 
 * 该异常作为所有非Runtime异常的最父类
 * 
 * 
 */ 
public class NnkException extends Exception {

	private static final long serialVersionUID = 6833630965043777355L;

	public NnkException() {
		super();
	}

	/**
	 * @param message
	 */
	public NnkException(String message) {
		super(message);
	}

	/**
	 * @param msg
	 * @param e
	 */
	public NnkException(String msg, Throwable e) {
		super(msg,e);
	}
	

}
