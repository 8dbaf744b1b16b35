/*
 * Checks that ThisModule.getVersion matches the project.version system property given to the test
 * run.
 */
package com.seltavel.snowchannel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ThisModuleTest {
	@Test
	public void givesTheVersionThatTheBuildWrote() {
		assertEquals(System.getProperty("project.version"), ThisModule.getVersion());
	}
}
