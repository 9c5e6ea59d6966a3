package application

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import api.ApiService
import app.AppEvent
import api.ServiceConstants
import com.squareup.picasso.PicassoProvider
import functional.getValueOrNull
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import login.LoginType
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import rx.Observable
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Test-side helpers: point the app at the stand-in server, run the main looper until a condition holds, read and draw the screen. */
object Robo {

    /**
     * Starts the stand-in server and points the app's own hook (ServiceConstants.apiService) at it; creates Picasso's
     * provider as a device does at the start (Picasso.get() takes its context from it).
     */
    fun startServer(): StandInServer = StandInServer.start().also { server ->
        Robolectric.buildContentProvider(PicassoProvider::class.java).create()
        // Material's one SnackbarManager outlives the test: a snackbar the last test left showing (its timeout went with that
        // test's looper) would hold back this test's first one, which it keeps only weakly, so a new manager is made
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
        ServiceConstants.apiService = object : ApiService {
            override val apiBaseUrl = server.apiBaseUrl
            override val apiLoginServerUrl = server.loginBaseUrl
            override val stethoInterceptor = false
            override val trustAllCertificate = false
        }
    }

    private val built = mutableListOf<ActivityController<*>>()

    /** Builds [type] and keeps its controller, so that [endActivities] ends it when the test ends. */
    fun <T : Activity> build(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).also { built += it }

    /** Builds [type] and takes it through setup(), as a start does. */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = build(type, intent).setup().get()

    /**
     * Ends every activity built since the last call (close() destroys it whatever its state: its window goes, so its
     * views detach and their bindings end), so that no screen of one test keeps feeding the app's shared subjects in the next.
     */
    fun endActivities() = built.asReversed().apply { forEach { it.close() } }.clear()

    /** Logs the stand-in's known user in through [app] and waits for the signed-in session. */
    fun logIn(app: App) {
        app.send(AppEvent.Login("user@example.com", "secret123"))
        waitUntil("the login") { now(app.session)?.getValueOrNull().let { it != null && it !is LoginType.Unauthorized } }
    }

    /** Runs the main looper (and its clock) until [condition] holds; HTTP and SQLite answer on other threads. */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // the main looper's clock keeps about to real time, which the other threads' debounces and the server run in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The value [o] holds now, or null; never blocks the main thread the state is made on. */
    fun <T> now(o: Observable<T>): T? {
        var value: T? = null
        o.take(1).subscribe { value = it }.unsubscribe()
        return value
    }

    /** The shown TextView under [root] whose text is [text]. */
    fun text(root: View, text: String): TextView? = when {
        !root.isShown -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { text(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    fun visibleTexts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (!v.isShown) return out
        if (v is TextView && (v.text.isNotEmpty() || !v.hint.isNullOrEmpty())) {
            val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("?") else "-"
            out += "$id: \"${v.text}\"" + (if (!v.hint.isNullOrEmpty() && v.text.isEmpty()) " (hint \"${v.hint}\")" else "")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) visibleTexts(v.getChildAt(i), out)
        return out
    }

    /** Draws [root] at the display size into a PNG (needs @GraphicsMode(NATIVE)). */
    fun screenshot(root: View, file: File) {
        val dm = root.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, dm.widthPixels, dm.heightPixels)
        val bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
