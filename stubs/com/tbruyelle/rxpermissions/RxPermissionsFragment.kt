// Part of the RxPermissions stand-in (com.tbruyelle.rxpermissions): the headless fragment that asks for
// permissions and receives the user's answer.
package com.tbruyelle.rxpermissions

import android.content.pm.PackageManager
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Not retained across recreation, unlike the library's fragment, so pending answers are then lost.
 */
@Suppress("DEPRECATION")
class RxPermissionsFragment : android.app.Fragment() {
    private val pending = mutableMapOf<Int, PublishSubject<Boolean>>()

    internal fun request(permissions: Array<String>): Observable<Boolean> {
        val answer = PublishSubject.create<Boolean>()
        val requestCode = (pending.keys.maxOrNull() ?: 0) + 1
        pending[requestCode] = answer
        requestPermissions(permissions, requestCode)
        return answer
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        pending.remove(requestCode)?.run {
            onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            onCompleted()
        }
    }
}
