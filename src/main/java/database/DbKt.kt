/*
 * Holds the shared database helpers used by the table objects. wrapperForSelect turns a query into
 * an Observable that emits a list of rows. insertIntoDB replaces the contents of all lookup tables
 * inside one transaction. createTables and dropTables run the per-table schema calls in dependency
 * order, and dropTable and toDB are small helpers that the table objects reuse.
 */
package database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import api.PropError
import com.squareup.sqlbrite.BriteDatabase
import dials.DialCategory
import dials.DialCategoryParameter
import dials.DialParameter
import dials.DialParameterValue
import dials.DialSearchForm
import functional.Either
import android.database.Cursor
import rx.Observable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import sk.azet.nehnutelnosti.R
import unnamed.DialParameterCorrelation

/**
 * createQuery re-runs the query whenever sqlbrite sees a change to tableName. mapToList applies
 * the function to each cursor row. By default, work runs on the io scheduler and results arrive on
 * the Android main thread.
 */
fun <A> BriteDatabase.wrapperForSelect(tableName: String, query: String, function: (Cursor) -> A, scheduler: Scheduler = Schedulers.io(), observerOn: Scheduler = AndroidSchedulers.mainThread()): Observable<List<A>> =
        this.createQuery(tableName, query)
                .mapToList { function(it) }
                .subscribeOn(scheduler)
                .observeOn(observerOn)

/**
 * Returns Either.Value(true) on success. On any exception it returns Either.Error carrying a
 * PropError.DBError built from the exception's message.
 */
fun insertIntoDB(db: BriteDatabase,
                 context: Context,
                 parameters: List<DialParameter>,
                 categories: List<DialCategory>,
                 categoryParameters: List<DialCategoryParameter>,
                 parameterValues: List<DialParameterValue>,
                 parameterCorrelations: List<DialParameterCorrelation>,
                 searchForms: List<DialSearchForm>): Either<PropError, Boolean> {
    try {
        // All deletes and inserts share this transaction. If markSuccessful is not reached, end()
        // rolls everything back and the old data stays in place.
        val transaction = db.newTransaction()
        try {
            // Tables that reference others are cleared first, and the referenced tables are
            // cleared last.
            Searchform.deleteAll(db)
            ParameterCorrelations.deleteAll(db)
            ParameterValues.deleteAll(db)
            CategoryParameters.deleteAll(db)
            Categories.deleteAll(db)
            Parameters.deleteAll(db)

            parameters.forEach {
                Parameters.insert(db, it)
            }

            categories.forEach {
                Categories.insert(db, it)
            }

            categoryParameters.forEach {
                CategoryParameters.insert(db, it)
            }

            parameterValues.forEach {
                var value = it
                // Only values with idParam 102 at level 2 get the localized string appended to
                // their name. copy leaves the incoming object unchanged.
                if (value.idParam == 102 && value.level == 2)
                    value = value.copy(name = value.name + " " + context.getString(R.string.lookuptables_district))
                ParameterValues.insert(db, value)
            }

            parameterCorrelations.forEach {
                ParameterCorrelations.insert(db, it)
            }

            searchForms.forEach {
                Searchform.insert(db, it)
            }

            transaction.markSuccessful()
        } finally {
            // Running end() in finally closes the transaction on both the success and the failure
            // path.
            transaction.end()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return Either.Error(PropError.DBError(e.localizedMessage))
    }
    return Either.Value(true)
}

/**
 * Referenced tables are created before the tables that point to them. dropTables uses the reverse
 * order.
 */
fun SQLiteDatabase.createTables() {
    val db = this
    Parameters.createTableSQL(db)
    Categories.createTableSQL(db)
    ParameterCorrelations.createTableSQL(db)
    CategoryParameters.createTableSQL(db)
    ParameterValues.createTableSQL(db)
    Searchform.createTableSQL(db)
}

fun SQLiteDatabase.dropTables() {
    val db = this
    Searchform.dropTableSQL(db)
    ParameterValues.dropTableSQL(db)
    CategoryParameters.dropTableSQL(db)
    ParameterCorrelations.dropTableSQL(db)
    Categories.dropTableSQL(db)
    Parameters.dropTableSQL(db)
}

/**
 * IF EXISTS makes dropping a table that does not exist a no-op.
 */
fun dropTable(tableName: String) = "DROP TABLE IF EXISTS $tableName"

/**
 * Booleans are stored as 1 or 0, matching the == 1 check used when rows are read back.
 */
internal fun Boolean.toDB() = if (this) 1 else 0
