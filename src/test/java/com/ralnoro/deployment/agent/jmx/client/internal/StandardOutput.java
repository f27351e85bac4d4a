/*
 * Swaps System.out for an autoflushing PrintStream into a byte buffer before each test and
 * restores it afterwards; text returns what was printed since the last clear.
 */
package com.ralnoro.deployment.agent.jmx.client.internal;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.rules.ExternalResource;

/**
 * Captures what a test prints on the standard output.
 */
class StandardOutput extends ExternalResource {
	private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
	private PrintStream _original;

	@Override
	protected void before() {
		_original = System.out;
		System.setOut(new PrintStream(_bytes, true));
	}

	@Override
	protected void after() {
		System.setOut(_original);
	}

	void clear() {
		_bytes.reset();
	}

	String text() {
		// Decoded with the platform default charset.
		return _bytes.toString();
	}
}
