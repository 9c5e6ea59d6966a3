/*
 * Holds the schema and data access for the categories table. Column names are shared between the
 * create statement, the cursor-reading constructor of Model and the insert. The read queries go
 * through wrapperForSelect, so each one returns an Observable that emits a fresh List<Model>
 * whenever sqlbrite reports a change to this table. Rows are written one at a time from
 * DialCategory objects, normally by insertIntoDB after the table has been cleared.
 */
package database

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.squareup.sqlbrite.BriteDatabase
import dials.DialCategory
import rx.Observable

object Categories {

    val TABLE_NAME = "categories"

    val _ID = "_id"
    val ID_GROUP = "idGroup"
    val ID_ORDER = "idOrder"
    val ID_PARENT = "idParent"
    val ID_SYM_LINK = "idSymlink"
    val NAME = "name"
    val HOME_PAGE = "homePage"

    data class Model(val categoryID: Int,
                     val groupID: Int,
                     val orderID: Int,
                     val parentID: Int,
                     val symLinkID: Int,
                     val name: String,
                     val homePage: Boolean) {

        /**
         * Each column is looked up by name, so column order in the table does not matter.
         * HOME_PAGE is stored as 1 or 0 through toDB, and only a stored 1 becomes true.
         */
        constructor(cursor: Cursor) : this(
                cursor.getInt(cursor.getColumnIndex(_ID)),
                cursor.getInt(cursor.getColumnIndex(ID_GROUP)),
                cursor.getInt(cursor.getColumnIndex(ID_ORDER)),
                cursor.getInt(cursor.getColumnIndex(ID_PARENT)),
                cursor.getInt(cursor.getColumnIndex(ID_SYM_LINK)),
                cursor.getString(cursor.getColumnIndex(NAME)),
                cursor.getInt(cursor.getColumnIndex(HOME_PAGE)) == 1
        )
    }

    fun createTableSQL(db: SQLiteDatabase) {
        // _ID has no autoincrement, so each row keeps the idCategory it was inserted with.
        // ID_PARENT refers back to this same table, which lets categories form a parent/child
        // tree.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_NAME ($_ID INTEGER PRIMARY KEY," +
                "$ID_GROUP INTEGER," +
                "$ID_ORDER INTEGER," +
                "$ID_PARENT INTEGER," +
                "$ID_SYM_LINK INTEGER," +
                "$NAME TEXT," +
                "$HOME_PAGE BOOLEAN," +
                "FOREIGN KEY($ID_PARENT) REFERENCES $TABLE_NAME($_ID))")
    }

    fun dropTableSQL(db: SQLiteDatabase) {
        db.execSQL(dropTable(TABLE_NAME))
    }

    fun deleteAll(db: BriteDatabase) = db.delete(TABLE_NAME, null)

    fun getAll(db: BriteDatabase): Observable<List<Model>> =
            db.wrapperForSelect(TABLE_NAME, "Select * from $TABLE_NAME", { cursor ->
                Model(cursor)
            })

    /**
     * The parent id is written straight into the SQL text. In SQLite, == is plain equality, so
     * this returns the direct children of that parent.
     */
    fun getCategoryWithParent(db: BriteDatabase, parent: Int): Observable<List<Model>> =
            db.wrapperForSelect(TABLE_NAME, "Select * from $TABLE_NAME where $ID_PARENT == $parent", { cursor ->
                Model(cursor)
            })

    /**
     * For listOf(3, 5) the clause becomes "_id == 3 OR _id == 5 GROUP BY name". GROUP BY collapses
     * rows that share a name into a single row.
     */
    fun getCategoryWithId(db: BriteDatabase, listOfCategories: List<Int>): Observable<List<Model>> =
            db.wrapperForSelect(TABLE_NAME, "Select * from $TABLE_NAME where $_ID == ${listOfCategories.joinToString(" OR $_ID == ") { it.toString() }} GROUP BY $NAME", { cursor ->
                Model(cursor)
            })

    fun insert(db: BriteDatabase, data: DialCategory) {
        // The name goes through a bind argument. The numeric fields and the 1/0 flag are written
        // into the SQL text.
        db.execute("insert into $TABLE_NAME ($_ID, $ID_GROUP, $ID_ORDER," +
                " $ID_PARENT, $ID_SYM_LINK, $NAME, $HOME_PAGE) values (${data.idCategory}, ${data.idGroup}, ${data.idOrder}, ${data.idParent}, " +
                "${data.idSymlink}, ?, ${data.homePage.toDB()})", data.name)
    }
}
