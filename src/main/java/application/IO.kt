/*
 * Keeps the app's shared clients and its small persisted state in one object built from App.
 * Construction sets up analytics, the default and user SharedPreferences, a SQLBrite database and
 * an OkHttp client. That client's interceptor turns certain API error codes into AppEvents sent
 * back through app. The rest are save/load pairs over the default preferences, each under its own
 * key. Most store Gson JSON and map a missing key to null, an empty value or a default, while a
 * few keep plain ints, longs or strings; recent detail ids and recent locations are bounded lists,
 * newest entry rebuilt on each save.
 */
package application

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.provider.Settings
import api.ServiceConstants
import app.AppEvent
import app.FilterItemWrapper
import application.database.DbHelper
import application.ui.discover.DiscoveryType
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.squareup.sqlbrite.BriteDatabase
import com.squareup.sqlbrite.SqlBrite
import common.UserStorage
import common.extensions.PreferencesStorage
import crypto.md5hex
import database.ParameterValues.ModelWithParentName
import gson.gson
import http.copy
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import json.JsonRoot
import json.get
import json.int
import json.nullString
import login.InstanceId
import login.InstanceKey
import login.LoginType
import login.LoginTypeWrapper
import model.FilterItem
import model.FirebaseToken
import model.GPSLocation
import model.ReportersHash
import model.WlkState
import model.WlkStateWrapper
import model.advertisements.AdvertisementId
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import rx.schedulers.Schedulers
import sk.azet.nehnutelnosti.BuildConfig
import sk.azet.nehnutelnosti.R

/**
 * Advanced logic with android.content.SharedPreferences
 */
class IO(val app: App) {

    /**
     * Name of the private preferences file that backs userStorage, kept apart from the default
     * preferences used by every other method here.
     */
    val userPreferences = "sk.azet.nehnutelnosti.user_shared_preferences"

    /**
     * Each private key below names one entry in the default preferences; being private, they are
     * read and written only by the methods of this class.
     */
    private val filterPreferencesTag = "sk.azet.nehnutelnosti.filterTag"
    private val insKeyPreferencesTag = "sk.azet.nehnutelnosti.instance_key"
    private val firebaseTokenPreferencesTag = "sk.azet.nehnutelnosti.firebase_token"
    private val sessionPreferencesTag = "sk.azet.nehnutelnosti.session_data"
    private val deviceIdTag = "sk.azet.nehnutelnosti.device_id"
    private val instanceIdTag = "sk.azet.nehnutelnosti.instance_id"
    private val wlkStatePreferencesTag = "sk.azet.nehnutelnosti.wlkState"
    private val reportersHashTag = "sk.azet.nehnutelnosti.reporters_hash"
    private val reportersBadges = "sk.azet.nehnutelnosti.reporters_badges"
    private val reportersEmail = "sk.azet.nehnutelnosti.email_for_reporters"
    private val feedbackClick = "sk.azet.nehnutelnosti.feedback_click"
    private val feedbackOpenTime = "sk.azet.nehnutelnosti.feedback_open_time"
    private val lastVisitedIds = "sk.azet.nehnutelnosti.last_visited_ids"
    private val lastLocationsTag = "sk.azet.nehnutelnosti.lastLocations"
    private val showTooltip = "sk.azet.nehnutelnosti.showTooltip"
    private val homeTabType = "sk.azet.nehnutelnosti.homeTabType"
    private val cameraMapLocation = "sk.azet.nehnutelnosti.cameraMapLocation"

    //Google Analytics
    val googleAnalytics: GoogleAnalytics = GoogleAnalytics.getInstance(app)
    /**
     * Assigned once in init, after googleAnalytics exists, because the tracker is created from it.
     */
    val gaTracker: Tracker
    val firebaseAnalytics: FirebaseAnalytics
    //Shared preferences
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Wraps the user preferences file in PreferencesStorage and hands it the shared gson instance.
     */
    val userStorage: UserStorage = app.getSharedPreferences(userPreferences, Context.MODE_PRIVATE)
            .let { UserStorage(PreferencesStorage(it), gson) }
    //Sqlite db access
    val db: BriteDatabase = SqlBrite.Builder().build().wrapDatabaseHelper(DbHelper(app), Schedulers.io())
    //Http client
    val httpClient: OkHttpClient

