/*
 * Opens the property.db database at schema version 8. When the version goes up, onUpgrade calls
 * dropTables and then createTables, so the schema is rebuilt rather than migrated.
 */
package application.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import database.createTables
import database.dropTables

val dbName = "property.db"

val version = 8

class DbHelper(context: Context) : SQLiteOpenHelper(context, dbName, null, version) {
    override fun onCreate(db: SQLiteDatabase) {
        db.createTables()
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.dropTables()
        db.createTables()
    }
}
