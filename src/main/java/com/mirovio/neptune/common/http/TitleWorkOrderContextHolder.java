/*
 * A per-thread slot for a TitleWorkOrderContext; each thread sees only what it set itself, and get
 * returns null until set or after clear.
 */
package com.mirovio.neptune.common.http;

/**
 * Holds the {@link TitleWorkOrderContext} of each thread.
 */
public final class TitleWorkOrderContextHolder {
    private static final ThreadLocal<TitleWorkOrderContext> CONTEXT = new ThreadLocal<>();

    private TitleWorkOrderContextHolder() {
    }

    public static TitleWorkOrderContext getTitleWorkOrderContext() {
        return CONTEXT.get();
    }

    public static void setTitleWorkOrderContext(TitleWorkOrderContext context) {
        CONTEXT.set(context);
    }

    public static void clear() {
        // remove drops the thread's entry, so a pooled thread that calls clear at the end of its
        // work leaves no context for the next task.
        CONTEXT.remove();
    }
}