    /**
     * Analytics setup runs before the HTTP client is built; a failure in the TLS branch below
     * rethrows and aborts construction of IO.
     */
    init {
        // In debug builds dry run is on, so Google Analytics processes hits without sending them.
        googleAnalytics.setDryRun(BuildConfig.DEBUG)
        gaTracker = googleAnalytics.newTracker(R.xml.global_tracker)
        gaTracker.enableAdvertisingIdCollection(true)
        firebaseAnalytics = FirebaseAnalytics.getInstance(app).apply {
            // firebaseAnalyticsAllowed is called with debug left at false, so it returns true for
            // every flavor.
            setAnalyticsCollectionEnabled(firebaseAnalyticsAllowed(BuildConfig.FLAVOR))
            setUserProperty("SemanticVersion", BuildConfig.VERSION_NAME)
        }

        // Both timeouts are 20 seconds; the interceptors run in the order they are added, logging
        // first when present.
        httpClient = OkHttpClient.Builder().apply {
            connectTimeout(20, TimeUnit.SECONDS)
            readTimeout(20, TimeUnit.SECONDS)
            // Full request and response bodies are logged for every flavor except production.
            if (!(BuildConfig.FLAVOR == "production")) {
                addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            }
            // Inspects only unsuccessful responses and always returns the response it received, so
            // callers still see the original error.
            addInterceptor { chain ->
                val response = chain.proceed(chain.request())
                if (!response.isSuccessful) {
                    try {
                        // The JSON is parsed from bodyCopy rather than response.body, and the
                        // response returned below is the untouched one.
                        val bodyCopy = response.body?.copy(Long.MAX_VALUE)
                        val errorResponse = JsonRoot(JsonParser().parse(bodyCopy?.charStream()))
                        // Example: a body of {"code":421,"error":{"redirectUrl":...}} sends
                        // RedirectError with that URL, which may be null; 422 sends
                        // CanceledAccountError; any other code sends nothing.
                        when (errorResponse["code"].int) {
                            421 -> {
                                val redirectUrl = errorResponse["error"]["redirectUrl"].nullString
                                app.send(AppEvent.RedirectError(redirectUrl))
                            }
                            422 -> app.send(AppEvent.CanceledAccountError)
                        }
                    } catch (ignore: Exception) {
                    }
                }
                return@addInterceptor response
            }
            if (ServiceConstants.apiService.trustAllCertificate) {
                try {
                    // Builds a TLS context from the platform default X509 trust manager,
                    // initialised with a null KeyStore, and installs it with its socket factory.
                    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    trustManagerFactory.init(null as KeyStore?)
                    val trustManager = trustManagerFactory.trustManagers
                            .filterIsInstance<X509TrustManager>()
                            .first()
                    val sslContext = SSLContext.getInstance("TLS")
                    sslContext.init(null, arrayOf(trustManager), SecureRandom())
                    sslSocketFactory(sslContext.socketFactory, trustManager)
                } catch (e: Exception) {
                    throw RuntimeException(e)
                }
            }
        }.build()
    }

    /**
     * The first call stores the MD5 hex of ANDROID_ID, or of an empty string when that is null,
     * using commit, so the write is synchronous; later calls return the stored value.
     */
    fun deviceId(): String =
            preferences.getString(deviceIdTag, null) ?:
                    Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
                            .md5hex()
                            .also { preferences.edit().putString(deviceIdTag, it).commit() }

    /**
     * When nothing is stored, a random UUID string is hashed to MD5 hex, wrapped and saved, so
     * every later call returns the same id.
     */
    fun instanceId(): InstanceId =
            loadInstanceId() ?:
                    UUID.randomUUID()
                            .toString()
                            .md5hex()
                            .let(::InstanceId)
                            .also(::saveInstanceId)

    /**
     * A missing key gives a null string, which Gson turns into a null InstanceId.
     */
    private fun loadInstanceId(): InstanceId? =
            preferences.getString(instanceIdTag, null).let { gson.fromJson(it, InstanceId::class.java) }

    fun saveInstanceId(insId: InstanceId) {
        preferences.edit()
                .putString(instanceIdTag, gson.toJson(insId))
                .apply()
    }

    /**
     * Values are wrapped in FilterItemWrapper before serialising; loadFilter unwraps them with the
     * same key set.
     */
    fun saveFilter(filter: Map<String, FilterItem>) {
        preferences.edit()
                .putString(filterPreferencesTag, filter
                        .let { it.map { it.key to FilterItemWrapper(it.value) }.toMap() }
                        .let { gson.toJson(it) }
                )
                .apply()
    }

    fun saveWalkthrough(wlkState: WlkState) {
        preferences.edit()
                .putString(wlkStatePreferencesTag, WlkStateWrapper(wlkState).let { gson.toJson(it) })
                .apply()
    }

    /**
     * The "{}" default parses into a wrapper with no state, so a fresh install starts at
     * WlkState.Welcome.
     */
    fun loadWalkthrough(): WlkState =
            preferences.getString(wlkStatePreferencesTag, "{}")
                    .let { gson.fromJson(it, WlkStateWrapper::class.java) }
                    ?.state ?: WlkState.Welcome

