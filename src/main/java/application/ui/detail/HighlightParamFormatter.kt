/*
 * Formats a highlight parameter as "name: value", running toHtml on each part before joining them.
 */
package application.ui.detail

import common.extensions.toHtml
import model.advertisements.HighlightParams

object HighlightParamFormatter : (HighlightParams) -> CharSequence {
    override fun invoke(param: HighlightParams) = "${param.name.toHtml()}: ${param.value.toHtml()}"
}
