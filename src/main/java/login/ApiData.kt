/*
 * Holds a device id with an app id and API key, both defaulted.
 */
package login

data class ApiData(
    val deviceId: String,
    val appId: String = "YOUR_APP_ID",
    val apiKey: String = "YOUR_API_KEY"
)
