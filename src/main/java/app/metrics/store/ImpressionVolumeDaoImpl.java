/*
 * Room data access for the impressions_volume table, whose rows are found by metric name and
 * developer labels and carry a long volume. Insert and update each run one prepared adapter
 * statement inside a write transaction through CoroutinesRoom. findVolume runs a read query and
 * maps the first matching row to an ImpressionVolumeEntity, or to null. Each method has the Java
 * shape of a Kotlin suspend function: it returns an Object and completes the continuation it is
 * given. The database and both adapters are built once in the constructor and shared by every
 * call.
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

public final class ImpressionVolumeDaoImpl implements ImpressionVolumeDao {
   public final RoomDatabase database;

   /**
    * Holds the INSERT statement; bind must set all three placeholders on every call because the
    * statement is reused.
    */
   public final EntityInsertionAdapter<ImpressionVolumeEntity> insertionAdapter;

   public final EntityDeletionOrUpdateAdapter<ImpressionVolumeEntity> deletionOrUpdateAdapter;

   public ImpressionVolumeDaoImpl(RoomDatabase database) {
      this.database = database;
      this.insertionAdapter = new EntityInsertionAdapter<ImpressionVolumeEntity>(database) {
         
         @Override
         public String createQuery() {
            return "INSERT OR ABORT INTO `impressions_volume` (`metric_name`,`developer_labels`,`volume`) VALUES (?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, ImpressionVolumeEntity value) {
            // Placeholders are 1-based, and a null field is bound as SQL NULL instead of being
            // passed to bindString.
            if (value.metricName == null) {
               statement.bindNull(1);
            } else {
               statement.bindString(1, value.metricName);
            }
            if (value.developerLabels == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, value.developerLabels);
            }
            // Volume is a primitive long, so it needs no null branch.
            statement.bindLong(3, value.volume);
         }
      };
      this.deletionOrUpdateAdapter = new EntityDeletionOrUpdateAdapter<ImpressionVolumeEntity>(database) {
         
         @Override
         public String createQuery() {
            // The WHERE key is the entity's own name and labels, so an update rewrites the volume
            // of the row with that pair but can never move a row to a different pair.
            return "UPDATE OR ABORT `impressions_volume` SET `metric_name` = ?,`developer_labels` = ?,`volume` = ? WHERE `metric_name` = ? AND `developer_labels` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, ImpressionVolumeEntity value) {
            if (value.metricName == null) {
               statement.bindNull(1);
            } else {
               statement.bindString(1, value.metricName);
            }
            if (value.developerLabels == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, value.developerLabels);
            }
            statement.bindLong(3, value.volume);
            // Placeholders 4 and 5 repeat the values of 1 and 2 to fill the WHERE clause; for an
            // entity with name "clicks", labels L and volume 7, the bound list is clicks, L, 7,
            // clicks, L.
            if (value.metricName == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, value.metricName);
            }
            if (value.developerLabels == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, value.developerLabels);
            }
         }
      };
   }

   @Override
   public Object insert(
      final ImpressionVolumeEntity entity,
      Continuation<? super Unit> $completion) {
      // The true flag makes Room run the callable on its transaction dispatcher; the explicit
      // begin and end below wrap the single insert.
      return CoroutinesRoom.execute(this.database, true, new Callable<kotlin.Unit>() {
         
         public kotlin.Unit call() {
            // endTransaction in the finally block commits only if setTransactionSuccessful was
            // reached; if the insert throws, for example under the ABORT conflict rule, the work
            // is rolled back and the exception reaches the caller.
            database.beginTransaction();
            try {
               insertionAdapter.insert(entity);
               database.setTransactionSuccessful();
               return kotlin.Unit.INSTANCE;
            } finally {
               database.endTransaction();
            }
         }
      }, $completion);
   }

   @Override
   public Object update(final ImpressionVolumeEntity entity,
      Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<kotlin.Unit>() {
         
         public kotlin.Unit call() {
            database.beginTransaction();
            try {
               // handle binds the entity and runs the UPDATE; if no row has the pair, nothing is
               // changed and no error is raised.
               deletionOrUpdateAdapter.handle(entity);
               database.setTransactionSuccessful();
               return kotlin.Unit.INSTANCE;
            } finally {
               database.endTransaction();
            }
         }
      }, $completion);
   }

   @Override
   public Object findVolume(String metricName, String developerLabels,
      Continuation<? super ImpressionVolumeEntity> $completion) {
      final String _sql = "SELECT * From impressions_volume WHERE (metric_name=? AND developer_labels=?)";
      // Takes a pooled query sized for two arguments; it must be released exactly once, which the
      // finally block below does after the cursor closes.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
      int _argIndex = 1;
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
      // The signal lets cancellation of the calling coroutine cancel the running query.
      final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
      // false: a plain read, not run in a transaction.
      return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<ImpressionVolumeEntity>() {
         
         @Override
         public ImpressionVolumeEntity call() {
            final Cursor _cursor = DBUtil.query(database, _statement, false, null);
            try {
               // Columns are looked up by name because the query uses SELECT *; a missing column
               // throws instead of reading a wrong index.
               final int _cursorIndexOfMetricName = CursorUtil.getColumnIndexOrThrow(_cursor, "metric_name");
               final int _cursorIndexOfDeveloperLabels = CursorUtil.getColumnIndexOrThrow(_cursor, "developer_labels");
               final int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
               final ImpressionVolumeEntity _result;
               // Only the first row is read; with no match the result is null, and any further
               // rows with the same pair are ignored.
               if(_cursor.moveToFirst()) {
                  final String _tmpMetricName;
                  if (_cursor.isNull(_cursorIndexOfMetricName)) {
                     _tmpMetricName = null;
                  } else {
                     _tmpMetricName = _cursor.getString(_cursorIndexOfMetricName);
                  }
                  final String _tmpDeveloperLabels;
                  if (_cursor.isNull(_cursorIndexOfDeveloperLabels)) {
                     _tmpDeveloperLabels = null;
                  } else {
                     _tmpDeveloperLabels = _cursor.getString(_cursorIndexOfDeveloperLabels);
                  }
                  final long _tmpVolume;
                  _tmpVolume = _cursor.getLong(_cursorIndexOfVolume);
                  _result = new ImpressionVolumeEntity(_tmpMetricName,_tmpDeveloperLabels,_tmpVolume);
               } else {
                  _result = null;
               }
               return _result;
            } finally {
               // Closing the cursor and releasing the statement in finally frees both even when
               // mapping throws.
               _cursor.close();
               _statement.release();
            }
         }
      }, $completion);
   }
}
