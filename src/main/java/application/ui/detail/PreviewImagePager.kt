/*
 * Activity that shows the preview_image_pager layout after running previewImagePager on it.
 */
package application.ui.detail

import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class PreviewImagePager : ToolbarActivity({
    setContentView(layoutInflater.inflate(R.layout.preview_image_pager, null).apply { previewImagePager() })
}, Navigation.up, R.color.white)
