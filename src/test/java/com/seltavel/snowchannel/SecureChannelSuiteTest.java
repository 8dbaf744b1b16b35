package com.seltavel.snowchannel;

import com.seltavel.snowchannel.test.SecureChannelTest;

import org.junit.ClassRule;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the first commit's SecureChannelTest, which lives in the main sources, in the Maven test
 * run, bounded in time.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses(SecureChannelTest.class)
public class SecureChannelSuiteTest {
	@ClassRule
	public static final Timeout TIMEOUT = Timeout.seconds(60);
}
