/*
 * ORMLite data access object for BeaconStatus rows keyed by a String id, adding nothing beyond the
 * base implementation.
 */
package com.caldaro.beaconmanager.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class BeaconStatusDAO extends BaseDaoImpl<BeaconStatus, String> {
    public BeaconStatusDAO(ConnectionSource cs, Class<BeaconStatus> dataClass) throws SQLException {
        super(cs, dataClass);
    }

}
