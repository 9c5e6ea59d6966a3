/*
 * Supplies the API client with base and login server URLs from build config, with Stetho
 * interception and trust-all certificates both switched off.
 */
package application.util

import api.ApiService
import sk.azet.nehnutelnosti.BuildConfig

class NehnutelnostiService : ApiService {

    override val apiBaseUrl = BuildConfig.API_BASE_URL

    override val apiLoginServerUrl = BuildConfig.API_LOGIN_SERVER_URL

    override val stethoInterceptor = false

    override val trustAllCertificate = false
}
