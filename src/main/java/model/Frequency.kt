/*
 * Maps three frequency options to integer keys and back.
 */
package model

enum class Frequency(val key:Int) {
        ONCE_A_DAY(0),
        ASAP(1),
        ONCE_A_WEEK(3) ;

        companion object {
                /**
                 * Keys 0, 1 and 3 match; any other key, such as 2, falls back to ONCE_A_DAY.
                 */
                fun fromValue(key: Int): Frequency = when(key) {
                        ONCE_A_DAY.key -> ONCE_A_DAY
                        ASAP.key -> ASAP
                        ONCE_A_WEEK.key -> ONCE_A_WEEK
                        else -> ONCE_A_DAY
                }
        }
}
