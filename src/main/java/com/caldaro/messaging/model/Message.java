/*
 * Plain serializable holder for one driver message, filled either through the six-argument
 * constructor or field by field through its setters; no method checks or converts any value.
 */
package com.caldaro.messaging.model;

import java.io.Serializable;

/**
 * A message to the driver, from a push or from the inbox in the database. type is "prompt",
 * "confirm", "timed" or "replied"; time is in epoch ms; period is how long a timed message stays
 * open, in ms.
 */
public class Message implements Serializable {
    private String id;
    private String title;
    private String text;
    private String sender;
    private String type;
    /**
     * time and period are primitive longs, so an unset value reads as 0 rather than null.
     */
    private long time;
    /**
     * Neither constructor sets period, so it stays 0 until setPeriod is called; a timed message
     * built with the six-argument constructor needs that extra call.
     */
    private long period;

    /**
     * Leaves every field null or 0, for code that fills the message through its setters.
     */
    public Message() {
    }

    public Message(String id, String title, String text, String sender, String type, long time) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.sender = sender;
        this.type = type;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }
}
