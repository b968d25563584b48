/*
 * Wraps another log4j logger and puts the current title work order context in front of each
 * message. Each level method, and the two priority-based log methods, first passes its message
 * through wrapMessage. It then calls the four-argument log, which hands the record to the wrapped
 * logger. The isXxxEnabled checks are answered by the wrapped logger as well.
 */
package com.mirovio.neptune.common.log;

import com.mirovio.neptune.common.http.TitleWorkOrderContext;
import com.mirovio.neptune.common.http.TitleWorkOrderContextHolder;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Logger wrapper class which adds Title work order context before log messages.
 */
public class TitleWoContextLogger extends Logger {

    /**
     * Target logger for every record, since the four-argument log override forwards here and not
     * to this instance's own appenders.
     */
    private final Logger logger;

    public TitleWoContextLogger(Logger logger) {
        super(logger.getName());
        this.logger = logger;
    }

    protected TitleWoContextLogger(String name) {
        super(name);
        // Looks up the wrapped logger by the same name in log4j's repository.
        this.logger = Logger.getLogger(name);
    }

    @Override
    public void trace(Object message) {
        // This class's name is given as the caller class so that log4j can find the real caller
        // frame above this wrapper when it records location info.
        log(TitleWoContextLogger.class.getName(), Level.TRACE, wrapMessage(message), null);
    }

    @Override
    public void trace(Object message, Throwable t) {
        log(TitleWoContextLogger.class.getName(), Level.TRACE, wrapMessage(message), t);
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public void debug(Object message) {
        log(TitleWoContextLogger.class.getName(), Level.DEBUG, wrapMessage(message), null);
    }

    @Override
    public void debug(Object message, Throwable t) {
        log(TitleWoContextLogger.class.getName(), Level.DEBUG, wrapMessage(message), t);
    }

    @Override
    public void error(Object message) {
        log(TitleWoContextLogger.class.getName(), Level.ERROR, wrapMessage(message), null);
    }

    @Override
    public void error(Object message, Throwable t) {
        log(TitleWoContextLogger.class.getName(), Level.ERROR, wrapMessage(message), t);
    }

    @Override
    public void fatal(Object message) {
        log(TitleWoContextLogger.class.getName(), Level.FATAL, wrapMessage(message), null);
    }

    @Override
    public void fatal(Object message, Throwable t) {
        log(TitleWoContextLogger.class.getName(), Level.FATAL, wrapMessage(message), t);
    }

    @Override
    public void info(Object message) {
        log(TitleWoContextLogger.class.getName(), Level.INFO, wrapMessage(message), null);
    }

    @Override
    public void info(Object message, Throwable t) {
        log(TitleWoContextLogger.class.getName(), Level.INFO, wrapMessage(message), t);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public void log(Priority priority, Object message, Throwable t) {
        log(TitleWoContextLogger.class.getName(), priority, wrapMessage(message), t);
    }

    @Override
    public void log(Priority priority, Object message) {
        log(TitleWoContextLogger.class.getName(), priority, wrapMessage(message), null);
    }

    @Override
    public void log(String callerFQCN, Priority level, Object message, Throwable t) {
        // All logging paths end here, so the level check happens in the wrapped logger, after
        // wrapMessage has already built the string.
        logger.log(callerFQCN, level, message, t);
    }

    @Override
    public void warn(Object message) {
        log(TitleWoContextLogger.class.getName(), Level.WARN, wrapMessage(message), null);
    }

    @Override
    public void warn(Object message, Throwable t) {
        log(TitleWoContextLogger.class.getName(), Level.WARN, wrapMessage(message), t);
    }

    private String wrapMessage(Object message) {
        // A null message stays null and gets no context prefix.
        if (message == null) {
            return null;
        }

        TitleWorkOrderContext context = TitleWorkOrderContextHolder.getTitleWorkOrderContext();
        // An empty context string is skipped to avoid a leading space. For example, context
        // "[abc]" and message "done" give "[abc] done".
        if (context != null && !context.toString().isEmpty()) {
            return context.toString() + " " + message;
        }
        return message.toString();
    }
}
