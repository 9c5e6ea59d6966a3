/*
 * Lists sort orders, each tied to a fixed integer key.
 */
package model

enum class Sort(val key: Int) {
    newestByActualization(15),
    oldestByActualization(16),
    newest(1),
    oldest(2),
    mostExpensive(11),
    cheapest(12)

}
