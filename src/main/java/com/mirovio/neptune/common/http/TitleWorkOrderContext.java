package com.mirovio.neptune.common.http;

/**
 * The title and the work order that the current thread works on.
 */
public class TitleWorkOrderContext {
    private final String title;
    private final String workOrder;

    public TitleWorkOrderContext(String title, String workOrder) {
        this.title = title;
        this.workOrder = workOrder;
    }

    /**
     * The text put before each log message, e.g. "[Title: t1][WO: wo7]"; blank when it holds
     * nothing.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (title != null) {
            text.append("[Title: ").append(title).append(']');
        }
        if (workOrder != null) {
            text.append("[WO: ").append(workOrder).append(']');
        }
        return text.toString();
    }
}
