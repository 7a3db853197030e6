package com.netflix.eventbus.resource.sse;

/**
 * One server-sent event.
 */
public class OutboundEvent {

    private final String data;

    private OutboundEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    /**
     * The event in the text/event-stream format: one "data:" line per line of data, then a blank
     * line.
     */
    public String toWireFormat() {
        StringBuilder sb = new StringBuilder();
        for (String line : (null == data ? "" : data).split("\n", -1)) {
            sb.append("data: ").append(line).append('\n');
        }
        return sb.append('\n').toString();
    }

    public static class Builder {
        private String data;

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public OutboundEvent build() {
            return new OutboundEvent(data);
        }
    }
}
