/*
 * Stores lookup tables parsed from JSON through insertIntoDB into a SqlBrite-wrapped DbHelper
 * database, then reads them back with the Categories, ParameterValues and Searchform queries.
 * Three fixtures are parsed when the class is built, by table, which wraps their rows in a
 * response envelope. Before each test the IO and main-thread schedulers are replaced with the
 * immediate scheduler. Queries then run and emit on the calling thread, and toBlocking().first()
 * returns at once. Afterwards the hooks are reset so other tests see the defaults.
 */
package database

import api.PropError
import application.database.DbHelper
import com.google.gson.JsonParser
import com.squareup.sqlbrite.SqlBrite
import dials.parseDialCategories
import dials.parseDialParameterValue
import dials.parseDialSearchForms
import functional.Either
import json.JsonRoot
import model.FilterItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rx.android.plugins.RxAndroidPlugins
import rx.android.plugins.RxAndroidSchedulersHook
import rx.android.schedulers.AndroidSchedulers
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers

@RunWith(RobolectricTestRunner::class)
class LookupTablesTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Schedulers.immediate() makes SqlBrite deliver query results on the subscribing thread.
     */
    private val db = SqlBrite.Builder().build().wrapDatabaseHelper(DbHelper(context), Schedulers.immediate())

    /**
     * parse gets the whole envelope, not just its data. The cast to Either.Value throws if a
     * fixture fails to parse, which fails every test of the class.
     */
    private fun <V> table(parse: (json.Json) -> Either<PropError, V>, rows: String) =
        (parse(JsonRoot(JsonParser.parseString("""{"code":200,"status":"OK","data":{"version":"5","lookuptables":[$rows]}}"""))) as Either.Value).value

    /**
     * Categories 1 and 3 have parent 0 and form the top level; category 2 sits under 1.
     */
    private val categories = table(::parseDialCategories, """
        {"idCategory":1,"idParent":0,"idOrder":1,"idSymlink":0,"homePage":true,"name":"Flats"},
        {"idCategory":2,"idParent":1,"idOrder":2,"idSymlink":0,"homePage":false,"name":"2-room flats"},
        {"idCategory":3,"idParent":0,"idOrder":3,"idSymlink":0,"homePage":false,"name":"Houses"}""").lookUpTables
    /**
     * Value 11 of parameter 102 is a level-2 child of value 10. Parameter 7000 has a single value.
     */
    private val values = table(::parseDialParameterValue, """
        {"idParam":102,"idVal":10,"idParent":0,"idOrder":1,"name":"Bratislava region","level":1},
        {"idParam":102,"idVal":11,"idParent":10,"idOrder":2,"name":"Bratislava I","level":2},
        {"idParam":7000,"idVal":1,"idParent":0,"idOrder":1,"name":"Sale","level":1}""").lookUpTables
    /**
     * The first form has bounds and an idParam and the second has neither. The parser accepts both
     * shapes, or construction would fail.
     */
    private val forms = table(::parseDialSearchForms, """
        {"idCategory":1,"display":1,"type":2,"label":"Price","idParam":1,"input":"param1","order":1,"bounds":{"min":0,"max":10,"step":1}},
        {"idCategory":3,"display":1,"type":4,"label":"Garden","input":"param9","order":2}""").lookUpTables

    @Before
    fun immediateSchedulers() {
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        // The plugins are reset before registering because RxAndroidPlugins accepts a schedulers
        // hook only once, and an earlier test may have set one.
        RxAndroidPlugins.getInstance().reset()
        RxAndroidPlugins.getInstance().registerSchedulersHook(object : RxAndroidSchedulersHook() {
            override fun getMainThreadScheduler() = Schedulers.immediate()
        })
        // AndroidSchedulers caches its main-thread scheduler, so it is reset to pick up the new
        // hook.
        AndroidSchedulers.reset()
    }

    @After
    fun resetSchedulers() {
        RxJavaHooks.reset()
        RxAndroidPlugins.getInstance().reset()
        AndroidSchedulers.reset()
    }

    /**
     * Only categories, parameter values and search forms are stored; the other four tables get
     * empty lists.
     */
    private fun insert() = insertIntoDB(db, context, emptyList(), categories, emptyList(), values, emptyList(), forms)

    @Test
    fun storedTablesAnswerTheCategoryLocationAndFormQueries() {
        assertEquals(Either.Value(true), insert())
        // A second insert of the same tables also succeeds. The category query below still returns
        // each name once, so the stored rows are replaced, not doubled.
        assertEquals(Either.Value(true), insert())

        assertEquals(listOf("Flats", "Houses"), Categories.getCategoryWithParent(db, 0).toBlocking().first().map { it.name })
        // Value 11 comes back joined with its parent 10. name carries a " district" suffix,
        // newName is the plain name, and parentName is the parent's name.
        val district = ParameterValues.selectLocationNamesFromValId(db, listOf(11)).toBlocking().first().single()
        assertEquals("Bratislava I district", district.name)
        assertEquals("Bratislava I", district.newName)
        assertEquals("Bratislava region", district.parentName)
        assertEquals(listOf("Sale"), ParameterValues.selectWithParameterID(db, 7000).toBlocking().first().map { it.name })

        // category 2's parent is 1, so its search form comes with the form of category 1
        val form = Searchform.selectCategory(db, listOf(2)).toBlocking().first().single()
        // Type 2 with input param1 reads as a from-to range with neither end chosen. The bounds
        // come back as the raw JSON text.
        assertEquals(FilterItem.RangeFromTo("param1", null, null), form.type)
        assertEquals("""{"min":0,"max":10,"step":1}""", form.bounds)
    }

    @Test
    fun aFailedInsertKeepsTheStoredTables() {
        insert()
        // Appending the first category again repeats its id, so the insert fails with DBError.
        val result = insertIntoDB(db, context, emptyList(), categories + categories.first(), emptyList(), emptyList(), emptyList(), emptyList())
        assertTrue((result as Either.Error).value is PropError.DBError)
        // The three categories remain, and so do the values from the first insert, even though
        // this call passed an empty list for them. A failed insert leaves every table as it was:
        // ids 1, 10 and 11 all still resolve.
        assertEquals(3, Categories.getAll(db).toBlocking().first().size)
        assertEquals(3, ParameterValues.selectValueWithID(db, listOf(1, 10, 11)).toBlocking().first().size)
    }
}
