/*
 * Names the two screens that can open the category picker.
 */
package application.ui.filter

enum class CategoryPickerStarters { filter, discover }
