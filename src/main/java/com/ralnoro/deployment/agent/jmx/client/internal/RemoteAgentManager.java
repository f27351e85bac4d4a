/*
 * Keeps one JMX connection to the remote agent on a single host and exposes that agent as an
 * AgentMBean proxy. start() builds a connector environment from protocol provider packages and the
 * security properties of a class-wide SecurityConfig, which is created once by the first
 * constructor call. It then connects over a jmxmp service URL made from the host and a port taken
 * from a system property, and creates the proxy. When the agent supports provisioning, it also
 * registers an OperationEventListener on the event broadcaster MBean. stop() removes that
 * listener, closes the connector and clears the agent, and the instance logs its own connector's
 * connection notifications through handleNotification.
 */
package com.ralnoro.deployment.agent.jmx.client.internal;

import com.ralnoro.deployment.common.control.AgentMBean;
import com.ralnoro.deployment.common.utilities.SecurityConfig;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A manager that has the same lifespan as the remote agent. Client objects
 * communicate with the remote agent through an instance of this class.
 * <p>
 * <strong>Clients must not use this class</strong>.
 */
class RemoteAgentManager implements NotificationListener {

	private static final String LOCALHOST_NAME = "localhost";

	/**
	 * Used by isAgentAvailable with the host as its single format argument.
	 */
	private static final String FAILED_TO_CONNECT = "Failed to connect to the host \"%s\".";

	private static final String PORT = "port";

	private static final Log LOG = createLog();

	private static Log createLog() {
		return new Log(RemoteAgentManager.class);
	}

	/**
	 * Thin static wrappers over LOG; calls that pass a Throwable second resolve to the Throwable
	 * overloads, which are more specific than the plain varargs forms.
	 */
	private static void logDebug(final String message, final Object... values) {
		LOG.debug(message, values);
	}

	private static void logDebug(final String message,
			final Throwable throwable, final Object... values) {
		LOG.debug(message, throwable, values);
	}

	private static void logError(final String message, final Object... values) {
		LOG.error(message, values);
	}

	private static void logError(final String message,
			final Throwable throwable, final Object... values) {
		LOG.error(message, throwable, values);
	}

	private static void logInfo(final String message,
			final Throwable throwable, final Object... values) {
		LOG.info(message, throwable, values);
	}

	/**
	 * Set once through setHost; a null host makes createRemoteUrlSpec throw NullPointerException,
	 * because String.concat rejects null.
	 */
	private String _host;

	/**
	 * Non-null exactly while the manager is started; isStarted and isStopped look only at this
	 * field.
	 */
	private AgentMBean _agent;

	/**
	 * The connector opened by the last connect; disconnectFromRemoteHost sets it back to null.
	 */
	private JMXConnector _connector;

	/**
	 * Created lazily on the first provisioning-capable connect and kept across later stop and
	 * start cycles, since nothing resets it.
	 */
	private ObjectName _eventBroadcasterMBeanName;

	/**
	 * Set only after registration on the broadcaster succeeds; removeNotificationListener treats
	 * null as nothing to remove.
	 */
	private NotificationListener _eventListener;

	/**
	 * Shared by every instance, so only the Properties given at the first construction take effect
	 * and later ones are ignored.
	 */
	private static SecurityConfig securityConfig;

	/**
	 * Constructor.
	 * <p>
	 * <strong>Clients must not use this constructor</strong>.
	 * 
	 * @param host The host name of the remote agent.
	 */
	RemoteAgentManager(final String host) {
		// A null config matters only if no SecurityConfig exists yet, because otherwise it is
		// ignored.
		this(host, null);
	}

	/**
	 * Constructor.
	 * <p>
	 * <strong>Clients must not use this constructor</strong>.
	 * 
	 * @param host   The host name of the remote agent.
	 * @param config The security properties. See
	 * com.ralnoro.deployment.common.utilities.SecurityConfig
	 */
	RemoteAgentManager(final String host, final Properties config) {
		setHost(host);
		initializeSecurity(config);
	}

