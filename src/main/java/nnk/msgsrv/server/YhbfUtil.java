/*
 * Runs an external program with two arguments and returns its standard output as one string.
 */
package nnk.msgsrv.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class YhbfUtil {
	static Logger log = Logger.getLogger(YhbfUtil.class);
	
	/**
	 * Static, so setDefaultPath, though an instance method, changes the path for every caller.
	 */
	private static String defaultPath = "/usr/local/vendor/bin/yhbf";

	public String getDefaultPath() {
		return defaultPath;
	}

	public void setDefaultPath(String defaultPath) {
		YhbfUtil.defaultPath = defaultPath;
	}

	/**
	 * A null or empty path falls back to defaultPath. Output lines are joined with no separator.
	 * If exec throws, the caller gets back the passed-in result unchanged; a failure while reading
	 * returns what was read so far.
	 */
	public static String yhbf_shell(String command_type, String result, String path) {
		if(path == null || "".equals(path)){
			path = defaultPath;
		}
		String[] str_command = new String[] { path, command_type, result };
		String line = null;
		try {
			Process pro = Runtime.getRuntime().exec(str_command);
			BufferedReader buf = new BufferedReader(new InputStreamReader(
					pro.getInputStream()));
			result = "";
			while ((line = buf.readLine()) != null) {
				result += line;
			}
			buf.close();
			pro.destroy();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return result;
	}
}
