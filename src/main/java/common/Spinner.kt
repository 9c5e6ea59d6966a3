package common

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

import rx.Observable

/**
 * Emits the item of each selection the spinner reports, including the one it reports after its
 * first layout.
 */
fun <T> Spinner.onItemSelected(): Observable<T> = observableEmitter { emitter ->
	onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
		override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
			@Suppress("UNCHECKED_CAST")
			emitter.onNext(getItemAtPosition(position) as T)
		}

		override fun onNothingSelected(parent: AdapterView<*>?) {}
	}
	emitter.setCancellation { onItemSelectedListener = null }
}
