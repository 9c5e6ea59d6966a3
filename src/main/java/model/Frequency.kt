package model

enum class Frequency(val key:Int) {
        ONCE_A_DAY(0),
        ASAP(1),
        ONCE_A_WEEK(3) ;

        companion object {
                /**
                 * Any unknown key, such as 2, falls back to ONCE_A_DAY rather than throwing.
                 */
                fun fromValue(key: Int): Frequency = when(key) {
                        0 -> ONCE_A_DAY
                        1 -> ASAP
                        3 -> ONCE_A_WEEK
                        else -> ONCE_A_DAY
                }
        }
}
