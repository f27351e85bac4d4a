package com.ralnoro.solstice.platform.core.dao;

import java.io.Serializable;

/**
 * The user data of a notification that the agent broadcasts while it provisions products.
 */
public class PlatformMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _feature;
	private final long _currentPercentDone;
	private final long _overallPercentDone;
	private final int _count;

	/**
	 * Constructor.
	 * 
	 * @param feature
	 *            the product being provisioned
	 * @param currentPercentDone
	 *            how much of that product is done
	 * @param overallPercentDone
	 *            how much of the whole provisioning is done
	 * @param count
	 *            the number of products being provisioned
	 */
	public PlatformMessage(String feature, long currentPercentDone, long overallPercentDone, int count) {
		_feature = feature;
		_currentPercentDone = currentPercentDone;
		_overallPercentDone = overallPercentDone;
		_count = count;
	}

	public int getCount() {
		return _count;
	}

	public long getCurrentPercentDone() {
		return _currentPercentDone;
	}

	public String getFeature() {
		return _feature;
	}

	public long getOverallPercentDone() {
		return _overallPercentDone;
	}

	/**
	 * Is the notification carrying this message of the specified topic?
	 * 
	 * @param topic
	 *            the topic
	 * @param notificationType
	 *            the type of the notification
	 * @return true if the notification's type is the topic, otherwise false
	 */
	public boolean isEqualTopic(String topic, String notificationType) {
		return topic.equals(notificationType);
	}

	@Override
	public String toString() {
		return String.format("PlatformMessage[feature=%s, current=%d, overall=%d, count=%d]", _feature,
				_currentPercentDone, _overallPercentDone, _count);
	}
}
