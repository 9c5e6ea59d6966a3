// Stand-in for the Facebook login SDK's GraphResponse (com.facebook), a sign-in service.
package com.facebook

import org.json.JSONObject

/** jsonObject is null when the request failed; error then says why. */
class GraphResponse internal constructor(val jsonObject: JSONObject?, val error: String?)
