/*
 * Status code and text with a Reporter list and refresh state, which defaults to NotRunning.
 */
package model.advertisements

import api.PropError

import functional.Update

data class Reporters(val code: Int, val status: String, val data: List<Reporter>,
                     val refresh: Update<PropError> = Update.NotRunning)
