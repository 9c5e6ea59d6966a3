/*
 * Mutable holder; replacing apiService changes the URLs built by server and loginServer.
 */
package api

object ServiceConstants {
    var apiService: ApiService = DefaultService()
}
