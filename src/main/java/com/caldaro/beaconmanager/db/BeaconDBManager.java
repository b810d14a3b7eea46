/*
 * Holds one process-wide ORMLite helper for beacons.db. init builds it from the application
 * context and getInstance reads it back. The helper creates the BeaconStatus table on first open
 * and hands out one shared DAO.
 */
package com.caldaro.beaconmanager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * SQLite database of beacon readings. init must run first (MainApplication does it).
 */
public class BeaconDBManager extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "beacons.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Null until init runs; a second init keeps the first instance.
     */
    private static BeaconDBManager instance;
    private BeaconStatusDAO dao;

    private BeaconDBManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void init(Context context) {
        if (instance == null) {
            // The application context outlives any activity that calls init.
            instance = new BeaconDBManager(context.getApplicationContext());
        }
    }

    public static BeaconDBManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, BeaconStatus.class);
        } catch (SQLException e) {
            // The override cannot throw SQLException, so the exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized so threads that ask at the same time share a single lazily built DAO.
     */
    public synchronized BeaconStatusDAO getDAO() throws SQLException {
        if (dao == null) {
            dao = new BeaconStatusDAO(getConnectionSource(), BeaconStatus.class);
        }
        return dao;
    }
}
