/*
 * ORMLite data access object for DriverLocation rows keyed by an Integer id, offering only the
 * base operations.
 */
package com.caldaro.datalogging.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class DriverLocationDAO extends BaseDaoImpl<DriverLocation, Integer> {
    public DriverLocationDAO(ConnectionSource cs, Class<DriverLocation> dataClass) throws SQLException {
        super(cs, dataClass);
    }

}
