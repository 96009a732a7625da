/*
 * Contract for building a ConfBean, either from a default location or from a given file path.
 */
package nnk.msgsrv.server.conf;

public interface ConfLoader {
	public ConfBean loadConf();
	public ConfBean loadConf(String path);
}
