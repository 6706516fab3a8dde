/*
 * Implements ImpressionDao on a RoomDatabase, storing one impressions row per recorded impression
 * with its timestamp, metric name, labels, screen name and volume. Writes go through one insertion
 * adapter inside a transaction. Each read acquires a pooled statement, binds any keys, and runs
 * under CoroutinesRoom.execute, so the caller suspends until the cursor is mapped. Results come
 * back as full entities, a single count, or only the timestamp column. Every read frees its cursor
 * and statement in finally.
 */
package app.metrics.store;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ImpressionDaoImpl implements ImpressionDao {
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<ImpressionEntity> __insertionAdapterOfImpressionEntity;

    public ImpressionDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfImpressionEntity =
                new EntityInsertionAdapter<ImpressionEntity>(__db) {
                    public String createQuery() {
                        // Placeholders 1 to 6 follow bind's order. nullif stores an id of 0 as
                        // NULL and any other id as itself: id 0 becomes NULL, id 42 stays 42. OR
                        // ABORT makes a conflict throw instead of replacing the row.
                        return "INSERT OR ABORT INTO `impressions` (`timestamp`,`metric_name`,`developer_labels`,`screen_name`,`id`,`volume`) VALUES (?,?,?,?,nullif(?, 0),?)";
                    }

                    public void bind(SupportSQLiteStatement stmt, ImpressionEntity value) {
                        // timestamp, id and volume are primitives and always bound; only the three
                        // strings can bind NULL.
                        stmt.bindLong(1, value.timestamp);
                        if (value.metricName == null) {
                            stmt.bindNull(2);
                        } else {
                            stmt.bindString(2, value.metricName);
                        }

                        if (value.developerLabels == null) {
                            stmt.bindNull(3);
                        } else {
                            stmt.bindString(3, value.developerLabels);
                        }

                        if (value.screenName == null) {
                            stmt.bindNull(4);
                        } else {
                            stmt.bindString(4, value.screenName);
                        }

                        stmt.bindLong(5, value.id);
                        stmt.bindLong(6, value.volume);
                    }
                };

        // The deletion adapter is built but never kept
        new EntityDeletionOrUpdateAdapter<ImpressionEntity>(__db) {
            public String createQuery() {
                return "DELETE FROM `impressions` WHERE `id` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, ImpressionEntity value) {
                stmt.bindLong(1, value.id);
            }
        };
    }

    @Override
    public Object insert(final ImpressionEntity impressionEntity, Continuation<? super Unit> $completion) {
        // The in-transaction flag plus an explicit begin, commit and end make the insert one unit.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            public Unit call() throws Exception {
                ImpressionDaoImpl.this.__db.beginTransaction();

                Unit result;
                try {
                    // A throw here skips setTransactionSuccessful, so endTransaction in finally
                    // rolls the insert back.
                    ImpressionDaoImpl.this.__insertionAdapterOfImpressionEntity.insert(impressionEntity);
                    ImpressionDaoImpl.this.__db.setTransactionSuccessful();
                    result = Unit.INSTANCE;
                } finally {
                    ImpressionDaoImpl.this.__db.endTransaction();
                }

                return result;
            }
        }, $completion);
    }

    @Override
    public Object getAll(Continuation<? super List<ImpressionEntity>> $completion) {
        // No bind arguments; released once in the finally below, after the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * From impressions", 0);
        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<List<ImpressionEntity>>() {
            public List<ImpressionEntity> call() throws Exception {
                // The cursor is read directly, not copied first; column positions are then looked
                // up once by name, and a missing column throws.
                Cursor _cursor = DBUtil.query(ImpressionDaoImpl.this.__db, _statement, false, (CancellationSignal)null);

                List resultList;
                try {
                    int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    int _cursorIndexOfMetricName = CursorUtil.getColumnIndexOrThrow(_cursor, "metric_name");
                    int _cursorIndexOfDeveloperLabels = CursorUtil.getColumnIndexOrThrow(_cursor, "developer_labels");
                    int _cursorIndexOfScreenName = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_name");
                    int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
                    // Presized to the row count; no rows gives an empty list, never null.
                    List<ImpressionEntity> _result = new ArrayList(_cursor.getCount());

                    while(_cursor.moveToNext()) {
                        long _tmpTimestamp;
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        String _tmpMetricName;
                        if (_cursor.isNull(_cursorIndexOfMetricName)) {
                            _tmpMetricName = null;
                        } else {
                            _tmpMetricName = _cursor.getString(_cursorIndexOfMetricName);
                        }

                        String _tmpDeveloperLabels;
                        if (_cursor.isNull(_cursorIndexOfDeveloperLabels)) {
                            _tmpDeveloperLabels = null;
                        } else {
                            _tmpDeveloperLabels = _cursor.getString(_cursorIndexOfDeveloperLabels);
                        }

                        String _tmpScreenName;
                        if (_cursor.isNull(_cursorIndexOfScreenName)) {
                            _tmpScreenName = null;
                        } else {
                            _tmpScreenName = _cursor.getString(_cursorIndexOfScreenName);
                        }

                        int _tmpEntryId;
                        _tmpEntryId = _cursor.getInt(_cursorIndexOfEntryId);
                        // volume is not a constructor argument, so it is read after construction
                        // and assigned to the field.
                        ImpressionEntity _item = new ImpressionEntity(_tmpTimestamp, _tmpMetricName, _tmpDeveloperLabels, _tmpScreenName, _tmpEntryId);
                        long _tmpVolume;
                        _tmpVolume = _cursor.getLong(_cursorIndexOfVolume);
                        _item.volume = _tmpVolume;
                        _result.add(_item);
                    }

                    resultList = _result;
                } finally {
                    // Runs even if mapping throws; the cursor closes before the pooled statement
                    // is released.
                    _cursor.close();
                    _statement.release();
                }

                return resultList;
            }
        }, $completion);
    }

    @Override
    public Object countByMetric(String metricName, Continuation<? super Integer> $completion) {
        // The filter is the metric name only, across all labels.
        final String _sql = "SELECT COUNT(*) From impressions WHERE metric_name=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // There is no null branch here, unlike the other lookups, so the not-null contract on
        // metricName is relied on.
        _statement.bindString(_argIndex, metricName);

        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<Integer>() {
            public Integer call() throws Exception {
                Cursor _cursor = DBUtil.query(ImpressionDaoImpl.this.__db, _statement, false, (CancellationSignal)null);

                Integer count;
                try {
                    Integer _result = null;
                    // COUNT(*) without GROUP BY yields exactly one row, so a number is expected;
                    // these checks only turn an empty or NULL result into a null Integer. Three
                    // matching rows give 3, none give 0.
                    if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                        _result = _cursor.getInt(0);
                    }

                    count = _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }

                return count;
            }
        }, $completion);
    }

    @Override
    public Object getTimestamps(String metricName, String developerLabels, Continuation<? super List<Long>> $completion) {
        // Only timestamp is selected, so the loop reads column 0.
        final String _sql = "\n        SELECT timestamp \n        From impressions\n        WHERE (metric_name=? AND developer_labels=?)\n        ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (metricName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, metricName);
        }

        _argIndex = 2;
        // A null binds NULL, which = never matches, so the list comes back empty.
        if (developerLabels == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, developerLabels);
        }

        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<List<Long>>() {
            public List<Long> call() throws Exception {
                Cursor _cursor = DBUtil.query(ImpressionDaoImpl.this.__db, _statement, false, (CancellationSignal)null);

                List timestamps;
                try {
                    List<Long> _result = new ArrayList(_cursor.getCount());

                    // Rows arrive in whatever order SQLite returns, since the query has no ORDER
                    // BY. A NULL timestamp is kept as a null element rather than skipped.
                    while(_cursor.moveToNext()) {
                        Long _item;
                        if (_cursor.isNull(0)) {
                            _item = null;
                        } else {
                            _item = _cursor.getLong(0);
                        }

                        _result.add(_item);
                    }

                    timestamps = _result;
                } finally {
                    // Runs even if reading throws, freeing the cursor and then the pooled
                    // statement.
                    _cursor.close();
                    _statement.release();
                }

                return timestamps;
            }
        }, $completion);
    }
}
