package application.util

import api.ApiService

class NehnutelnostiService : ApiService {

    /**
     * Both base URLs carry a version segment and end with a slash.
     */
    override val apiBaseUrl = "https://api.listings.example/v1.3/"

    override val apiLoginServerUrl = "https://api.accounts.example/login/v1.0/"

    override val steathoInterceptor = false

    override val trustAllCertificate = false
}
