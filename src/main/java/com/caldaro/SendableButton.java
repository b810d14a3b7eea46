/*
 * Immutable holder for one parsed button: the constructor sets all five strings and the getters
 * hand them back unchanged, with no parsing or checks.
 */
package com.caldaro;

/**
 * One button of sendbuttons.xml. message is the button's id, which picks what the button does;
 * the durations are sent with the button's text.
 */
public class SendableButton {
    private String text;
    private String message;
    private String type;
    /**
     * Both durations are kept as strings and nothing here checks them, so callers must parse them
     * and handle bad values.
     */
    private String beforeDuration;
    private String afterDuration;

    public SendableButton(String text, String message, String type, String beforeDuration, String afterDuration) {
        this.text = text;
        this.message = message;
        this.type = type;
        this.beforeDuration = beforeDuration;
        this.afterDuration = afterDuration;
    }

    public String getText() {
        return text;
    }

    public String getMessage() {
        return message;
    }

    public String getBeforeDuration() {
        return beforeDuration;
    }

    public String getAfterDuration() {
        return afterDuration;
    }
}
