/*
 * Bean for one canned message text and its priority; nothing here keeps priority within 1 to 3,
 * and an unset priority reads as 0.
 */
package com.caldaro.messaging.model;

/**
 * A ready-made message the driver can send. priority 1 to 3 picks the button colour.
 */
public class SendableMessage {
    private String text;
    private int priority;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
