/*
 * ORMLite data access object for EventData rows keyed by an Integer id, plus a helper that stores
 * one event string as a row.
 */
package com.caldaro.datalogging.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class EventDataDAO extends BaseDaoImpl<EventData, Integer> {
    public EventDataDAO(ConnectionSource cs, Class<EventData> dataClass) throws SQLException {
        super(cs, dataClass);
    }

    /**
     * Builds a fresh row and saves it with createOrUpdate; a database error is only printed, so
     * callers never learn that the save failed.
     */
    public void add(String event) {
        EventData eventData = new EventData();
        eventData.setEvent(event);
        try {
            this.createOrUpdate(eventData);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
