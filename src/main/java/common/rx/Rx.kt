package common.rx

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView

import common.observableEmitter

import rx.Observable
import rx.subscriptions.CompositeSubscription

/**
 * Subscribes f to o for as long as the binding lives; f runs on the main thread.
 */
interface BindFunction {
	operator fun <A> invoke(o: Observable<A>, f: (A) -> Unit)
}

/**
 * Every subscription made through the returned function ends at the view's next detach; one made
 * after that detach ends at once.
 */
fun bindUntilDetached(view: View): BindFunction {
	val subscriptions = CompositeSubscription()
	view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
		override fun onViewAttachedToWindow(v: View) {}

		override fun onViewDetachedFromWindow(v: View) {
			subscriptions.unsubscribe()
			v.removeOnAttachStateChangeListener(this)
		}
	})
	val main = Handler(Looper.getMainLooper())
	return object : BindFunction {
		override fun <A> invoke(o: Observable<A>, f: (A) -> Unit) {
			// the binds touch views: values from other threads (debounce, interval, I/O) are handed to the main thread
			subscriptions.add(o.subscribe { a ->
				if (Looper.myLooper() == Looper.getMainLooper()) f(a)
				else main.post { if (!subscriptions.isUnsubscribed) f(a) }
			})
		}
	}
}

/**
 * Runs f on every attach of the view (at once if it is attached already), with a BindFunction
 * whose subscriptions end at the following detach.
 */
fun View.whenAttached(f: View.(BindFunction) -> Unit) {
	if (isAttachedToWindow) f(bindUntilDetached(this))
	addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
		override fun onViewAttachedToWindow(v: View) {
			v.f(bindUntilDetached(v))
		}

		override fun onViewDetachedFromWindow(v: View) {}
	})
}

/**
 * Emits the whole text after each change; the text present on subscribe is not emitted.
 */
fun TextView.textChangedEvent(): Observable<String> = observableEmitter { emitter ->
	val watcher = object : TextWatcher {
		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

		override fun afterTextChanged(s: Editable?) {
			emitter.onNext(s?.toString() ?: "")
		}
	}
	addTextChangedListener(watcher)
	emitter.setCancellation { removeTextChangedListener(watcher) }
}

/**
 * Emits on each change of the checked state, not the state present on subscribe.
 */
fun CompoundButton.checkedEvent(): Observable<Boolean> = observableEmitter { emitter ->
	setOnCheckedChangeListener { _, isChecked -> emitter.onNext(isChecked) }
	emitter.setCancellation { setOnCheckedChangeListener(null) }
}

/**
 * Emits (progress, fromUser) on each progress change.
 */
fun SeekBar.changedEvent(): Observable<Pair<Int, Boolean>> = observableEmitter { emitter ->
	setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
		override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
			emitter.onNext(progress to fromUser)
		}

		override fun onStartTrackingTouch(seekBar: SeekBar?) {}

		override fun onStopTrackingTouch(seekBar: SeekBar?) {}
	})
	emitter.setCancellation { setOnSeekBarChangeListener(null) }
}
