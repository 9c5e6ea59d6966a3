/*
 * Defines the join table that links categories to parameters, with a mandatory flag and a
 * free-text param for each link. It references both the categories and the parameters tables. For
 * that reason, createTables builds it after them and insertIntoDB clears it before them.
 */
package database

import android.database.sqlite.SQLiteDatabase
import com.squareup.sqlbrite.BriteDatabase
import dials.DialCategoryParameter

object CategoryParameters {

    val TABLE_NAME = "categoryparameters"

    val _ID = "_id"
    val ID_CATEGORY = "idCategory"
    val ID_PARAM = "idParam"
    val MANDATORY = "mandatory"
    val PARAM = "param"

    fun createTableSQL(db: SQLiteDatabase) {
        // Unlike categories, _ID is autoincrement here. The insert below leaves it out and lets
        // SQLite assign it.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_NAME ($_ID INTEGER PRIMARY KEY autoincrement," +
                "$ID_CATEGORY INTEGER," +
                "$ID_PARAM INTEGER," +
                "$MANDATORY INTEGER," +
                "$PARAM TEXT," +
                "FOREIGN KEY($ID_CATEGORY) REFERENCES ${Categories.TABLE_NAME}(${Categories._ID})," +
                "FOREIGN KEY($ID_PARAM) REFERENCES ${Parameters.TABLE_NAME}(${Parameters._ID}))")
    }

    fun dropTableSQL(db: SQLiteDatabase) {
        db.execSQL(dropTable(TABLE_NAME))
    }

    fun deleteAll(db: BriteDatabase) = db.delete(TABLE_NAME, null)

    fun insert(db: BriteDatabase, data: DialCategoryParameter) {
        // The mandatory flag is written as 1 or 0 through toDB. param is passed as a bind
        // argument.
        db.execute("insert into $TABLE_NAME ($ID_CATEGORY, $ID_PARAM, $MANDATORY," +
                " $PARAM) values (${data.idCategory}, ${data.idParameter}, " +
                "${data.mandatory.toDB()}, ?)", data.param)
    }
}
