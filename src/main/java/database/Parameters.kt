package database

import android.database.sqlite.SQLiteDatabase
import com.squareup.sqlbrite.BriteDatabase
import dials.DialParameter

/**
 * This object contains all necessary for the parameters table
 */

object Parameters {

    // ******* Table columns *******
    val TABLE_NAME = "parameters"
    /**
     * Set from idParam on insert, not auto-assigned; a repeated idParam violates the primary key.
     */
    val _ID        = "_id"
    /**
     * INTEGER column, so insert writes isGlobal through toDB().
     */
    val IS_GLOBAL  = "isGlobal"
    val NAME       = "name"
    val TYPE       = "type"
    val UNIT_LABEL = "unitLabel"

    // ******* Create SQL table *******
    fun createTableSQL(db: SQLiteDatabase)
    {
        // IF NOT EXISTS leaves an existing table unchanged; column changes need dropTableSQL
        // first.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                    "$_ID INTEGER PRIMARY KEY," +
                    "$IS_GLOBAL INTEGER," +
                    "$NAME TEXT," +
                    "$TYPE INTEGER," +
                    "$UNIT_LABEL TEXT" +
                    ")")
    }

    // ******* Drop SQL table *******
    fun dropTableSQL(db: SQLiteDatabase)
    {
        db.execSQL(dropTable(TABLE_NAME))
    }

    // ******* Delete all records *******
    fun deleteAll(db: BriteDatabase): Int {

        // A null where clause deletes every row; returns how many were removed.
        return db.delete(TABLE_NAME, null)
    }

    // ******* Insert parameter into database *******
    fun insert(db: BriteDatabase, data: DialParameter)
    {
        /* Insert in db, values are bound as arguments */

        db.execute("insert into $TABLE_NAME ($_ID, $IS_GLOBAL, $NAME, $TYPE, $UNIT_LABEL) values (?, ?, ?, ?, ?)",
                data.idParam,
                data.isGlobal.toDB(),
                data.name,
                data.type,
                data.unitLabel)

    }

}
