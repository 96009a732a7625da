/*
 * Points YhbfUtil's default path at stubs/yhbf before each test and restores it after. It checks
 * that yhbf_shell returns the tool's output and that ConfBean keeps a given pwd over a decrypted
 * encPwd.
 */
package nnk.msgsrv.server;

import static nnk.msgsrv.server.StubServer.confFile;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class YhbfUtilTest {
	private final YhbfUtil yhbf = new YhbfUtil();
	private String defaultPath;

	@Before
	public void pointAtStandIn() {
		defaultPath = yhbf.getDefaultPath();
		yhbf.setDefaultPath(new File("stubs/yhbf").getAbsolutePath());
	}

	@After
	public void putDefaultBack() {
		yhbf.setDefaultPath(defaultPath);
	}

	@Test
	public void yhbfShellReturnsWhatTheToolPrints() {
		// A null third argument makes yhbf_shell use the default path set above.
		assertEquals("123456", YhbfUtil.yhbf_shell("decrypt", "MTIzNDU2", null));
	}

	@Test
	public void encPwdIsDecryptedUnlessPwdIsGiven() throws Exception {
		assertEquals("123456", confFile("<encPwd>MTIzNDU2</encPwd>").getPwd());
		assertEquals("654321", confFile("<pwd>654321</pwd><encPwd>MTIzNDU2</encPwd>").getPwd());
	}

	@Test
	public void missingToolLeavesTheValueAsItIs() {
		assertEquals("MTIzNDU2", YhbfUtil.yhbf_shell("decrypt", "MTIzNDU2", "/nonexistent/yhbf"));
	}
}
