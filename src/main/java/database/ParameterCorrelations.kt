/*
 * Defines the SQLite table that links a correlated parameter id to a parameter id and a value id,
 * with helpers to create, drop, empty and insert rows. Rows are written one at a time from a
 * DialParameterCorrelation.
 */
package database

import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import unnamed.DialParameterCorrelation

object ParameterCorrelations {


    val TABLE_NAME = "parametercorelations"
    val _ID = "_id"
    val CORRELATION_ID_PARAM = "corelationIdParam"
    val ID_PARAM = "idParam"
    val ID_VAL = "idVal"

    fun createTableSQL(db: SQLiteDatabase) {

        // IF NOT EXISTS makes repeated calls harmless; only idParam carries a constraint, a
        // foreign key to the Parameters table's _id.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY autoincrement,"
                + CORRELATION_ID_PARAM + " INTEGER,"
                + ID_PARAM + " INTEGER,"
                + ID_VAL + " INTEGER,"
                + "FOREIGN KEY(" + ID_PARAM + ") REFERENCES " + Parameters.TABLE_NAME + "(" + Parameters._ID +"))")

    }
    fun dropTableSQL(db: SQLiteDatabase) {

        db.execSQL(dropTable(TABLE_NAME))

    }
    fun deleteAll (db: BriteDatabase): Int {
        // A null where clause matches every row, and the returned count is the number of rows
        // removed.
        return db.delete(ParameterCorrelations.TABLE_NAME, null)
    }

    fun insert(db: BriteDatabase, data: DialParameterCorrelation)  {
        // _id is left out so SQLite's autoincrement assigns it, and the three values are written
        // into the SQL text as their string forms.
        db.execute("insert into " + TABLE_NAME +
                " (" + CORRELATION_ID_PARAM +
                ", " + ID_PARAM +
                ", " + ID_VAL + ") " +
                "values (" + data.correlationIdParam + ", " + data.idParam + ", " + data.idVal + ")")
    }
}
