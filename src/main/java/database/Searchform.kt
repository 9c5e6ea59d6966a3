/*
 * Stores search form fields in an SQLite table and reads them back per category. createTableSQL
 * builds the table with foreign keys to the parameter and category tables, insert writes one
 * DialSearchForm as a row, and selectCategory emits matching rows as ModelWithParentId through the
 * BriteDatabase query wrapper. Each row read back turns its integer type column into a FilterItem,
 * and deleteAll or dropTableSQL clear the rows or the table.
 */
package database

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import dials.DialSearchForm

import model.FilterItem

import rx.Observable

object Searchform {

    val TABLE_NAME = "searchform"

    val _ID = "_id"

    val INPUT = "input"
    val LABEL = "label"
    val TYPE = "type"
    val ORDER = "sortOrder"
    val DISPLAY = "display"
    val GROUP = "groupName"
    val BOUNDS = "bounds"
    val VALUE = "value"

    val ID_CATEGORY = "idCategory"
    val ID_PARAM = "idParam"

    /**
     * IF NOT EXISTS makes a repeated call leave an existing table and its rows untouched.
     */
    fun createTableSQL(db: SQLiteDatabase) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS" + " " + TABLE_NAME + " (" +
                        "$_ID INTEGER PRIMARY KEY autoincrement," +
                        "$ID_CATEGORY INTEGER," +
                        "$ID_PARAM INTEGER," +
                        "$DISPLAY INTEGER," +
                        "$TYPE INTEGER," +
                        "$LABEL TEXT," +
                        "$INPUT TEXT," +
                        "$VALUE INTEGER," +
                        "$GROUP TEXT," +
                        "$BOUNDS TEXT," +
                        "$ORDER INTEGER," +
                        "FOREIGN KEY($ID_PARAM) REFERENCES ${Parameters.TABLE_NAME}(${Parameters._ID})," +
                        "FOREIGN KEY($ID_CATEGORY) REFERENCES ${Categories.TABLE_NAME}(${Categories._ID})" +
                        ")"
        )
    }

    fun dropTableSQL(db: SQLiteDatabase) {
        db.execSQL(dropTable(TABLE_NAME))
    }

    /**
     * A null where clause matches every row, and the returned Int is the number of rows removed.
     */
    fun deleteAll(db: BriteDatabase): Int {
        return db.delete(TABLE_NAME, null) // delete all rows in a table
    }

    /**
     * The LEFT JOIN pairs a field with its own category and with any child category whose parent
     * is that category, skipping parent 0; cat then takes the joined id, or falls back to
     * idCategory when nothing joined. For example, a field stored under category 5, with category
     * 12 a child of 5, is returned for categoryID [12]. GROUP BY input keeps one row per input
     * when several joins match. The ids are written straight into the SQL text.
     */
    fun selectCategory(db: BriteDatabase, categoryID: List<Int>): Observable<List<ModelWithParentId>> {
        return db.wrapperForSelect<ModelWithParentId>(TABLE_NAME,
                "SELECT DISTINCT $TABLE_NAME.$_ID, $ID_CATEGORY, $ID_PARAM, $DISPLAY, $TYPE, $LABEL, $INPUT, $VALUE, $GROUP, $BOUNDS, $ORDER, ${Categories.TABLE_NAME}.${Categories.ID_PARENT}, IFNULL(${Categories.TABLE_NAME}.${Categories._ID}, $ID_CATEGORY) as cat FROM $TABLE_NAME " +
                        "LEFT JOIN ${Categories.TABLE_NAME} ON (${Categories.TABLE_NAME}.${Categories._ID} = $ID_CATEGORY OR (${Categories.TABLE_NAME}.${Categories.ID_PARENT} = $ID_CATEGORY and ${Categories.TABLE_NAME}.${Categories.ID_PARENT} != 0)) " +
                        "WHERE cat in (${categoryID.joinToString(separator = ", ") { it.toString() }}) GROUP BY $INPUT",
                { ModelWithParentId(it) })
    }

    /**
     * Numeric fields are written into the SQL text, while label, input, group and bounds go in as
     * bound arguments in that order.
     */
    fun insert(db: BriteDatabase, data: DialSearchForm) {
        db.execute("insert into $TABLE_NAME ($ID_CATEGORY, $ID_PARAM, $DISPLAY, $TYPE, $LABEL, $INPUT, $VALUE, $GROUP, $ORDER, $BOUNDS) values (${data.idCategory}, ${data.idParam}, ${data.display}, ${data.type}, ?, ?, ${data.value}, ?, ${data.order}, ?)",
                "${data.label}", "${data.input}", "${data.group}", "${data.bounds}")
    }

    data class ModelWithParentId(val categoryID: Int, val paramID: Int, val parentID: Int, val display: Int, val group: String, val input: String, val order: Int,
                                 val type: FilterItem, val value: Int, val label: String, val bounds: String?) {
        companion object {
            // Maps the stored type code to the matching filter item
            private fun itemFor(cursor: Cursor): FilterItem {
                val id = cursor.getString(cursor.getColumnIndex(INPUT))
                // Codes 0 to 6 map to fixed filter kinds, each built with the row's input as its
                // id; any other code, such as 9, becomes Error(id, 9).
                return when (cursor.getInt(cursor.getColumnIndex(TYPE))) {
                    0 -> FilterItem.Select(id, null)
                    1 -> FilterItem.TextInput(id, null)
                    2 -> FilterItem.RangeFromTo(id, null, null)
                    3 -> FilterItem.Location(id, listOf())
                    4 -> FilterItem.CheckBox(id, null)
                    5 -> FilterItem.Category(id, null)
                    6 -> FilterItem.NumberInput(id, null)
                    else -> FilterItem.Error(id, cursor.getInt(cursor.getColumnIndex(TYPE)))
                }
            }
        }

        /**
         * The cursor must carry every column read here, including the category parent column,
         * which only the selectCategory query provides. Arguments follow the primary constructor's
         * order, with the type built by itemFor.
         */
        constructor(cursor: Cursor) : this(
                cursor.getInt(cursor.getColumnIndex(ID_CATEGORY)),
                cursor.getInt(cursor.getColumnIndex(ID_PARAM)),
                cursor.getInt(cursor.getColumnIndex(Categories.ID_PARENT)),
                cursor.getInt(cursor.getColumnIndex(DISPLAY)),
                cursor.getString(cursor.getColumnIndex(GROUP)),
                cursor.getString(cursor.getColumnIndex(INPUT)),
                cursor.getInt(cursor.getColumnIndex(ORDER)),
                itemFor(cursor),
                cursor.getInt(cursor.getColumnIndex(VALUE)),
                cursor.getString(cursor.getColumnIndex(LABEL)),
                cursor.getString(cursor.getColumnIndex(BOUNDS)))
    }

    data class Bounds(val min: Int?, val max: Int?, val extendedMin: Int?, val extendedMax: Int?, val step: Int, val correlation: Correlation?)

    data class Correlation(val params: List<Param>)

    data class Param(val idParam: Int, val idVal: Int, val min: Int?, val max: Int?, val extendedMin: Int?, val extendedMax: Int?, val step: Int?)
}
