/*
 * Implements EngageTimeDao on a RoomDatabase, mapping EngageTimeEntity to engage_times rows and
 * back. The constructor builds a Converters instance and one insertion adapter with fixed SQL. The
 * adapter's bind step and getAll both use that converter, so start and end boundaries are stored
 * and read as longs with the same mapping. Each method wraps its database work in a Callable and
 * hands it to CoroutinesRoom.execute with the caller's Continuation, so the caller suspends
 * instead of blocking. insert runs inside its own transaction. getAll is a plain query whose
 * cursor and pooled statement are freed in finally.
 */
package app.metrics.store;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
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

public final class EngageTimeDaoImpl implements EngageTimeDao {
    /**
     * Shared by insert binding and getAll mapping so a boundary written by one is read back by the
     * other the same way.
     */
    public final Converters converter;
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<EngageTimeEntity> __insertionAdapterOfEngageTimeEntity;

    public EngageTimeDaoImpl(RoomDatabase __db) {
        this.converter = new Converters();
        this.__db = __db;
        this.__insertionAdapterOfEngageTimeEntity =
                new EntityInsertionAdapter<EngageTimeEntity>(__db) {
                    public String createQuery() {
                        // Placeholders 1 to 7 follow bind's indexes in column order. nullif writes
                        // an id of 0 as NULL and any other id as itself: id 0 is stored as NULL,
                        // id 12 as 12. OR ABORT makes a constraint conflict throw and abort the
                        // statement instead of replacing the row.
                        return "INSERT OR ABORT INTO `engage_times` (`start_time`,`end_time`,`metric_name`,`developer_labels`,`screen_name`,`id`,`volume`) VALUES (?,?,?,?,?,nullif(?, 0),?)";
                    }

                    // Nullable strings and converted boundaries bind as SQL NULL when null. id and
                    // volume are primitives, so they are always bound as numbers.
                    public void bind(SupportSQLiteStatement stmt, EngageTimeEntity value) {
                        // The converter returns a Long that may be null, so it is checked and
                        // bound as NULL rather than unboxed, which would throw.
                        Long _tmp = EngageTimeDaoImpl.this.converter.startBoundaryToLong(value.startTime);
                        if (_tmp == null) {
                            stmt.bindNull(1);
                        } else {
                            stmt.bindLong(1, _tmp);
                        }

                        Long _tmp_1 = EngageTimeDaoImpl.this.converter.endBoundaryToLong(value.endTime);
                        if (_tmp_1 == null) {
                            stmt.bindNull(2);
                        } else {
                            stmt.bindLong(2, _tmp_1);
                        }

                        if (value.metricName == null) {
                            stmt.bindNull(3);
                        } else {
                            stmt.bindString(3, value.metricName);
                        }

                        if (value.developerLabels == null) {
                            stmt.bindNull(4);
                        } else {
                            stmt.bindString(4, value.developerLabels);
                        }

                        if (value.screenName == null) {
                            stmt.bindNull(5);
                        } else {
                            stmt.bindString(5, value.screenName);
                        }

                        // Bound raw; the nullif in the SQL, not this line, turns 0 into NULL.
                        stmt.bindLong(6, value.id);
                        stmt.bindLong(7, value.volume);
                    }
                };
    }

    @Override
    public Object insert(final EngageTimeEntity engageTimeEntity, Continuation<? super Unit> $completion) {
        // true is the in-transaction flag; the Callable also opens its own transaction so the
        // insert and its commit form one unit.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            public Unit call() throws Exception {
                EngageTimeDaoImpl.this.__db.beginTransaction();

                Unit result;
                try {
                    // If this throws, for example on a conflict under OR ABORT,
                    // setTransactionSuccessful is skipped and endTransaction in finally rolls the
                    // insert back.
                    EngageTimeDaoImpl.this.__insertionAdapterOfEngageTimeEntity.insert(engageTimeEntity);
                    EngageTimeDaoImpl.this.__db.setTransactionSuccessful();
                    result = Unit.INSTANCE;
                } finally {
                    EngageTimeDaoImpl.this.__db.endTransaction();
                }

                return result;
            }
        }, $completion);
    }

    @Override
    public Object getAll(Continuation<? super List<EngageTimeEntity>> $completion) {
        // A pooled statement with no bind arguments; it must be released once, which the finally
        // below does after the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * From engage_times", 0);
        // Handed to CoroutinesRoom.execute, which ties it to the calling coroutine's cancellation.
        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<List<EngageTimeEntity>>() {
            public List<EngageTimeEntity> call() throws Exception {
                // false means the cursor is not copied into memory first; rows are read straight
                // from it while it is open.
                Cursor _cursor = DBUtil.query(EngageTimeDaoImpl.this.__db, _statement, false, (CancellationSignal)null);

                List resultList;
                try {
                    // Positions are looked up by name once before the loop; a missing column
                    // throws rather than letting a wrong field be read.
                    int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
                    int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
                    int _cursorIndexOfMetricName = CursorUtil.getColumnIndexOrThrow(_cursor, "metric_name");
                    int _cursorIndexOfDeveloperLabels = CursorUtil.getColumnIndexOrThrow(_cursor, "developer_labels");
                    int _cursorIndexOfScreenName = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_name");
                    int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
                    // Presized to the row count; an empty table yields an empty list, never null.
                    List<EngageTimeEntity> _result = new ArrayList(_cursor.getCount());

                    while(_cursor.moveToNext()) {
                        Long _tmp = null;
                        // A NULL column stays a null Long and is passed to the converter as such,
                        // instead of getLong reading it as 0.
                        if (!_cursor.isNull(_cursorIndexOfStartTime)) {
                            _tmp = _cursor.getLong(_cursorIndexOfStartTime);
                        }

                        TimeBoundary.Start _tmpStartTime = EngageTimeDaoImpl.this.converter.longToStartBoundary(_tmp);
                        Long _tmp_1 = null;
                        if (!_cursor.isNull(_cursorIndexOfEndTime)) {
                            _tmp_1 = _cursor.getLong(_cursorIndexOfEndTime);
                        }

                        TimeBoundary.End _tmpEndTime = EngageTimeDaoImpl.this.converter.longToEndBoundary(_tmp_1);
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
                        // The constructor takes every column except volume, so volume is read next
                        // and assigned to the field afterwards.
                        EngageTimeEntity _item = new EngageTimeEntity(_tmpStartTime, _tmpEndTime, _tmpMetricName, _tmpDeveloperLabels, _tmpScreenName, _tmpEntryId);
                        long _tmpVolume;
                        _tmpVolume = _cursor.getLong(_cursorIndexOfVolume);
                        _item.volume = _tmpVolume;
                        _result.add(_item);
                    }

                    resultList = _result;
                } finally {
                    // Runs even if mapping throws; the cursor is closed before the statement is
                    // released so the pooled query is returned only after its results are done
                    // with.
                    _cursor.close();
                    _statement.release();
                }

                return resultList;
            }
        }, $completion);
    }
}
