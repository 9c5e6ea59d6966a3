/*
 * Holds an instant in epoch milliseconds, printed in both raw and date form.
 */
package units

import java.util.Date

data class Timestamp(val ms: Long) {
    override fun toString() = "$ms - ${Date(ms)}"
}
