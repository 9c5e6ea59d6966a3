/*
 * Gives each contact kind a fixed integer code, with UNKNOWN set to -1.
 */
package model

@Suppress("MagicNumber")
enum class ContactsTypes(val number : Int){
    TELEPHONE(1),
    EMAIL(3),
    WEB(12),
    UNKNOWN(-1)
}
