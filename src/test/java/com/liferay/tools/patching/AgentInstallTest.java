package com.liferay.tools.patching;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * agent-install, in a class of its own: it silences the progress bar for the
 * rest of the process.
 */
public class AgentInstallTest extends PatcherTestCase {

	@Test
	public void agentInstallShowsNoProgress() throws Exception {
		File root = binary("6130");

		patch("p-a", "fix-a", "6130", "", "war/index.jsp", "index2");

		assertEquals(0, runProfile("agent-install"));
		assertEquals(
			"The installation was successful. One patch is installed on " +
				"the system.\n",
			output);
		assertEquals("index2", read(new File(root, "index.jsp")));
	}

}
