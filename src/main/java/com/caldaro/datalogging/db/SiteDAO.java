/*
 * Wraps an ORMLite DAO for Site rows keyed by Integer and adds insert-or-update helpers that print
 * SQL errors instead of throwing them. addAll replaces the whole table: it first deletes every row
 * in site, then writes each given site.
 */
package com.caldaro.datalogging.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.caldaro.sitemanager.model.Site;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Database access object for sites
 */

public class SiteDAO extends BaseDaoImpl<Site, Integer> {
    public SiteDAO(ConnectionSource connectionSource, Class<Site> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void add(Site site) {
        try {
            this.createOrUpdate(site);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addAll(ArrayList<Site> sites) {
        try {
            this.executeRaw("DELETE FROM site");
            for (Site site : sites) {
                this.createOrUpdate(site);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
