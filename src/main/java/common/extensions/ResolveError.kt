package common.extensions

import android.content.Context

import api.PropError

/**
 * Call form of Context.handleAndResolveError that takes the context first.
 */
fun handleAndResolveError(context: Context, error: PropError): String = context.handleAndResolveError(error)
