/*
 * Wraps one WlkState, so generated equality and copy act on that state.
 */
package model

data class WlkStateWrapper(val state: WlkState)
