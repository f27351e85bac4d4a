/*
 * Feeds OperationEventListener hand-built notifications, whose type is the topic and whose user
 * data is a PlatformMessage, and compares everything printed. Each progress line begins with a
 * carriage return so it overwrites the last one on a terminal. The product name is padded and each
 * percentage takes three columns.
 */
package com.ralnoro.deployment.agent.jmx.client.internal;

import static org.junit.Assert.assertEquals;

import com.ralnoro.solstice.platform.core.dao.PlatformMessage;

import javax.management.Notification;

import org.junit.Rule;
import org.junit.Test;

public class OperationEventListenerTest {
	/**
	 * Some expected output ends with the platform line separator and some with a literal newline,
	 * so both appear in the expected text.
	 */
	private static final String NL = System.lineSeparator();

	@Rule
	public final StandardOutput out = new StandardOutput();

	private final OperationEventListener listener = new OperationEventListener();

	private void notify(String topic, String feature, long currentPercentDone, long overallPercentDone, int count) {
		Notification notification = new Notification(topic, this, 1);
		notification.setUserData(new PlatformMessage(feature, currentPercentDone, overallPercentDone, count));
		listener.handleNotification(notification, null);
	}

	@Test
	public void printsTheProgressOfEachTopic() {
		notify("solstice.provision.beginning", null, 0, 0, 2);
		notify("solstice.provision.progress.beginning", "alpha", 0, 0, 2);
		notify("solstice.provision.progress.increment", "alpha", 100, 50, 2);
		// The increment reached 100: no second line for alpha.
		notify("solstice.provision.progress.complete", "alpha", 100, 50, 2);
		// Its feature is null, yet alpha's line is expected again at overall 100 before the
		// completion message.
		notify("solstice.provision.complete", null, 100, 100, 2);

		assertEquals("Installing 2 products" + NL
				+ "\rInstalling alpha          0 percent complete, overall   0 percent complete"
				+ "\rInstalling alpha        100 percent complete, overall  50 percent complete"
				+ "\rInstalling alpha        100 percent complete, overall 100 percent complete"
				+ "\n\nInstallation completed" + NL, out.text());
	}

	@Test
	public void printsOnlyWhatIsMissing() {
		// A topic the listener does not know prints nothing.
		notify("solstice.provision.unknown", "alpha", 10, 10, 1);
		assertEquals("", out.text());

		notify("solstice.provision.progress.increment", "alpha", 40, 40, 1);
		// The complete line fills in 100 percent for alpha while the overall figure stays at 40.
		notify("solstice.provision.progress.complete", "alpha", 40, 40, 1);
		assertEquals("\rInstalling alpha         40 percent complete, overall  40 percent complete"
				+ "\rInstalling alpha        100 percent complete, overall  40 percent complete", out.text());
	}
}
