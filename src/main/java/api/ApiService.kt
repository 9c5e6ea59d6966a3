package api

interface ApiService {
    /**
     *  The base API url of the service
     */
    val apiBaseUrl: String
    /**
     * loginServer appends request paths directly to this.
     */
    val apiLoginServerUrl: String
    /**
     *  Lets the service developer decide whether to allow or disable the Stetho interceptor
     */
    val stethoInterceptor: Boolean
    /**
     *  Lets the service developer decide whether to trust all server certificates
     */
    val trustAllCertificate: Boolean
}
