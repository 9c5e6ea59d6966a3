/*
 * Wraps ReportersAdverts data with a status code plus load-more and refresh state.
 */
package model.advertisements

import api.PropError

import functional.Update

/**
 * Both updates start as NotRunning, and canLoadMore starts as true.
 */
data class ReporterDetail(val code: Int, val status: String, val loadingMore: Update<PropError> = Update.NotRunning,
                          val refresh: Update<PropError> = Update.NotRunning, val canLoadMore: Boolean = true,
                          val data: ReportersAdverts)