    /**
     * With nothing saved the "{}" default yields an empty map.
     */
    fun loadFilter(): Map<String, FilterItem> {
        return preferences.getString(filterPreferencesTag, "{}")
                .let {
                    gson.fromJson<Map<String, FilterItemWrapper>>(it,
                            object : TypeToken<Map<String, FilterItemWrapper>>() {}.type)
                }
                .let { it.map { it.key to it.value.filterItem }.toMap() }
    }

    /**
     * Passing null writes a null string, which afterwards reads back as a null key.
     */
    fun saveInstanceKey(insKey: InstanceKey?) {
        preferences.edit()
                .putString(insKeyPreferencesTag, insKey?.let { gson.toJson(it) })
                .apply()
    }

    fun loadInstanceKey(): InstanceKey? =
            preferences.getString(insKeyPreferencesTag, null)
                    .let { gson.fromJson(it, InstanceKey::class.java) }


    fun saveCameraMapLocation(gpsLocation: GPSLocation) {
        preferences.edit()
                .putString(cameraMapLocation, gson.toJson(gpsLocation))
                .apply()
    }

    fun loadCameraMapLocation(): GPSLocation? =
            preferences.getString(cameraMapLocation, null)
                    .let { gson.fromJson(it, GPSLocation::class.java) }


    fun saveFirebaseToken(token: FirebaseToken?) {
        preferences.edit()
                .putString(firebaseTokenPreferencesTag, token?.let { gson.toJson(it) })
                .apply()
    }

    fun loadFirebaseToken(): FirebaseToken? =
            preferences.getString(firebaseTokenPreferencesTag, null)
                    .let { gson.fromJson(it, FirebaseToken::class.java) }

    /**
     * A null session is serialised by Gson as the text null, which loadSessionData reads back as
     * null.
     */
    fun saveSessionData(session: LoginType?) {
        preferences.edit()
                .putString(sessionPreferencesTag, session?.let { LoginTypeWrapper(it) }.let { gson.toJson(it) })
                .apply()
    }

    fun loadSessionData(): LoginTypeWrapper? =
            preferences.getString(sessionPreferencesTag, null).let { gson.fromJson(it, LoginTypeWrapper::class.java) }

    /**
     * Unlike saveInstanceKey, a null hash is serialised as the text null, which loads back as
     * null.
     */
    fun saveReportersHash(hash: ReportersHash?) {
        preferences.edit()
                .putString(reportersHashTag, gson.toJson(hash))
                .apply()
    }

    fun loadReportersHash(): ReportersHash? =
            preferences.getString(reportersHashTag, null)
                    .let { gson.fromJson(it, ReportersHash::class.java) }

    /**
     * The count is stored as a JSON string, such as "3", not as a preference int.
     */
    fun saveReportersBadges(count: Int) {
        preferences.edit()
                .putString(reportersBadges, count.let { gson.toJson(it) })
                .apply()
    }

    /**
     * Returns 0 when nothing has been saved.
     */
    fun loadReportersBadges(): Int =
            preferences.getString(reportersBadges, null)
                    .let { gson.fromJson(it, Int::class.java) } ?: 0

    fun saveReportersEmail(email: String) = preferences.edit()
            .putString(reportersEmail, email)
            .apply()

    /**
     * A blank stored email is reported as null.
     */
    fun loadReportersEmail(): String? =
            preferences.getString(reportersEmail, null)?.takeIf(String::isNotBlank)

    fun setUserRegisteredProperty(session: LoginType?) {
        firebaseAnalytics.setUserProperty("LoginType", when (session) {
            is LoginType.Azet -> "Azet"
            is LoginType.Facebook -> "Facebook"
            else -> "Unregistered"
        })
    }

    /**
     * Persists the session first, then updates the LoginType user property to match it.
     */
    fun handleSessionData(session: LoginType?) {
        saveSessionData(session)
        setUserRegisteredProperty(session)
    }

    fun loadNumberOfMapClicks(): Int {
        return preferences.getInt(feedbackClick, 0)
    }

    fun saveNumberOfMapClicks(count: Int) {
        preferences.edit().putInt(feedbackClick, count).apply()
    }

    /**
     * With nothing saved, the default is three days after the moment of this call, recomputed on
     * each call until saveTimeOfOpenFeedback runs.
     */
    fun loadTimeOfOpenFeedback(): Long {
        return preferences.getLong(feedbackOpenTime, System.currentTimeMillis() +
                TimeUnit.DAYS.toMillis(FEEDBACK_REMINDER_AFTER_FIRST_INSTALL_IN_DAYS))
    }