	private static void initializeSecurity(final Properties config) {
		// The class lock makes the null check and the assignment atomic, so managers built
		// concurrently create and TLS-configure one SecurityConfig between them.
		synchronized (RemoteAgentManager.class) {
			if (getSecurityConfig() == null) {
				final SecurityConfig instance = createSecurityConfig(config);
				setSecurityConfig(instance);
			}
		}
	}

	private void addProtocolProviderPackagesPropertyTo(
			final Map<String, Object> environment) {
		final Object value = "com.sun.jmx.remote.protocol";
		logDebug("Adding protocol provider packages to environment: \"%s\".",
				value);
		// Lets the factory look up a client provider for the jmxmp scheme, used by
		// createRemoteUrlSpec, in this package.
		environment.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, value);
	}

	private void addSecurityPropertiesTo(final Map<String, Object> environment)
			throws IOException {
		logDebug("Adding security config properties to environment.");
		// Non-null here, because every constructor runs initializeSecurity first.
		final SecurityConfig securityConfig = RemoteAgentManager
				.getSecurityConfig();
		try {
			securityConfig.addSecurityToClientEnvironment(environment);
		} catch (final Exception e) {
			// Any failure is rethrown as an IOException with the original stack.
			final String message = e.getMessage();
			// Only the message and the stack are copied; the original exception is not attached as
			// a cause.
			final IOException ioEx = new IOException(message);
			final StackTraceElement[] stack = e.getStackTrace();
			ioEx.setStackTrace(stack);
			throw ioEx;
		}
	}

	private AgentMBean basicGetAgent() {
		// Reading under the instance monitor makes the value written by start and stop visible to
		// other threads.
		synchronized (this) {
			return _agent;
		}
	}

	private String basicToString() {
		// Object's identity string; printOn uses it so toString does not call itself.
		return super.toString();
	}

	private JMXConnector connectToRemoteHost() throws IOException {
		logDebug("Connecting to remote host.");
		final JMXConnector connector = createRemoteConnector();
		// Stored before anything else can fail, so disconnectFromRemoteHost can find and close it.
		setConnector(connector);
		// With a null filter and handback, every connection notification of this connector reaches
		// handleNotification.
		connector.addConnectionNotificationListener(this, null, null);

		connector.connect();
		logDebug("Connected to \"%s\".", connector);
		return connector;
	}

	/**
	 * Failures inside connectToRemoteHost propagate unchanged; once a connection exists, an
	 * IOException or UndeclaredThrowableException from the proxy steps closes the connector before
	 * it is rethrown.
	 */
	private AgentMBean createAgent() throws IOException {
		final JMXConnector connector = connectToRemoteHost();
		final MBeanServerConnection connection;
		try {
			connection = connector.getMBeanServerConnection();
			final AgentMBean agent = createMBeanProxy(connection);
			// The first remote call through the proxy, so a missing or unreachable agent MBean
			// usually surfaces here, often as an UndeclaredThrowableException wrapping a checked
			// JMX exception that AgentMBean does not declare.
			if (agent.isProvisioningSupported()) {
				createNotificationListener(connection);
			}
			return agent;
		} catch (final IOException | UndeclaredThrowableException exception) {
			final String message = "Failed to create proxy to AgentMBean.";
			logError(message, exception);
			disconnectFromRemoteHost();
			// The multi-catch variable keeps its precise type, so callers receive the original
			// IOException or UndeclaredThrowableException.
			throw exception;
		}
	}

	private AgentMBean createMBeanProxy(final MBeanServerConnection connection)
			throws IOException {
		logDebug(
				"Creating proxy to AgentMBean using the connection \"%s\".",
				connection);
		final ObjectName name = createRemoteMBeanName("com.ralnoro.solstice:TYPE=Agent");
		logDebug("Created MBean name \"%s\".", name);
		// Passing true makes the proxy also implement NotificationEmitter.
		final AgentMBean agent = JMX.newMBeanProxy(connection, name,
				AgentMBean.class, true);
		logDebug("Created proxy to AgentMBean \"%s\".", agent);
		return agent;
	}

	private void createNotificationListener(
			final MBeanServerConnection connection) throws IOException {
		logDebug("Registering notification listener");
		ObjectName name;

		// Checking and setting under the monitor creates the broadcaster name at most once per
		// instance.
		synchronized (this) {
			name = getEventBroadcasterMBeanName();
			if (name == null) {
				name = createRemoteMBeanName("com.ralnoro.solstice:TYPE=EventBroadcaster");
				setEventBroadcasterMBeanName(name);
			}
		}
		final NotificationListener listener = new OperationEventListener();
		try {
			// The connection is passed as the handback, so the listener receives it with every
			// notification.
			connection.addNotificationListener(name, listener, null,
					connection);
			setEventListener(listener);
		} catch (final InstanceNotFoundException infEx) {
			final String msg = "Failed to register OperationEventListener. Notifications disabled.";
			logInfo(msg, infEx);
		}
	}

	private JMXConnector createRemoteConnector() throws IOException {
		final Map<String, Object> environment = createRemoteEnvironment();
		final JMXServiceURL url = createRemoteServiceUrl();
		logDebug("Trying to connect to \"%s\".", url);
		// The factory returns a connector that is already connected.
		return JMXConnectorFactory.connect(url, environment);
	}

	private Map<String, Object> createRemoteEnvironment() throws IOException {
		logDebug("Creating remote environment.");
		final Map<String, Object> environment = new HashMap<>();
		addProtocolProviderPackagesPropertyTo(environment);
		addSecurityPropertiesTo(environment);
		logDebug("Created remote environment \"%s\".", environment);
		return environment;
	}

	private ObjectName createRemoteMBeanName(final String name)
			throws IOException {
		logDebug("Creating remote MBean name \"%s\".", name);
		try {
			return new ObjectName(name);
		} catch (final MalformedObjectNameException exception) {
			final String host = getHost();
			final String message = String.format(
					"Failed to create remote MBean name \"%s\" for the host \"%s\".",
					name, host);
			logDebug(message, exception);
			throw new IOException(message, exception);
		}
	}

	private JMXServiceURL createRemoteServiceUrl() throws IOException {
		final String spec = createRemoteUrlSpec();
		logDebug("Creating a JMXServiceURL for the spec \"%s\".", spec);

		try {
			// A MalformedURLException is turned into an IOException, so start and isAgentAvailable
			// deal with a single checked type.
			return new JMXServiceURL(spec);
		} catch (final MalformedURLException exception) {
			final String host = getHost();
			final String message = String
					.format("Failed to create remote service URL \"%s\" for the host \"%s\".",
							spec, host);
			logError(message, exception);
			throw new IOException(message, exception);
		}
	}

	private String createRemoteUrlSpec() {
		String spec = "service:jmx:jmxmp://";
		final String host = getHost();
		final String port = getRemotePort();
		spec = spec.concat(host);
		spec = spec.concat(":");
		spec = spec.concat(port);
		logDebug("Created the remote URL spec \"%s\".", spec);
		return spec;
	}

	private static SecurityConfig createSecurityConfig(final Properties config) {
		logDebug("Creating security config and setting TLS properties.");
		final boolean initRNG = false;
		final SecurityConfig instance = new SecurityConfig(config, initRNG);
		// Runs only during the first construction, because initializeSecurity guards the creation.
		instance.setTlsProperties();
		return instance;
	}

	private void disconnectFromRemoteHost() {
		// Requires a connector to be set; with null, close throws NullPointerException.
		final JMXConnector connector = getConnector();

		// The event listener is removed first, because removing it needs the still-open
		// MBeanServerConnection.
		removeNotificationListener(connector);

		logDebug("Closing the JMXConnector \"%s\".", connector);
		try {
			connector.close();
			logDebug("Closed the JMXConnector \"%s\".", connector);
			// This manager's connection listener is removed only after a successful close; if
			// close fails, it stays registered.
			removeConnectorNotificationListener(connector);
		} catch (final IOException exception) {
			logError(
					"Failed to close the JMXConnector \"%s\". Reason: \"%s\".",
					connector, exception);
		} finally {
			// Cleared even when close fails, so the manager never keeps a connector it has tried
			// to close.
			setConnector(null);
		}
	}

	/**
	 * Gets the {@link AgentMBean} that represents the remote agent.
	 * 
	 * @return The agent MBean.
	 * 
	 * @exception IllegalStateException The remote agent manager has not been
	 * started.
	 */
	AgentMBean getAgent() {
		// A started manager hands out the same proxy on every call until stop clears it.
		final AgentMBean agent = basicGetAgent();
		if (agent != null) {
			logDebug("Getting the agent MBean \"%s\".", agent);
			return agent;
		}
		throw new IllegalStateException(
				"remote agent manager has not been started");
	}

	private JMXConnector getConnector() {
		return _connector;
	}

	private ObjectName getEventBroadcasterMBeanName() {
		return _eventBroadcasterMBeanName;
	}

	private NotificationListener getEventListener() {
		return _eventListener;
	}

	private String getHost() {
		return _host;
	}

	private String getRemotePort() {
		// Falls back to "5660" when solstice.agent.jmx.port is unset; the value is not checked to
		// be numeric.
		final String port = System.getProperty(
				"solstice.agent.jmx.port",
				"5660");
		logDebug("The remote port is \"%s\".", port);
		return port;
	}

	private static SecurityConfig getSecurityConfig() {
		return securityConfig;
	}

	/**
     * Handles notification events from JMXConnectors
     */
	@Override
	public void handleNotification(Notification notif, Object handback) {

        if ( notif instanceof JMXConnectionNotification ) {
			JMXConnectionNotification conNotif = (JMXConnectionNotification) notif;
			// Each branch matches one notification type exactly; any other type of
			// JMXConnectionNotification is ignored without logging.
			if ( conNotif.getType().equals(JMXConnectionNotification.CLOSED) ) {
				LOG.debug(String.format("JMX connection closed for %s", conNotif.getConnectionId()));
			}
			else if ( conNotif.getType().equals(JMXConnectionNotification.FAILED) ) {
				LOG.warn(String.format("JMX connection failed for %s",conNotif.getConnectionId()));
			}
			else if ( conNotif.getType().equals(JMXConnectionNotification.OPENED) ) {
				LOG.debug(String.format("New JMX connection opened for %s",conNotif.getConnectionId()));
			}
			else if ( conNotif.getType().equals(JMXConnectionNotification.NOTIFS_LOST) ) {
				LOG.warn(String.format("JMX connection for %s may have lost notifications",conNotif.getConnectionId()));
			}

		} else {
			LOG.debug(String.format("Notification received: %s", notif
					.toString()));
		}
	}

	/**
	 * Checks to see if the agent is available.
	 * 
	 * @return <code>true</code> if the agent is available, otherwise
	 * <code>false</code>.
	 */
	boolean isAgentAvailable() {
		final String host = getHost();
		logDebug(
				"Check to see if the agent is available at the host \"%s\".",
				host);
		// Probes by opening a full connection and building the proxy, then tearing it down again.
		// The connection and listener of a started manager are kept aside and restored afterwards.
		// Any failure other than IOException or UndeclaredThrowableException propagates instead of
		// yielding false.
		final JMXConnector startedConnector = getConnector();
		final NotificationListener startedListener = getEventListener();
		// Stays true unless one of the two caught exceptions occurs.
		boolean available = true;
		try {
			// createAgent replaces the connector field and possibly the listener field, so the
			// disconnect below closes only the probe connection.
			createAgent();
			disconnectFromRemoteHost();
		} catch (final IOException exception) {
			logDebug(FAILED_TO_CONNECT, exception, host);
			available = false;
		} catch (final UndeclaredThrowableException exception) {
			logDebug(FAILED_TO_CONNECT, exception, host);
			available = false;
		} finally {
			// Putting back the saved values leaves a started manager's connection and agent proxy
			// as they were; for a stopped manager both are null again.
			setConnector(startedConnector);
			setEventListener(startedListener);
		}
		logDebug("Is the agent available at the host \"%s\"? %s", host,
				available);
		return available;
	}

	/**
	 * Checks to see if the manager has been started.
	 * 
	 * @return <code>true</code> if the manager has been started, otherwise
	 * <code>false</code>.
	 */
	boolean isStarted() {
		// Started means an agent proxy is held, whatever the state of the connector.
		if (isStopped()) {
			return false;
		}
		return true;
	}

	private boolean isStopped() {
		final AgentMBean agent = basicGetAgent();
		final boolean status = agent == null;
		return status;
	}

	private void printHostOn(final StringBuffer buffer) {
		final String host = getHost();
		// For host "build01" this appends ", host=\"build01\"".
		final String value = String.format(", host=\"%s\"", host);
		buffer.append(value);
	}

	private void printOn(final StringBuffer buffer) {
		final String value = basicToString();
		buffer.append(value);
		printHostOn(buffer);
	}

	private void removeConnectorNotificationListener(
			final JMXConnector connector) {
		try {
			// Failure to find the listener is only logged, so disconnecting continues.
			connector.removeConnectionNotificationListener(this);
		} catch (final ListenerNotFoundException lnfEx) {
			final String msg = String.format(
					"Failure removing notification listener for JMX connector to %s",
					getHost());
			LOG.warn(msg);
		}
	}

	private void removeNotificationListener(final JMXConnector connector) {
		final ObjectName broadcaster = getEventBroadcasterMBeanName();
		final NotificationListener listener = getEventListener();
		// Nothing was registered, because provisioning was unsupported, registration failed or the
		// listener was already removed.
		if (listener == null) {
			return;
		}
		try {
			LOG.debug(String.format(
					"Removing notification listener for events from %s",
					broadcaster));
			final MBeanServerConnection connection = connector
					.getMBeanServerConnection();
			connection.removeNotificationListener(broadcaster, listener);
		} catch (final IOException ioEx) {
			final String msg = String
					.format("Failure removing notification listener for events from %s, unable to get MBeanServerConnection.",
							getHost());
			LOG.warn(msg, ioEx);
		} catch (final InstanceNotFoundException infEx) {
			final String msg = String
					.format("Failure removing notification listener for events from %s, %s MBean not found.",
							getHost(), broadcaster);
			LOG.warn(msg, infEx);
		} catch (final ListenerNotFoundException lnfEx) {
			final String msg = String
					.format("Failure removing notification listener for events from %s, no listener found.",
							getHost());
			LOG.warn(msg, lnfEx);
		} finally {
			// Cleared even when removal fails, so a later disconnect does not try again with a
			// stale listener.
			setEventListener(null);
		}
	}

	private void setAgent(final AgentMBean agent) {
		_agent = agent;
	}

	private void setConnector(final JMXConnector connector) {
		_connector = connector;
	}

	private void setEventBroadcasterMBeanName(final ObjectName name) {
		_eventBroadcasterMBeanName = name;
	}

	private void setEventListener(final NotificationListener listener) {
		_eventListener = listener;
	}

	/**
	 * Final, because the constructor calls it and subclasses must not be able to override it.
	 */
	final void setHost(final String host) {
		_host = host;
	}

	private static void setSecurityConfig(final SecurityConfig value) {
		RemoteAgentManager.securityConfig = value;
	}

	/**
	 * Starts the remote agent manager, connecting to the remote agent and
	 * preparing to communicate with it.
	 * 
	 * @exception IOException The remote agent manager could not be started.
	 */
	void start() throws IOException {
		logDebug("Starting.");
		synchronized (this) {
			// Checking and connecting under one monitor means two concurrent start calls open only
			// one connection; if createAgent throws, the agent stays null and start can be
			// retried.
			final boolean started = isStarted();
			if (started) {
				logDebug("Already started.");
				return;
			}
			final AgentMBean agent = createAgent();
			setAgent(agent);
		}
		logDebug("Started.");
	}

	/**
	 * Stops the remote agent manager, disconnecting from the remote agent and
	 * severing communication with it.
	 */
	void stop() {
		logDebug("Stopping.");
		synchronized (this) {
			final boolean stopped = isStopped();
			if (stopped) {
				logDebug("Already stopped.");
				return;
			}
			try {
				disconnectFromRemoteHost();
			} finally {
				// Cleared in finally, so the manager reports stopped even if disconnecting throws.
				setAgent(null);
			}
		}
		logDebug("Stopped.");
	}

	/**
	 * Returns a textual representation of this object.
	 * 
	 * @return A textual representation of this object.
	 */
	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer(100);
		// Produces Object's identity string followed by the host, for example
		// "...RemoteAgentManager@1b6d3586, host=\"build01\"".
		printOn(buffer);
		return buffer.toString();
	}
}
