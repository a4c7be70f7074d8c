/*
 * Holds the changing state of one task: an int status set by the constructor and later by
 * setStatus, the Receipt a tool gave, and the Record that came back as the reply.
 */
package com.brinelia.Ai;

import com.brinelia.data.Receipt;
import com.brinelia.data.Record;

/**
 * One task of a Running: its status, the tool result and the reply received.
 */
public class Tasking {
    private int status;
    /**
     * Stays null until setResult is called, because the constructor sets only the status.
     */
    private Receipt<Object> result;
    private Record received;

    public Tasking(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Receipt<Object> getResult() {
        return result;
    }

    public void setResult(Receipt<Object> result) {
        this.result = result;
    }

    public Record getReceived() {
        return received;
    }

    public void setReceived(Record received) {
        this.received = received;
    }
}
