/*
 * Activity that shows the detail_map layout after running detailMap on it.
 */
package application.ui.detail

import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class DetailMap : ToolbarActivity({
    setContentView(layoutInflater.inflate(R.layout.detail_map, null).apply { detailMap() })
}, Navigation.up, R.color.white)
