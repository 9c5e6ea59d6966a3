package dials

/**
 * This is the data class for the DIALS Parameter Value item
 */

data class DialParameterValue(
        val idParam:    Int,
        val idVal:      Int,
        val idParent:   Int,
        val idOrder:    Int,
        val name:       String,
        val newName:    String,
        val level:      Int
)
