package dials

/**
 * This is the data class for the DIALS CategoryParameter item
 */

data class DialCategoryParameter(
        val idCategory: Int,
        val idParameter:Int,
        val param:      Int,
        val mandatory:  Boolean,
        val inOrder:    Int,
        val inOrderAdd: Int?,
        val displayAdd: Int?
)