    fun saveTimeOfOpenFeedback(time: Long) {
        preferences.edit().putLong(feedbackOpenTime, time).apply()
    }

    /**
     * Ids that are not numeric are ignored. A repeated id is removed and re-added, so the most
     * recent visit is always last; the oldest ids are dropped so that at most 10 are kept.
     */
    fun saveOpenedDetailId(id: AdvertisementId) {
        // Example: stored "1,…,10" and new id 11 drops 1 and gives "2,…,11"; new id 5 instead is
        // removed and appended, so the size stays 10.
        id.value.toLongOrNull()?.let { newId ->
            val ids = parseIds(loadLastVisitedIds())
            if (ids.contains(newId)) {
                ids.remove(newId)
            }
            // Removing from index 0 drops the oldest ids, since new ids are always appended at the
            // end.
            while (ids.size >= 10) {
                ids.removeAt(0)
            }
            ids.add(newId)
            preferences.edit().putString(lastVisitedIds, createIdsStrings(ids)).apply()
        }
    }

    /**
     * Expects a comma-separated list of longs as written by createIdsStrings; a blank string gives
     * an empty list.
     */
    fun parseIds(idsString: String): ArrayList<Long> {
        return when (idsString.isBlank()) {
            true -> ArrayList()
            false -> ArrayList(idsString.split(",").map(String::toLong))
        }
    }

    /**
     * An empty list is stored as "", which parseIds reads back as empty.
     */
    fun createIdsStrings(ids: ArrayList<Long>): String =
            if (ids.isNotEmpty()) ids.joinToString(",") else ""

    fun loadLastVisitedIds(): String {
        return preferences.getString(lastVisitedIds, "") ?: ""
    }

    /**
     * Returns null instead of an empty array when no ids are stored.
     */
    fun loadLastVisitedIdsCall(): Array<Long>? =
            parseIds(loadLastVisitedIds())
                    .takeIf(MutableCollection<Long>::isNotEmpty)?.toTypedArray()

    fun saveSelectedTab(type: DiscoveryType) {
        preferences.edit().putString(homeTabType, type.name).apply()
    }

    /**
     * Defaults to List when nothing is saved; valueOf relies on the name having been written by
     * saveSelectedTab.
     */
    fun loadSelectedTab(): DiscoveryType {
        return preferences.getString(homeTabType, DiscoveryType.List.name)
                .let { DiscoveryType.valueOf(it ?: DiscoveryType.List.name) }
    }

    /**
     * Gives the location list a JSON object to sit in under lastLocationsTag.
     */
    private data class LocationWrapper(val locations: List<ModelWithParentName>)

    fun saveLastLocation(location: ModelWithParentName) {
        /**
         * Drops any equal copy of the new location and keeps at most four others, so the new one
         * goes first and the list holds at most five.
         */
        val lastLocations = try {
            gson.fromJson(preferences.getString(lastLocationsTag, null), LocationWrapper::class.java)
                    .locations
                    .filter { it != location }
                    .take(4)
        } catch (ignored: Throwable) {
            // A missing key makes fromJson return null and .locations throw; that, like a corrupt
            // value, restarts the list as empty.
            emptyList()
        }
        preferences.edit()
                .putString(lastLocationsTag, gson.toJson(LocationWrapper(listOf(location) + lastLocations)))
                .apply()
    }

    /**
     * Newest first, at most five entries; any read or parse failure gives an empty list.
     */
    fun loadLastLocations(): List<ModelWithParentName> {
        return try {
            gson.fromJson(preferences.getString(lastLocationsTag, null), LocationWrapper::class.java)
                    .locations.take(5)
        } catch (ignored: Throwable) {
            emptyList()
        }
    }

    fun removeFromLastLocations(location: ModelWithParentName) {
        val lastLocations = try {
            gson.fromJson(preferences.getString(lastLocationsTag, null), LocationWrapper::class.java)
                    .locations
                    .filter { it != location }
                    .take(5)
        } catch (ignored: Throwable) {
            emptyList()
        }

        // A second pass also drops entries whose valID matches, even when they are not equal as a
        // whole.
        val finalLocations = lastLocations.filter { it.valID != location.valID }
        preferences.edit()
                .putString(lastLocationsTag, gson.toJson(LocationWrapper(finalLocations)))
                .apply()
    }

    companion object {
        const val FEEDBACK_REMINDER_LAUNCH_THRESHOLD = 5
        const val FEEDBACK_REMINDER_AFTER_FIRST_INSTALL_IN_DAYS = 3L

        /**
         * Returns false only for the production flavor with debug true.
         */
        fun firebaseAnalyticsAllowed(flavor: String, debug: Boolean = false): Boolean =
                flavor != "production" || !debug
    }
}
