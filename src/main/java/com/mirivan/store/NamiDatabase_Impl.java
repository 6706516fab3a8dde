/*
 * Implements a Room database of four metric tables: impressions and engage_times keep one row each
 * with an AUTOINCREMENT id, while impressions_volume and engage_times_volume keep one row per
 * metric_name and developer_labels pair. createOpenHelper hands Room a RoomOpenHelper whose
 * delegate creates, drops and validates these tables at schema version 2 and stamps an identity
 * hash into room_master_table. Table names and column shapes appear in the CREATE statements, the
 * validation maps and the InvalidationTracker list, and all must change together. DAO accessors
 * build each implementation lazily and once, under the instance lock.
 */
package com.mirivan.store;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.metrics.store.EngageTimeDao;
import app.metrics.store.EngageTimeDaoImpl;
import app.metrics.store.EngageVolumeDao;
import app.metrics.store.EngageVolumeDaoImpl;
import app.metrics.store.ImpressionDao;
import app.metrics.store.ImpressionDaoImpl;
import app.metrics.store.ImpressionVolumeDao;
import app.metrics.store.ImpressionVolumeDaoImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class NamiDatabase_Impl extends NamiDatabase {
    /**
     * Cached DAOs, each null until its accessor first runs; volatile so the unlocked read in an
     * accessor sees an instance another thread published inside the synchronized block.
     */
    public volatile ImpressionDao _impressionDao;

    public volatile ImpressionVolumeDao _impressionVolumeDao;

    public volatile EngageTimeDao _engageTimeDao;

    public volatile EngageVolumeDao _engageTimeVolumeDao;

    public NamiDatabase_Impl() {
        super();
    }

    /**
     * Room calls this while building the database; DAO queries reach SQLite through the helper
     * returned here.
     */
    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 2 is the schema version; a file stored at another version goes through
        // registered migrations, wrapped by onPreMigrate, validation and onPostMigrate, or, if
        // destructive fallback is allowed, dropAllTables then createAllTables.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // AUTOINCREMENT makes SQLite hand out ids above any ever used, so ids of deleted
                // rows are not reused.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `impressions` (`timestamp` INTEGER NOT NULL, `metric_name` TEXT NOT NULL, `developer_labels` TEXT NOT NULL, `screen_name` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `volume` INTEGER NOT NULL)");
                // The composite primary key allows at most one row per metric_name and
                // developer_labels pair; a plain INSERT repeating a pair fails with a constraint
                // error.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `impressions_volume` (`metric_name` TEXT NOT NULL, `developer_labels` TEXT NOT NULL, `volume` INTEGER NOT NULL, PRIMARY KEY(`metric_name`, `developer_labels`))");
                // Same shape as impressions except that start_time and end_time replace the single
                // timestamp.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `engage_times` (`start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `metric_name` TEXT NOT NULL, `developer_labels` TEXT NOT NULL, `screen_name` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `volume` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `engage_times_volume` (`metric_name` TEXT NOT NULL, `developer_labels` TEXT NOT NULL, `volume` INTEGER NOT NULL, PRIMARY KEY(`metric_name`, `developer_labels`))");
                // Room's bookkeeping table; the row written next stores the identity hash, which
                // Room checks on each open against the hashes passed to RoomOpenHelper below.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row under the fixed id when createAllTables
                // runs again after a reset.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4d1ba7b2aeee45137740a0457329e03a')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `impressions`");
                _db.execSQL("DROP TABLE IF EXISTS `impressions_volume`");
                _db.execSQL("DROP TABLE IF EXISTS `engage_times`");
                _db.execSQL("DROP TABLE IF EXISTS `engage_times_volume`");
                // mCallbacks can be null, so each notification loop checks it first.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsImpressions = new HashMap<String, TableInfo.Column>(6);
                // Column arguments are name, SQL type, not-null flag, primary-key position (0
                // means not in the key), default value and origin; id is the only key column here.
                _columnsImpressions.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImpressions.put("metric_name", new TableInfo.Column("metric_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImpressions.put("developer_labels", new TableInfo.Column("developer_labels", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImpressions.put("screen_name", new TableInfo.Column("screen_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImpressions.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImpressions.put("volume", new TableInfo.Column("volume", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysImpressions = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesImpressions = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoImpressions = new TableInfo("impressions", _columnsImpressions, _foreignKeysImpressions, _indicesImpressions);
                final TableInfo _existingImpressions = TableInfo.read(_db, "impressions");
                if (!_infoImpressions.equals(_existingImpressions)) {
                    return new RoomOpenHelper.ValidationResult(false, "impressions(com.mirivan.store.ImpressionEntity).\n"
                            + " Expected:\n" + _infoImpressions + "\n"
                            + " Found:\n" + _existingImpressions);
                }
                final HashMap<String, TableInfo.Column> _columnsImpressionsVolume = new HashMap<String, TableInfo.Column>(3);
                // Key positions 1 and 2 follow the column order in PRIMARY KEY(metric_name,
                // developer_labels).
                _columnsImpressionsVolume.put("metric_name", new TableInfo.Column("metric_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImpressionsVolume.put("developer_labels", new TableInfo.Column("developer_labels", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImpressionsVolume.put("volume", new TableInfo.Column("volume", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysImpressionsVolume = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesImpressionsVolume = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoImpressionsVolume = new TableInfo("impressions_volume", _columnsImpressionsVolume, _foreignKeysImpressionsVolume, _indicesImpressionsVolume);
                final TableInfo _existingImpressionsVolume = TableInfo.read(_db, "impressions_volume");
                if (!_infoImpressionsVolume.equals(_existingImpressionsVolume)) {
                    return new RoomOpenHelper.ValidationResult(false, "impressions_volume(com.mirivan.store.ImpressionVolumeEntity).\n"
                            + " Expected:\n" + _infoImpressionsVolume + "\n"
                            + " Found:\n" + _existingImpressionsVolume);
                }
                final HashMap<String, TableInfo.Column> _columnsEngageTimes = new HashMap<String, TableInfo.Column>(7);
                _columnsEngageTimes.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEngageTimes.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEngageTimes.put("metric_name", new TableInfo.Column("metric_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEngageTimes.put("developer_labels", new TableInfo.Column("developer_labels", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEngageTimes.put("screen_name", new TableInfo.Column("screen_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEngageTimes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEngageTimes.put("volume", new TableInfo.Column("volume", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysEngageTimes = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEngageTimes = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoEngageTimes = new TableInfo("engage_times", _columnsEngageTimes, _foreignKeysEngageTimes, _indicesEngageTimes);
                final TableInfo _existingEngageTimes = TableInfo.read(_db, "engage_times");
                if (!_infoEngageTimes.equals(_existingEngageTimes)) {
                    return new RoomOpenHelper.ValidationResult(false, "engage_times(com.mirivan.store.EngageTimeEntity).\n"
                            + " Expected:\n" + _infoEngageTimes + "\n"
                            + " Found:\n" + _existingEngageTimes);
                }
                final HashMap<String, TableInfo.Column> _columnsEngageTimesVolume = new HashMap<String, TableInfo.Column>(3);
                _columnsEngageTimesVolume.put("metric_name", new TableInfo.Column("metric_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEngageTimesVolume.put("developer_labels", new TableInfo.Column("developer_labels", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEngageTimesVolume.put("volume", new TableInfo.Column("volume", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysEngageTimesVolume = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEngageTimesVolume = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoEngageTimesVolume = new TableInfo("engage_times_volume", _columnsEngageTimesVolume, _foreignKeysEngageTimesVolume, _indicesEngageTimesVolume);
                final TableInfo _existingEngageTimesVolume = TableInfo.read(_db, "engage_times_volume");
                if (!_infoEngageTimesVolume.equals(_existingEngageTimesVolume)) {
                    return new RoomOpenHelper.ValidationResult(false, "engage_times_volume(com.mirivan.store.EngageTimeVolumeEntity).\n"
                            + " Expected:\n" + _infoEngageTimesVolume + "\n"
                            + " Found:\n" + _existingEngageTimesVolume);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "4d1ba7b2aeee45137740a0457329e03a", "136394d40195e3bb3bb60597d963d02c");
        // Passes Room's context and database name plus the callback above into the SQLite helper
        // configuration.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory chosen on the builder decides which SupportSQLiteOpenHelper implementation
        // backs the database.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "impressions","impressions_volume","engage_times","engage_times_volume");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // finally guarantees endTransaction runs, which commits only when setTransactionSuccessful
        // was reached and otherwise rolls back.
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `impressions`");
            _db.execSQL("DELETE FROM `impressions_volume`");
            _db.execSQL("DELETE FROM `engage_times`");
            _db.execSQL("DELETE FROM `engage_times_volume`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so shrinking the file is skipped while an
            // outer transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(ImpressionDao.class, Collections.emptyList());
        _typeConvertersMap.put(ImpressionVolumeDao.class, Collections.emptyList());
        _typeConvertersMap.put(EngageTimeDao.class, Collections.emptyList());
        _typeConvertersMap.put(EngageVolumeDao.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public ImpressionDao impressionDao() {
        if (_impressionDao != null) {
            return _impressionDao;
        } else {
            synchronized(this) {
                if(_impressionDao == null) {
                    _impressionDao = new ImpressionDaoImpl(this);
                }
                return _impressionDao;
            }
        }
    }

    @Override
    public ImpressionVolumeDao impressionVolumeDao() {
        if (_impressionVolumeDao != null) {
            return _impressionVolumeDao;
        } else {
            synchronized(this) {
                if(_impressionVolumeDao == null) {
                    _impressionVolumeDao = new ImpressionVolumeDaoImpl(this);
                }
                return _impressionVolumeDao;
            }
        }
    }

    @Override
    public EngageTimeDao engageTimeDao() {
        if (_engageTimeDao != null) {
            return _engageTimeDao;
        } else {
            synchronized(this) {
                if(_engageTimeDao == null) {
                    _engageTimeDao = new EngageTimeDaoImpl(this);
                }
                return _engageTimeDao;
            }
        }
    }

    @Override
    public EngageVolumeDao engageTimeVolumeDao() {
        if (_engageTimeVolumeDao != null) {
            return _engageTimeVolumeDao;
        } else {
            synchronized(this) {
                if(_engageTimeVolumeDao == null) {
                    _engageTimeVolumeDao = new EngageVolumeDaoImpl(this);
                }
                return _engageTimeVolumeDao;
            }
        }
    }
}
