// Stand-in for RxPermissions (com.tbruyelle.rxpermissions, the RxJava 1 flavour), which no registry here serves.
// A request emits true at once when every permission is granted; otherwise it asks the user through a headless
// fragment and emits whether all were granted.
package com.tbruyelle.rxpermissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import rx.Observable

class RxPermissions(private val activity: Activity) {

    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            Observable.just(true)
        } else {
            fragment().request(arrayOf(*permissions))
        }
    }

    @Suppress("DEPRECATION")
    private fun fragment(): RxPermissionsFragment {
        val manager = activity.fragmentManager
        return manager.findFragmentByTag(TAG) as RxPermissionsFragment?
            ?: RxPermissionsFragment().also {
                manager.beginTransaction().add(it, TAG).commitAllowingStateLoss()
                manager.executePendingTransactions()
            }
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}
