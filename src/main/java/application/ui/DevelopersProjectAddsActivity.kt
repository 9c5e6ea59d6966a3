/*
 * Activity that inflates developers_project_adds, binds it through developersProjectAdds and shows
 * it with up navigation.
 */
package application.ui

import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class DevelopersProjectAddsActivity : ToolbarActivity({
    val v = layoutInflater.inflate(R.layout.developers_project_adds, null)
    v.developersProjectAdds()
    setContentView(v)
}, Navigation.up, R.color.white)
