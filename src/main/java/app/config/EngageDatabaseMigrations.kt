/*
 * Room migration from schema version 1 to 2 that adds two tables: a per-record log of engagement
 * times and a running volume keyed by metric name and developer labels.
 */
package app.config

import androidx.annotation.VisibleForTesting
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@VisibleForTesting
@Suppress("MaxLineLength", "MagicNumber")
internal object EngageDatabaseMigrations {
    /**
     * Room runs this only when upgrading a version 1 database to version 2, and IF NOT EXISTS lets
     * it succeed when a table is already present.
     */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS engage_times (\n" +
                    "    volume INTEGER NOT NULL, \n" +
                    "    start_time INTEGER NOT NULL, \n" +
                    "    end_time INTEGER NOT NULL, \n" +
                    "    metric_name TEXT NOT NULL, \n" +
                    "    developer_labels TEXT NOT NULL, \n" +
                    "    screen_name TEXT NOT NULL, \n" +
                    "    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ")"
            )
            // The composite primary key allows one volume row per pair of metric name and label
            // string.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS engage_times_volume (\n" +
                    "    metric_name TEXT NOT NULL, \n" +
                    "    developer_labels TEXT NOT NULL, \n" +
                    "    volume INTEGER NOT NULL, \n" +
                    "    PRIMARY KEY(metric_name, developer_labels)" +
                    ")"
            )
        }
    }
}
