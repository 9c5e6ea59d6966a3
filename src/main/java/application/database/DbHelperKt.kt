package application.database

val dbName = "property.db"

/**
 * Changing this triggers onUpgrade, which wipes all tables.
 */
val version = 8
