/*
 * Holds a list of maps from string keys to FilterItemWrapper values.
 */
package model

import app.FilterItemWrapper

data class FilterMap( val list: List<Map<String,FilterItemWrapper> > )
