/*
 * Implements EngageVolumeDao on a RoomDatabase, treating metric name plus developer labels as the
 * key of each engage_times_volume row. The constructor builds an insertion adapter and an update
 * adapter with fixed SQL. insert and update each run one adapter call inside a transaction;
 * findVolume binds both keys and maps at most one row back. All three pass their work to
 * CoroutinesRoom.execute with the caller's Continuation so the caller suspends rather than blocks.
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

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class EngageVolumeDaoImpl implements EngageVolumeDao {
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<EngageTimeVolumeEntity> __insertionAdapterOfEngageTimeVolumeEntity;
    public final EntityDeletionOrUpdateAdapter<EngageTimeVolumeEntity> __updateAdapterOfEngageTimeVolumeEntity;

    public EngageVolumeDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfEngageTimeVolumeEntity =
                new EntityInsertionAdapter<EngageTimeVolumeEntity>(__db) {
                    public String createQuery() {
                        // Placeholders bind in column order; OR ABORT turns any constraint
                        // conflict into an exception that aborts this statement.
                        return "INSERT OR ABORT INTO `engage_times_volume` (`metric_name`,`developer_labels`,`volume`) VALUES (?,?,?)";
                    }

                    public void bind(SupportSQLiteStatement stmt, EngageTimeVolumeEntity value) {
                        if (value.metricName == null) {
                            stmt.bindNull(1);
                        } else {
                            stmt.bindString(1, value.metricName);
                        }

                        if (value.developerLabels == null) {
                            stmt.bindNull(2);
                        } else {
                            stmt.bindString(2, value.developerLabels);
                        }

                        stmt.bindLong(3, value.volume);
                    }
                };
        this.__updateAdapterOfEngageTimeVolumeEntity =
                new EntityDeletionOrUpdateAdapter<EngageTimeVolumeEntity>(__db) {
                    public String createQuery() {
                        // The first three placeholders set the new values and the last two find
                        // the row by its keys. Since bind fills both pairs from the same entity,
                        // the keys are rewritten with themselves and only volume really changes:
                        // entity ("scroll", "x=1", 9) sets volume 9 on the row keyed ("scroll",
                        // "x=1"). A null key binds NULL, which = never matches, so no row is
                        // updated.
                        return "UPDATE OR ABORT `engage_times_volume` SET `metric_name` = ?,`developer_labels` = ?,`volume` = ? WHERE `metric_name` = ? AND `developer_labels` = ?";
                    }

                    public void bind(SupportSQLiteStatement stmt, EngageTimeVolumeEntity value) {
                        if (value.metricName == null) {
                            stmt.bindNull(1);
                        } else {
                            stmt.bindString(1, value.metricName);
                        }

                        if (value.developerLabels == null) {
                            stmt.bindNull(2);
                        } else {
                            stmt.bindString(2, value.developerLabels);
                        }

                        stmt.bindLong(3, value.volume);
                        // Indexes 4 and 5 repeat 1 and 2 for the WHERE clause, so update cannot
                        // move a row to new keys.
                        if (value.metricName == null) {
                            stmt.bindNull(4);
                        } else {
                            stmt.bindString(4, value.metricName);
                        }

                        if (value.developerLabels == null) {
                            stmt.bindNull(5);
                        } else {
                            stmt.bindString(5, value.developerLabels);
                        }

                    }
                };
    }

    @Override
    public Object insert(final EngageTimeVolumeEntity engageTimeVolumeEntity, Continuation<? super Unit> $completion) {
        // true is the in-transaction flag; the explicit begin, commit and end make a failed insert
        // roll back.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            public Unit call() throws Exception {
                EngageVolumeDaoImpl.this.__db.beginTransaction();

                Unit result;
                try {
                    EngageVolumeDaoImpl.this.__insertionAdapterOfEngageTimeVolumeEntity.insert(engageTimeVolumeEntity);
                    EngageVolumeDaoImpl.this.__db.setTransactionSuccessful();
                    result = Unit.INSTANCE;
                } finally {
                    EngageVolumeDaoImpl.this.__db.endTransaction();
                }

                return result;
            }
        }, $completion);
    }

    @Override
    public Object update(final EngageTimeVolumeEntity engageTimeVolumeEntity, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            public Unit call() throws Exception {
                EngageVolumeDaoImpl.this.__db.beginTransaction();

                Unit result;
                try {
                    // handle runs the UPDATE for this one entity. When no row has the entity's
                    // keys it changes nothing and raises no error, so a new pair has to go through
                    // insert.
                    EngageVolumeDaoImpl.this.__updateAdapterOfEngageTimeVolumeEntity.handle(engageTimeVolumeEntity);
                    EngageVolumeDaoImpl.this.__db.setTransactionSuccessful();
                    result = Unit.INSTANCE;
                } finally {
                    EngageVolumeDaoImpl.this.__db.endTransaction();
                }

                return result;
            }
        }, $completion);
    }

    @Override
    public Object findVolume(String metricName, String developerLabels, Continuation<? super EngageTimeVolumeEntity> $completion) {
        // Same query as the interface annotation with the named parameters turned into ? in order:
        // index 1 is the metric, index 2 the labels.
        final String _sql = "\n        SELECT * From engage_times_volume \n        WHERE (metric_name=? AND developer_labels=?)\n        ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // Both arguments are declared not-null, but a null still binds as NULL, and metric_name =
        // NULL matches nothing, so the result is null.
        if (metricName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, metricName);
        }

        _argIndex = 2;
        if (developerLabels == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, developerLabels);
        }

        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // The signal goes to CoroutinesRoom.execute, tying the read to the caller's coroutine
        // cancellation.
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<EngageTimeVolumeEntity>() {
            public EngageTimeVolumeEntity call() throws Exception {
                Cursor _cursor = DBUtil.query(EngageVolumeDaoImpl.this.__db, _statement, false, (CancellationSignal)null);

                EngageTimeVolumeEntity found;
                try {
                    int _cursorIndexOfMetricName = CursorUtil.getColumnIndexOrThrow(_cursor, "metric_name");
                    int _cursorIndexOfDeveloperLabels = CursorUtil.getColumnIndexOrThrow(_cursor, "developer_labels");
                    int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
                    EngageTimeVolumeEntity _result = null;
                    // Only the first row is mapped, and any further rows with the same keys are
                    // ignored. With no match, _result stays null and the continuation receives
                    // null.
                    if (_cursor.moveToFirst()) {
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

                        long _tmpVolume;
                        _tmpVolume = _cursor.getLong(_cursorIndexOfVolume);
                        // Unlike the list-mapped entities, this constructor takes volume directly.
                        _result = new EngageTimeVolumeEntity(_tmpMetricName, _tmpDeveloperLabels, _tmpVolume);
                    }

                    found = _result;
                } finally {
                    // Runs even if mapping throws, freeing the cursor and then returning the
                    // pooled statement.
                    _cursor.close();
                    _statement.release();
                }

                return found;
            }
        }, $completion);
    }
}
