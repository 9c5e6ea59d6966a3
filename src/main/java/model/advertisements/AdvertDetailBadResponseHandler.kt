package model.advertisements

import api.PropError
import com.google.gson.JsonParser
import functional.Either
import functional.error
import http.HttpError
import json.JsonRoot
import json.get
import json.nullInt

// Falls back to parsing the advert detail from the error body when the server answers with code 610.
internal class AdvertDetailBadResponseHandler(private val err: PropError): (HttpError.BadResponse) -> Either<PropError, Advertisement> {

    override fun invoke(it: HttpError.BadResponse): Either<PropError, Advertisement> {
        // A body that is not JSON, or has no numeric code, falls back to err as well.
        val json = it.body
                ?.let { try { JsonParser().parse(it) } catch (e: Exception) { null } }
                ?.let(::JsonRoot)
                ?.takeIf { it.get("code").nullInt == 610 }

        // A missing body, a code other than 610, or a null detail parse all return err.
        return json?.let(::parseAdvertDetail) ?: error(err)
    }
}
