package com.ralnoro.deployment.agent.jmx.client.internal;

import java.util.IllegalFormatException;

import org.apache.log4j.Logger;

/**
 * The log.
 * <p>
 * The strategy for create a logger is determined by configuration. by default returns the simple name of the class.
 * <ul>
 * <li>{@code com.ralnoro.deployment.log.useFullClassName}
 * <ul>
 * <li>{@code true} - the fully-qualified Java class name</li>
 * <li>{@code false} - (default) the simple Java class name</li>
 * </ul>
 * </li>
 * </ul>
 */
class Log {
	/**
	 * This system property indicates if log messages should use the full class name or just the class name.
	 */
	private static final String USE_FULL_CLASS_NAME_PROPERTY_KEY = "com.ralnoro.deployment.log.useFullClassName";

	/**
	 * Every constructor passes through one of these checks, so the id read by getFormattedId is
	 * never null.
	 */
	private static void checkId(Object id) {
		if (id == null) {
			throw new IllegalArgumentException("id must not be null");
		}
	}

	private static Logger createLogger(Class<?> id) {
		checkId(id);
		Logger logger = Logger.getLogger(id);
		return logger;
	}

	/**
	 * Create the log4j Logger.
	 * 
	 * @param id
	 *            the log
	 * @return the log4j Logger
	 */
	private static Logger createLogger(Object id) {
		// Names the logger after the runtime class of the object. A Class held in an Object
		// variable lands here and yields a logger for java.lang.Class, so pass Class arguments
		// with their static type.
		checkId(id);
		Class<?> clazz = id.getClass();
		return createLogger(clazz);
	}

	private static Logger createLogger(String id) {
		checkId(id);
		Logger logger = Logger.getLogger(id);
		return logger;
	}

	/**
	 * 
	 * @param id
	 *            the log
	 * @param message
	 *            the message
	 * @param args
	 *            the arguments
	 */
	static void debug(Class<?> id, String message, Object... args) {
		// A new wrapper per call; log4j returns the cached Logger for the same name, so only the
		// wrapper is fresh.
		Log log = new Log(id);
		log.debug(message, args);
	}

	/**
	 * 
	 * @param id
	 *            the log
	 * @param message
	 *            the message
	 * @param args
	 *            the arguments
	 */
	static void error(Class<?> id, String message, Object... args) {
		Log log = new Log(id);
		log.error(message, args);
	}

	/**
	 * 
	 * @param id
	 *            the log
	 * @param message
	 *            the message
	 * @param throwable
	 *            the throwable
	 * @param args
	 *            the arguments
	 */
	static void error(Class<?> id, String message, Throwable throwable, Object... args) {
		Log log = new Log(id);
		log.error(message, throwable, args);
	}

	/**
	 * 
	 * @param id
	 *            the log
	 * @param message
	 *            the message
	 * @param args
	 *            the arguments
	 */
	static void info(Class<?> id, String message, Object... args) {
		Log log = new Log(id);
		log.info(message, args);
	}

	/**
	 * 
	 * @param id
	 *            the log
	 * @param message
	 *            the message
	 * @param args
	 *            the arguments
	 */
	static void warn(Class<?> id, String message, Object... args) {
		Log log = new Log(id);
		log.warn(message, args);
	}

	/**
	 * The object identifier designating the log.
	 */
	private Object _id;
	private Logger _logger;

	/**
	 * Constructor.
	 * <p>
	 * The log is identified by a {@code Class}.
	 * 
	 * @param id
	 *            the Java class that identifies the log
	 */
	Log(Class<?> id) {
		this(id, createLogger(id));
	}

	/**
	 * Constructor.
	 * <p>
	 * The log is identified by an {@code Object}. Typically the calling class.
	 * 
	 * @param id
	 *            the Object that identifies the log
	 */
	Log(Object id) {
		this(id, createLogger(id));
	}

	/**
	 * All public constructors funnel here; the id supplies the message prefix and the logger is
	 * fixed for the life of the instance.
	 */
	private Log(Object id, Logger logger) {
		/* JavaDoc-ers, ignore this method */
		super();

		// fill-in instance variables
		setId(id);
		setLogger(logger);
	}

	/**
	 * Constructor.
	 * <p>
	 * The log is identified by a {@code String}.
	 * 
	 * @param loggerName
	 *            the log
	 */
	Log(String loggerName) {
		this(loggerName, createLogger(loggerName));
	}

	/**
	 * The throwable overloads reject null with IllegalArgumentException instead of logging.
	 */
	private void checkThrowableNotNull(Throwable throwable) {
		if (throwable == null) {
			throw new IllegalArgumentException("throwable must not be null");
		}
	}

	/**
	 * Logs a formatted message at the DEBUG level.
	 * 
	 * @param template
	 *            the message string
	 * @args arguments referenced by the format specifiers in the format string
	 */
	void debug(String template, Object... args) {
		Logger logger = getLogger();
		String message = toFormattedMessage(template, args);
		logger.debug(message);
	}

	/**
	 * Logs a formatted message at the DEBUG level.
	 * 
	 * @param template
	 *            the message string
	 * @param throwable
	 *            the throwable. Must not be null.
	 * @args arguments referenced by the format specifiers in the format string
	 */
	void debug(String template, Throwable throwable, Object... args) {
		checkThrowableNotNull(throwable);

		Logger logger = getLogger();
		String message = toFormattedMessage(template, args);
		logger.debug(message, throwable);
	}

