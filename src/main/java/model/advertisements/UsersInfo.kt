/*
 * Response wrapper holding an integer code, status text and UserInfo.
 */
package model.advertisements

data class UsersInfo (
        val code: Int,
        val status: String,
        val data: UserInfo,
        )
