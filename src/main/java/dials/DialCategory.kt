package dials

/**
 * This is the data class for the DIALS Category item
 */

data class DialCategory(
        val idCategory: Int,
        val idParent:   Int,
        val idSymlink:  Int,
        val name:       String,
        val idGroup:    Int,
        val idOrder:    Int,
        val homePage:   Boolean
)
