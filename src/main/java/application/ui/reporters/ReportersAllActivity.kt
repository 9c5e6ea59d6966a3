package application.ui.reporters

import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class ReportersAllActivity : ToolbarActivity(
    {
        // Inflate the layout, bind it, then show it
        val view = layoutInflater.inflate(R.layout.reporters_all, null)
        view.reportersAll()
        setContentView(view)
    },
    Navigation.up,
    R.color.white
)
