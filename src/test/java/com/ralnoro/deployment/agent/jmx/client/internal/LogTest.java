/*
 * Checks how Log renders messages by catching, in an in-memory appender, what it hands to the
 * log4j logger of the same class. It covers the class-name prefix, the fallback when formatting
 * fails, and keeping a throwable at each level.
 */
package com.ralnoro.deployment.agent.jmx.client.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LogTest {
	private final List<LoggingEvent> events = new ArrayList<>();
	private final Logger logger = Logger.getLogger(LogTest.class);
	/**
	 * Keeps each event so the tests can read its rendered message, level and throwable; no layout
	 * is needed for that.
	 */
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			events.add(event);
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	};
	private final Log log = new Log(LogTest.class);

	@Before
	public void setUp() {
		// DEBUG, so the debug call in the template test is not filtered out.
		logger.setLevel(Level.DEBUG);
		logger.addAppender(appender);
	}

	@After
	public void tearDown() {
		logger.removeAppender(appender);
		// Cleared so the full-name setting does not reach other tests.
		System.clearProperty("com.ralnoro.deployment.log.useFullClassName");
	}

	private String message(int index) {
		return events.get(index).getRenderedMessage();
	}

	@Test
	public void prefixesTheClassName() {
		log.info("%d agents", 2);
		// Set between the two calls, so the prefix is expected to follow the property on each
		// call.
		System.setProperty("com.ralnoro.deployment.log.useFullClassName", "true");
		log.info("%d agents", 3);

		assertEquals("LogTest: 2 agents", message(0));
		assertEquals(LogTest.class.getName() + ": 3 agents", message(1));
	}

	@Test
	public void logsTheTemplateWhenTheArgumentsDoNotMatch() {
		// %d cannot format a String, so the unformatted template is expected.
		log.debug("port %d", "none");

		assertEquals("LogTest: port %d", message(0));
		assertEquals(Level.DEBUG, events.get(0).getLevel());
	}

	@Test
	public void keepsTheThrowableAtEachLevel() {
		IOException exception = new IOException("gone");
		log.info("failed at %s", exception, "h1");
		log.warn("failed", exception);

		assertEquals("LogTest: failed at h1", message(0));
		assertEquals(Level.WARN, events.get(1).getLevel());
		for (LoggingEvent event : events) {
			assertSame(exception, event.getThrowableInformation().getThrowable());
		}
	}
}
