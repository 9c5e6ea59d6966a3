/*
 * Shows the static_page layout, bound by staticPage, with up navigation and a white color.
 */
package ui.profile

import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class StaticPageActivity : ToolbarActivity(
  { layoutInflater.inflate(R.layout.static_page, null).let { it.staticPage(); setContentView(it) } },
  Navigation.up, R.color.white
)
