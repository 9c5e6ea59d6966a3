// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics), an outside service: builds the
// hit parameters the Tracker stand-in logs.
package com.google.android.gms.analytics

class HitBuilders {
    class EventBuilder {
        private val hit = mutableMapOf("&t" to "event")

        fun setCategory(category: String) = apply { hit["&ec"] = category }

        fun setAction(action: String) = apply { hit["&ea"] = action }

        fun setLabel(label: String) = apply { hit["&el"] = label }

        fun build(): Map<String, String> = hit.toMap()
    }

    class ScreenViewBuilder {
        fun build(): Map<String, String> = mapOf("&t" to "screenview")
    }
}
