package com.caldaro.datalogging.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One queued line for the data-logging server. SyncService sends the rows not marked synced and
 * deletes each row it sent.
 */
@DatabaseTable
public class EventData {
    /**
     * The database assigns this on insert; it stays 0 until then, which toString shows.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String event;

    /**
     * Named explicitly so that queries on the column name synced match this field.
     */
    @DatabaseField(columnName = "synced")
    private boolean synced;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "EventData{id=" + id + ", event='" + event + "'}";
    }
}
