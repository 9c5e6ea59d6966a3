package api

/**
 * Both URLs end in a slash, so paths should be relative.
 */
class DefaultService : ApiService {
    override val steathoInterceptor: Boolean = false
    override val apiBaseUrl: String = "https://api.listings.example/v1.3/"
    override val apiLoginServerUrl: String = "https://api.portal.example/login/v1.0/"
    override val trustAllCertificate: Boolean = false
}
