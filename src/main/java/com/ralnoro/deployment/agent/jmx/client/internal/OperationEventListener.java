package com.ralnoro.deployment.agent.jmx.client.internal;

import com.ralnoro.solstice.platform.core.dao.PlatformMessage;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;

/**
 * Listens for JMX {@link Notification} events carrying a {@link PlatformMessage} and prints the provisioning progress to
 * the standard output.
 */
public class OperationEventListener implements NotificationListener {
	private static Logger logger = Logger.getLogger(OperationEventListener.class);
	private String _currentItem;
	private long _currentPercentDone;
	private long _overallPercentDone;
	private static final char CARRIAGE_RETURN = '\r';
	private static final long ONE_HUNDRED = 100;
	/**
	 * The leading carriage return rewrites the same console line. The item is left-aligned in 12
	 * columns and each percentage right-aligned in 3, so successive updates overwrite each other
	 * cleanly.
	 */
	private static final String PROGRESS_MESSAGE = "%cInstalling %-12s %3d percent complete, overall %3d percent complete";

	/**
	 * Default constructor.
	 */
	public OperationEventListener() {
		super();
	}

	/**
	 * Get the currentItem.
	 * 
	 * @return the currentItem
	 */
	String getCurrentItem() {
		return _currentItem;
	}

	/**
	 * Get the currentPercentDone.
	 * 
	 * @return the currentPercentDone
	 */
	long getCurrentPercentDone() {
		return _currentPercentDone;
	}

	/**
	 * Get the overallPercentDone.
	 * 
	 * @return the overallPercentDone
	 */
	long getOverallPercentDone() {
		return _overallPercentDone;
	}

	/**
	 * Handle the JMX {@code notify} event.
	 * 
	 * @param notif
	 *            the notification
	 * @param handBack
	 *            the object passed in when the {@code NotificationListener} was registered
	 */
	@Override
	public void handleNotification(Notification notif, Object handBack) {
		// User data must be a PlatformMessage: null fails here, and any other type fails at the
		// cast below.
		logger.debug(String.format("handleNotification: handling notification: %s", notif.getUserData().toString()));

		final PlatformMessage platformMessage = (PlatformMessage) notif.getUserData();
		final String notificationType = notif.getType();
		handlePlatformMessage(platformMessage, notificationType);
	}

	
	/**
	 * 
	 * @param platformMessage
	 * @param notificationType
	 */
	private void handlePlatformMessage(final PlatformMessage platformMessage, final String notificationType) {
		// Topics are tested in order and the first match wins; unrecognised topics are ignored.
		if (platformMessage.isEqualTopic("solstice.provision.progress.increment", notificationType)) {
			String featureIdentifier = platformMessage.getFeature();
			long currentPercentDone = platformMessage.getCurrentPercentDone();
			long overallPercentDone = platformMessage.getOverallPercentDone();
			handleProgressIncrement(featureIdentifier, currentPercentDone, overallPercentDone);
		}

		else if (platformMessage.isEqualTopic("solstice.provision.progress.beginning", notificationType)) {
			String featureIdentifier = platformMessage.getFeature();
			setCurrentItem(featureIdentifier);
			// A new item starts at 0 percent while the overall figure carries over.
			long currentPercentDone = 0;
			long overallPercentDone = getOverallPercentDone();
			handleProgressIncrement(featureIdentifier, currentPercentDone, overallPercentDone);
		}

		else if (platformMessage.isEqualTopic("solstice.provision.progress.complete", notificationType)) {
			String featureIdentifier = platformMessage.getFeature();
			// Prints the final 100 only if increments had not reached it, avoiding a duplicate
			// line.
			if (getCurrentPercentDone() < ONE_HUNDRED) {
				handleProgressIncrement(featureIdentifier, ONE_HUNDRED, getOverallPercentDone());
			}
		}

		else if (platformMessage.isEqualTopic("solstice.provision.beginning", notificationType)) {
			int count = platformMessage.getCount();
			println(String.format("Installing %d products", count));
		}

		else if (platformMessage.isEqualTopic("solstice.provision.complete", notificationType)) {
			// Forces the overall figure to 100 while keeping the last item and its percentage; the
			// two newlines then move output off the progress line.
			if (getOverallPercentDone() < ONE_HUNDRED) {
				handleProgressIncrement(getCurrentItem(), getCurrentPercentDone(), ONE_HUNDRED);
			}
			println("\n\nInstallation completed");
		}
	}


	/**
	 * 
	 * 
	 * @param item
	 * @param currentPercentDone
	 * @param overallPercentDone
	 */
	private void handleProgressIncrement(String item, long currentPercentDone, long overallPercentDone) {
		setCurrentPercentDone(currentPercentDone);
		setOverallPercentDone(overallPercentDone);
		String message = String.format(PROGRESS_MESSAGE, CARRIAGE_RETURN, item, currentPercentDone, overallPercentDone);
		print(message);
	}

	
	/**
	 * Displays the specified message on the standard output, without flushing.
	 * 
	 * @param message
	 *            the message to print
	 */
	private void print(String message) {
		// No newline, so the next carriage return overwrites this line.
		System.out.print(message);
	}

	
	/**
	 * Displays the specified message on the standard output.
	 * 
	 * @param message
	 *            the message to print
	 */
	private void println(String message) {
		System.out.println(message);
	}

	/**
	 * Set the currentItem.
	 * 
	 * @param currentItem
	 *            the currentItem to set
	 */
	void setCurrentItem(String currentItem) {
		this._currentItem = currentItem;
	}

	/**
	 * Set the currentPercentDone.
	 * 
	 * @param currentPercentDone
	 *            the currentPercentDone to set
	 */
	void setCurrentPercentDone(long currentPercentDone) {
		this._currentPercentDone = currentPercentDone;
	}

	/**
	 * Set the overallPercentDone.
	 * 
	 * @param overallPercentDone
	 *            the overallPercentDone to set
	 */
	void setOverallPercentDone(long overallPercentDone) {
		this._overallPercentDone = overallPercentDone;
	}
}
