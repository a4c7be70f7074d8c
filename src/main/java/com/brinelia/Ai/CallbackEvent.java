/*
 * Lists chat event kinds, each paired with the lowercase string that getValue returns and
 * Payload.setEvent stores as the event.
 */
package com.brinelia.Ai;

public enum CallbackEvent {
    Request("request"),
    Think("think"),

    Stream("stream"),

    Message("message"),

    Tool("tool"),

    Receipt("receipt"),
    Stop("stop"),

    Error("error"),

    End("end"),

    ;

    CallbackEvent(String value) {
        this.value = value;
    }

    private final String value;

    public String getValue() {
        return this.value;
    }

}
