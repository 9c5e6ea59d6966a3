/*
 * Default ApiService that reads both URLs from build config, with Stetho and trust-all
 * certificates turned off.
 */
package api

import sk.azet.nehnutelnosti.BuildConfig

class DefaultService : ApiService {
    override val stethoInterceptor: Boolean = false
    override val apiBaseUrl: String = BuildConfig.API_BASE_URL
    override val apiLoginServerUrl: String = BuildConfig.API_LOGIN_SERVER_URL
    override val trustAllCertificate: Boolean = false
}