	/**
	 * Logs a formatted message at the ERROR level.
	 * 
	 * @param template
	 *            the message string
	 * @param args
	 *            arguments referenced by the format specifiers in the format string
	 */
	void error(String template, Object... args) {
		Logger logger = getLogger();
		String message = toFormattedMessage(template, args);
		logger.error(message);
	}

	/**
	 * Logs a formatted message at the ERROR level.
	 * 
	 * @param template
	 *            the message string
	 * @param throwable
	 *            the throwable. Must not be null.
	 * @param args
	 *            arguments referenced by the format specifiers in the format string
	 */
	void error(String template, Throwable throwable, Object... args) {
		checkThrowableNotNull(throwable);

		Logger logger = getLogger();
		String message = toFormattedMessage(template, args);
		logger.error(message, throwable);
	}

	private String getClassName(Class<?> clazz) {
		// Read on every message, so changing the system property at run time takes effect at once.
		// Boolean.getBoolean is true only for "true", ignoring case. For example:
		// AgentMBeanProvider versus
		// com.ralnoro.deployment.agent.jmx.client.internal.AgentMBeanProvider.
		boolean useFullClassName = Boolean.getBoolean(USE_FULL_CLASS_NAME_PROPERTY_KEY);
		String result = useFullClassName ? clazz.getName() : clazz.getSimpleName();
		return result;
	}

	/**
	 * Get the identifier of the logger in a specific format. The format should be consistent to help simplify searching the log
	 * file(s).
	 * 
	 * @return the identifier of the logger in a specific format.
	 */
	private String getFormattedId() {
		// A String id is used verbatim, a Class gives its configured name, and any other object
		// its toString().
		Object id = getId();
		if (id instanceof String) {
			return (String) id;
		}
		if (id instanceof Class) {
			Class<?> clazz = (Class<?>) id;
			return getClassName(clazz);
		}
		return id.toString();
	}

	private Object getId() {
		return _id;
	}

	private Logger getLogger() {
		return _logger;
	}

	/**
	 * Logs a formatted message at the INFO level.
	 * 
	 * @param template
	 *            the message string
	 * @param args
	 *            arguments referenced by the format specifiers in the format string
	 */
	void info(String template, Object... args) {
		Logger logger = getLogger();
		String message = toFormattedMessage(template, args);
		logger.info(message);
	}

	/**
	 * Logs a formatted message at the INFO level.
	 * 
	 * @param template
	 *            the message string
	 * @param throwable
	 *            the throwable. Must not be null.
	 * @param args
	 *            arguments referenced by the format specifiers in the format string
	 */
	void info(String template, Throwable throwable, Object... args) {
		checkThrowableNotNull(throwable);

		Logger logger = getLogger();
		String message = toFormattedMessage(template, args);
		logger.info(message, throwable);
	}

	/**
	 * Logs through a separate Logger named for the Log class and calls it directly, so a
	 * formatting failure cannot loop back into toFormattedMessage.
	 */
	private void logErrorFailedToFormatMessage(String template, IllegalFormatException exception) {
		// Create a separate logger to avoid different recursions
		Logger logger = createLogger(this);
		// Log the error
		String id = getClassName(Log.class);
		String message = String.format("%s: Failed to format the message \"%s\", reason is \"%s\"", id, template, exception);
		logger.error(message, exception);
	}

	private void setId(Object id) {
		this._id = id;
	}

	private void setLogger(Logger logger) {
		_logger = logger;
	}

	private String toFormattedMessage(String template, Object... args) {
		if (template == null) {
			throw new IllegalArgumentException("template must not be null");
		}

		// The prefix is added before the arguments are applied. With no arguments the text is not
		// formatted a second time, so a literal percent sign survives. For example, "Is the host
		// \"%s\" remote?: %s" with "h1" and true gives AgentMBeanProvider: Is the host "h1"
		// remote?: true.
		String message = toFormattedMessageTemplate(template);
		if (args.length == 0) {
			return message;
		}

		// String.format ignores surplus arguments; only missing or mismatched ones throw. In that
		// case the error is logged separately, and the prefixed, unformatted template is still
		// logged at the requested level.
		try {
			String formattedMessage = String.format(message, args);
			return formattedMessage;
		} catch (IllegalFormatException exception) {
			logErrorFailedToFormatMessage(message, exception);
			return message;
		}
	}

	/**
	 * Get the formatted message template.
	 * 
	 * @param template
	 *            the message template
	 * @return the formatted message template.
	 */
	private String toFormattedMessageTemplate(String template) {
		String id = getFormattedId();
		return String.format("%s: %s", id, template);
	}

	/**
	 * Logs a formatted message at the WARN level.
	 * 
	 * @param template
	 *            the message string
	 * @param args
	 *            arguments referenced by the format specifiers in the format string
	 */
	void warn(String template, Object... args) {
		Logger logger = getLogger();
		String message = toFormattedMessage(template, args);
		logger.warn(message);
	}

	/**
	 * Logs a formatted message at the WARN level.
	 * 
	 * @param template
	 *            the message string
	 * @param throwable
	 *            the throwable. Must not be null.
	 * @param args
	 *            arguments referenced by the format specifiers in the format string
	 */
	void warn(String template, Throwable throwable, Object... args) {
		checkThrowableNotNull(throwable);

		Logger logger = getLogger();
		String message = toFormattedMessage(template, args);
		logger.warn(message, throwable);
	}
}
