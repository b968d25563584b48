/*
 * Tests that TitleWoContextLogger puts the title and work order of the current thread's context in
 * front of each message it passes to a log4j logger. The delegate logger has a capturing appender
 * that records each event as its level and rendered message. The test logs one message while a
 * context is set and one after the context is cleared.
 */
package com.mirovio.neptune.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirovio.neptune.common.http.TitleWorkOrderContext;
import com.mirovio.neptune.common.http.TitleWorkOrderContextHolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class TitleWoContextLoggerTest {

    @Test
    void prefixesMessagesWithTheThreadsContext() {
        List<String> messages = new ArrayList<>();
        Logger delegate = Logger.getLogger("title-wo-test");
        // DEBUG is set so that the WARN and INFO messages both reach the appender.
        delegate.setLevel(Level.DEBUG);
        delegate.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                messages.add(event.getLevel() + " " + event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        TitleWoContextLogger logger = new TitleWoContextLogger(delegate);

        // The context is held per thread and is read at the moment each message is logged.
        TitleWorkOrderContextHolder.setTitleWorkOrderContext(new TitleWorkOrderContext("t1", "wo7"));
        logger.warn("started");
        TitleWorkOrderContextHolder.clear();
        logger.info("done");

        // A message logged with a context gets the prefix "[Title: t1][WO: wo7] ", and one logged
        // after clear() has no prefix.
        assertEquals(List.of("WARN [Title: t1][WO: wo7] started", "INFO done"), messages);
    }
}
