/*
 * Maps a parameter value to its newName, used as the transform when joining location names.
 */
package application.ui.reporters

import database.ParameterValues

val ReportersAllValueName : (ParameterValues.Model) -> CharSequence = { it.newName }
