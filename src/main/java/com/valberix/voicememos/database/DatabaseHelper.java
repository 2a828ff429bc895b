/*
 * Opens the app's SQLite database through OrmLite and gives generic create, read and batch-write
 * access to VoiceRecord and PlayerMark rows. On a fresh install onCreate creates both tables. On a
 * version change onUpgrade only creates tables that are missing, so existing tables keep their
 * rows and columns. The entity methods go through an inner map that lazily builds one DaoClass
 * wrapper per entity class, and each wrapper fetches its DAO from the helper on first use and
 * keeps it. Read failures are logged and turned into empty lists, while a failure to add a single
 * entity is thrown to the caller.
 */
package com.valberix.voicememos.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.utils.LogUtil;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Holds one DaoClass per entity class, created on first request, so each DAO is looked up once
     * for the life of this helper.
     */
    private final GenericHashMap daos = new GenericHashMap();

    private static final String DATABASE_NAME = "VoiceTasksADB.db";
    /**
     * Raising this number makes Android call onUpgrade with the old and new versions the next time
     * the database is opened.
     */
    private static final int DATABASE_VERSION = 4;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            createTables(connectionSource);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            // onCreate cannot throw the checked SQLException, so a failed table creation is
            // rethrown unchecked and opening the database fails.
            throw new RuntimeException(e);
        }
    }

    private void createTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, VoiceRecord.class);
        TableUtils.createTable(connectionSource, PlayerMark.class);
    }

    /**
     * Ignores the old and new version numbers; running it again is harmless because tables that
     * already exist are skipped.
     */
    private void updateTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTableIfNotExists(connectionSource, VoiceRecord.class);
        TableUtils.createTableIfNotExists(connectionSource, PlayerMark.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            updateTables(connectionSource);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    private void dropTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.dropTable(connectionSource, VoiceRecord.class, true);
        TableUtils.dropTable(connectionSource, PlayerMark.class, true);
    }

    /**
     * createOrUpdate inserts the entity when no row has its id yet and updates that row otherwise,
     * so saving the same object twice does not duplicate it.
     */
    public <D> void addEntity(Class<D> entityClass, D entity) throws SQLException {
        daos.get(entityClass).getDao().createOrUpdate(entity);
    }

    /**
     * Goes straight to the helper's getDao rather than the cached map and types the id as Integer,
     * while the map's wrappers type it as String.
     */
    public <D> Dao<D, Integer> getEntityDao(Class<D> entityClass) throws SQLException {
        return getDao(entityClass);
    }

    public <D> List<D> getEntityList(Class<D> entityClass) {
        try {
            return daos.get(entityClass).getDao().queryForAll();
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Failed to get entity list: ", e);
        }
        return Collections.emptyList();
    }

    /**
     * sortColumn is a column name; for example "createdAt" with asc false returns the newest rows
     * first.
     */
    public <D> List<D> getEntityList(Class<D> entityClass, String sortColumn, boolean asc) {
        try {
            QueryBuilder<D, String> builder = daos.get(entityClass).getDao().queryBuilder();
            builder.orderBy(sortColumn, asc);
            return builder.query();
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Failed to get entity list: ", e);
        }
        return Collections.emptyList();
    }

    /**
     * All createOrUpdate calls run inside one callBatchTasks call. Any failure, including a null
     * collection, is logged rather than thrown, and an empty collection writes nothing.
     */
    public <D> void addEntityList(final Class<D> entityClass, final Collection<D> entities) {
        try {
            Dao dao = daos.get(entityClass).getDao();
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (D entity : entities) {
                        daos.get(entityClass).getDao().createOrUpdate(entity);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            LogUtil.logError(DatabaseHelper.class.getName(), "Failed to update list: ", e);
        }
    }

    /**
     * Keyed by entity class, so a lookup by class always yields a wrapper whose DAO is typed for
     * that same class.
     */
    private class GenericHashMap extends HashMap<Class<?>, DaoClass<?>> {

        private static final long serialVersionUID = 1L;

        @SuppressWarnings("unchecked")
        public synchronized <T> DaoClass<T> get(Class<T> t) {
            DaoClass<T> dc = (DaoClass<T>) super.get(t);
            if (dc == null) {
                dc = new DaoClass<T>(t);
                put(dc);
            }
            return dc;
        }

        @SuppressWarnings("unchecked")
        public <T> void put(DaoClass<T> dao) {
            // Keys the entry by the wrapper's own type, so key and value can never disagree.
            super.put(dao.getGenericType(), dao);
        }
    }

    @SuppressWarnings("hiding")
    private class DaoClass<T> {

        Dao<T, String> dao;
        Class<T> type;

        public DaoClass(Class<T> type) {
            this.type = type;
        }

        /**
         * Synchronized lazy lookup: the first caller fetches the DAO from the outer helper, and
         * later callers reuse it.
         */
        public synchronized Dao<T, String> getDao() throws SQLException {
            if (dao == null) {
                dao = DatabaseHelper.this.getDao(type);
            }
            return dao;
        }

        public Class getGenericType() {
            return type;
        }

        public void initTable(ConnectionSource source) throws SQLException {
            TableUtils.createTable(source, type);
        }
    }
}
