/*
 * Keeps one process-wide ORMLite helper for transactions.db. init builds it once from the
 * application context, the first open creates the EventData table, and getEventDao hands every
 * caller the same DAO.
 */
package com.caldaro.datalogging.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's SQLite database of events waiting to be sent. init must run first (MainApplication
 * does it); getInstance is null until then.
 */
public class TransactionDBManager extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "transactions.db";
    /**
     * Changing this number makes the helper call onUpgrade, which here leaves the schema as it is.
     */
    private static final int DATABASE_VERSION = 1;

    private static TransactionDBManager instance;
    private EventDataDAO eventDao;

    private TransactionDBManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void init(Context context) {
        if (instance == null) {
            // Uses the application context, so the helper keeps no activity alive; later init
            // calls are ignored.
            instance = new TransactionDBManager(context.getApplicationContext());
        }
    }

    public static TransactionDBManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, EventData.class);
        } catch (SQLException e) {
            // Rethrown unchecked because the overridden method cannot declare SQLException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized so that concurrent first calls cannot build two DAOs.
     */
    public synchronized EventDataDAO getEventDao() throws SQLException {
        if (eventDao == null) {
            eventDao = new EventDataDAO(getConnectionSource(), EventData.class);
        }
        return eventDao;
    }
}
