/*
 * Defines the parametervalues table, where each row holds a named value for a parameter, its
 * order, its level and a link to another row through idParent. Besides create, drop, clear and
 * insert, it offers queries that pass the table name, SQL text and a cursor-mapping lambda to
 * wrapperForSelect, which returns an Observable list. Rows come back as Model, or as
 * ModelWithParentName when a self-join adds the name of the linked row.
 */
package database

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import dials.DialParameterValue

import rx.Observable

object ParameterValues {
    val TABLE_NAME = "parametervalues"
    val _ID = "_id"
    val ID_ORDER = "idOrder"
    val ID_PARAM = "idParam"
    val ID_PARENT = "idParent"
    val ID_VAL = "idVal"
    val LEVEL = "level"
    val NAME = "name"
    val NEW_NAME = "newName"
    /**
     * Not a table column: it is the alias the self-join gives the linked row's name, and
     * ModelWithParentName reads it back from the cursor.
     */
    val PARENT_NAME = "parentname"
    /**
     * Aliases for the two copies of this table in the self-join: "a" is the row being selected and
     * "b" is the row it links to.
     */
    val table1 = "a"
    val table2 = "b"


    fun createTableSQL(db: SQLiteDatabase) {

        // idParent is a foreign key into this same table's _id, while idParam points at the
        // Parameters table.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY autoincrement,"
                + ID_ORDER + " INTEGER,"
                + ID_PARAM + " INTEGER,"
                + ID_PARENT + " INTEGER,"
                + ID_VAL + " INTEGER,"
                + LEVEL + " INTEGER,"
                + NAME + " TEXT,"
                + NEW_NAME + " TEXT,"
                + "FOREIGN KEY(" + ID_PARAM + ") REFERENCES " + Parameters.TABLE_NAME + "(" + Parameters._ID +"),"
                + "FOREIGN KEY(" + ID_PARENT + ") REFERENCES " + TABLE_NAME + "(" + _ID +"))")

    }

    fun dropTableSQL(db: SQLiteDatabase) {

        db.execSQL(dropTable(TABLE_NAME))

    }
    fun deleteAll (db: BriteDatabase): Int {
        return db.delete(TABLE_NAME, null)
    }

    /**
     * Holds every column except _id, matching what the select queries below need.
     */
    data class Model(
            val paramID: Int,
            val parentID: Int,
            val orderID: Int,
            val valID: Int,
            val level: Int,
            val name: String,
            val newName: String) {
        /**
         * Each column is looked up by name, so the order of columns in the query does not matter,
         * but every named column must appear in the result.
         */
        constructor(cursor: Cursor) : this(
                cursor.getInt(cursor.getColumnIndex(ID_PARAM)),
                cursor.getInt(cursor.getColumnIndex(ID_PARENT)),
                cursor.getInt(cursor.getColumnIndex(ID_ORDER)),
                cursor.getInt(cursor.getColumnIndex(ID_VAL)),
                cursor.getInt(cursor.getColumnIndex(LEVEL)),
                cursor.getString(cursor.getColumnIndex(NAME)),
                cursor.getString(cursor.getColumnIndex(NEW_NAME)))
    }

    /**
     * Joins the ids into an OR chain, so [3, 7] gives "WHERE idVal == 3 OR idVal == 7".
     */
    fun selectValueWithID(db: BriteDatabase, valueID: List<Int>): Observable<List<Model>> {
        return db.wrapperForSelect(
                TABLE_NAME,
                "Select * from $TABLE_NAME WHERE " +
                        valueID.joinToString(separator = " OR ") { "$ID_VAL == $it" },
                { Model(it) })
    }

    /**
     * Returns all values of one parameter, sorted ascending by idOrder.
     */
    fun selectWithParameterID(db: BriteDatabase, parameterID: Int): Observable<List<Model>>  {
        return db.wrapperForSelect(
                TABLE_NAME,
                "Select * from $TABLE_NAME where $ID_PARAM == $parameterID ORDER BY $ID_ORDER",
                { Model(it) })
    }

    data class ModelWithParentName(
            val paramID: Int,
            val parentID: Int,
            val orderID: Int,
            val valID: Int,
            val level: Int,
            val name: String,
            val parentName: String,
            val newName: String) {
        /**
         * Reads PARENT_NAME, which only the self-join query produces, so this constructor fits
         * rows from selectLocationNamesFromValId.
         */
        constructor(cursor: Cursor) : this(
                cursor.getInt(cursor.getColumnIndex(ID_PARAM)),
                cursor.getInt(cursor.getColumnIndex(ID_PARENT)),
                cursor.getInt(cursor.getColumnIndex(ID_ORDER)),
                cursor.getInt(cursor.getColumnIndex(ID_VAL)),
                cursor.getInt(cursor.getColumnIndex(LEVEL)),
                cursor.getString(cursor.getColumnIndex(NAME)),
                cursor.getString(cursor.getColumnIndex(PARENT_NAME)),
                cursor.getString(cursor.getColumnIndex(NEW_NAME)))
    }

    /**
     * The inner JOIN matches a.idParent to b.idVal, so a row whose idParent matches no idVal is
     * dropped. For example, [5] becomes "(a.idVal == 5) AND a.idParam = 102", and b.name is
     * returned as parentname.
     */
    fun selectLocationNamesFromValId(db: BriteDatabase, valueIDs: List<Int>): Observable<List<ModelWithParentName>> {
        return db.wrapperForSelect(
                TABLE_NAME,
                "Select $table1.$ID_ORDER, $table1.$ID_PARAM, $table1.$ID_PARENT, $table1.$ID_VAL, $table1.$LEVEL, $table1.$NAME, $table1.$NEW_NAME," +
                        "$table2.$NAME AS $PARENT_NAME FROM $TABLE_NAME $table1 JOIN $TABLE_NAME $table2 " +
                        "ON $table1.$ID_PARENT = $table2.$ID_VAL WHERE (" +
                        valueIDs.joinToString(separator = " OR ") { "$table1.$ID_VAL == $it" } +
                        ") AND $table1.$ID_PARAM = 102 ",
                { ModelWithParentName(it) })
    }

    /**
     * Values are bound to the ? placeholders in the same order as the column list, and _id is left
     * to autoincrement.
     */
    fun insert(db: BriteDatabase, data: DialParameterValue) {
        db.execute("insert into $TABLE_NAME" +
                " ($ID_ORDER" +
                ", $ID_PARAM" +
                ", $ID_PARENT" +
                ", $ID_VAL" +
                ", $LEVEL" +
                ", $NAME" +
                ", $NEW_NAME) " +
                "values (?, ?, ?, ?, ?, ?, ?)",
                data.idOrder,
                data.idParam,
                data.idParent,
                data.idVal,
                data.level,
                data.name,
                data.newName)
    }
}
