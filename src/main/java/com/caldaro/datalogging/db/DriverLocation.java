package com.caldaro.datalogging.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The row type of DriverLocationDAO, keyed by a generated id. No code stores one yet.
 */
@DatabaseTable
public class DriverLocation {
    @DatabaseField(generatedId = true)
    private int id;
}
