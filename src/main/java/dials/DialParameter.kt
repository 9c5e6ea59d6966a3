package dials

/**
 * This is the data class for the DIALS Parameter item
 */

data class DialParameter(
        val idParam:    Int,
        val name:       String,
        val unitLabel:  String,
        val type:       Int,
        val isGlobal:   Boolean
)
