/*
 * Maps numeric type codes and the Sort and Frequency enums to localized strings from the given
 * Context, and maps Sort values to list positions. Each function is a plain lookup; the first
 * three fall back to a default for values they do not list.
 */
package common.extensions

import android.content.Context
import model.Frequency
import model.Sort
import sk.azet.nehnutelnosti.R

/**
 * Codes 1 to 5 and 24 resolve to string resources; any other code returns the caller's name
 * unchanged, so 7 with name "X" yields "X".
 */
fun Int.getProperTypeName(context: Context, name: String): String {
    return when (this) {
        1 -> context.string(R.string.wlk_sale)
        2 -> context.string(R.string.wlk_sublease)
        3 -> context.string(R.string.wlk_rent)
        4 -> context.string(R.string.wlk_exchange)
        5 -> context.string(R.string.wlk_auction)
        24 -> context.string(R.string.wlk_buy)
        else -> name
    }
}

fun Sort.getName(context: Context): String = when (this) {
    Sort.newestByActualization -> context.string(R.string.advert_newestByActualization)
    Sort.oldestByActualization -> context.string(R.string.advert_oldestByActualization)
    Sort.newest -> context.string(R.string.advert_newest)
    Sort.oldest -> context.string(R.string.advert_oldest)
    Sort.cheapest -> context.string(R.string.advert_cheapest)
    Sort.mostExpensive -> context.string(R.string.advert_mostExpensive)
    else -> context.string(R.string.advert_newestByActualization)
}

/**
 * The positions do not follow the branch order: cheapest is 5 and mostExpensive is 4. Any unlisted
 * value gives 0, the same position as newestByActualization.
 */
fun Sort.getPosition(): Int = when (this) {
    Sort.newestByActualization -> 0
    Sort.oldestByActualization -> 1
    Sort.newest -> 2
    Sort.oldest -> 3
    Sort.cheapest -> 5
    Sort.mostExpensive -> 4
    else -> 0
}

/**
 * There is no else branch, so this expression must cover every Frequency value or it will not
 * compile.
 */
fun Frequency.getName(context: Context): String = when (this) {
    Frequency.ONCE_A_DAY -> context.getString(R.string.reporters_frequency_once_a_day)
    Frequency.ASAP -> context.getString(R.string.reporters_frequency_asap)
    Frequency.ONCE_A_WEEK -> context.getString(R.string.reporters_frequency_once_a_week)
}
