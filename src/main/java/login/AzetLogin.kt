/*
 * Runs the signed request chain for logging in to the login server: an instance key first, then a
 * nonce, then an access token fetched with credentials or anonymously, or a Facebook-based login,
 * plus token refresh and logout. Each request builder puts the app, device and instance ids in a
 * JSON body with an HMAC "hash" over a canonical string from the hash helpers at the end. Nonce
 * and token requests are signed with the API key joined to the instance key, so loadInstanceKey
 * must succeed first. The public loaders wrap runHttp plus a parser in an IO that yields an
 * AppEvent. The refresh functions mark the state Update.Running so that overlapping refreshes are
 * rejected.
 */
package login

import api.PropError
import api.loginServer
import api.server
import app.AppEvent
import common.extensions.log
import crypto.aes
import crypto.hmac
import functional.Either
import functional.IO
import functional.State
import functional.Update
import functional.error
import functional.io
import functional.noIo
import functional.rem
import functional.value
import http.Http
import http.HttpError
import http.jsonBody
import http.urlEncode
import json.ElementNotParsed
import json.Json
import json.JsonBuilder
import json.JsonNotParsed
import json.get
import json.string
import model.FacebookToken
import model.FbUser
import okhttp3.Response
import org.apache.commons.codec.binary.Base64
import unnamed.load
import unnamed.runHttp

/**
 * Shared by the credential, anonymous and refresh token requests and by their canonical strings,
 * so the URL that is signed always matches the URL that is posted.
 */
private val tokenPath = "access-token.json"

/**
 * Signed with the API key alone because no instance key exists yet; the !! means a null from hmac
 * throws while the request is being built, before anything is sent.
 */
private fun instanceKey(apiData: ApiData, insId: InstanceId): Http.Post =
    Http.Post(
        url = loginServer("instance-key.json"),
        body = jsonBody {
            "app_id" .. apiData.appId
            "dev_id" .. apiData.deviceId
            "ins_id" .. insId.value
            "hash" .. hmac(apiData.apiKey, instanceKeyHash(apiData, insId))!!
        }
    )

/**
 * A fresh nonce is requested before every token request in login, refreshToken, unauthorizedLogin
 * and refreshUnloggedToken, and its value is then both sent and signed in that request.
 */
private fun nonce(apiData: ApiData, key: InstanceKey, insId: InstanceId): Http.Post =
    Http.Post(
        url = loginServer("nonce.json"),
        body = jsonBody {
            "app_id" .. apiData.appId
            "dev_id" .. apiData.deviceId
            "ins_id" .. insId.value
            "hash" .. hmac(apiData.apiKey + key.value, nonceHash(apiData, insId))!!
        }
    )

/**
 * login and password arrive already transformed by the caller (Base64 email, AES-encrypted
 * password), and the same strings go into both the body and loginHash, so the signature covers
 * exactly the bytes that are sent.
 */
private fun accessToken(apiData: ApiData,
                        key: InstanceKey,
                        nonce: Nonce,
                        login: String,
                        password: String,
                        insId: InstanceId): Http.Post =
    Http.Post(
        url = loginServer(tokenPath),
        body = jsonBody {
            "app_id" .. apiData.appId
            "dev_id" .. apiData.deviceId
            "ins_id" .. insId.value
            "nonce" .. nonce.value
            "login" .. login
            "pswd" .. password
            "hash" .. hmac(apiData.apiKey + key.value, loginHash(apiData, insId, nonce, login, password))!!
        }
    )

/**
 * Posts to the same endpoint as accessToken but leaves out login and pswd, and its hash string
 * leaves them out too.
 */
private fun unloggedAccessToken(apiData: ApiData,
                                key: InstanceKey,
                                nonce: Nonce,
                                insId: InstanceId): Http.Post =
    Http.Post(
        url = loginServer(tokenPath),
        body = jsonBody {
            "app_id" .. apiData.appId
            "dev_id" .. apiData.deviceId
            "ins_id" .. insId.value
            "nonce" .. nonce.value
            "hash" .. hmac(apiData.apiKey + key.value, loginHashUnauthorized(apiData, insId, nonce))!!
        }
    )

/**
 * Sends the pswd_code kept from the earlier login in place of a password, so a refresh never needs
 * the password again.
 */
private fun refreshTokenCall(apiData: ApiData,
                             key: InstanceKey,
                             nonce: Nonce,
                             login: String,
                             code: PasswordCode,
                             insId: InstanceId): Http.Post =
    Http.Post(
        url = loginServer(tokenPath),
        body = jsonBody {
            "app_id" .. apiData.appId
            "dev_id" .. apiData.deviceId
            "ins_id" .. insId.value
            "nonce" .. nonce.value
            "login" .. login
            "pswd_code" .. code.value
            "hash" .. hmac(apiData.apiKey + key.value, refreshLoginHash(apiData, insId, nonce, login, code.value))!!
        }
    )

/**
 * Passing null login and code makes refreshLoginHash drop both segments, which yields the same
 * string as loginHashUnauthorized: "app_id=A&dev_id=D&http_method=POST&ins_id=I&nonce=N&url=U".
 */
private fun refreshUnloggedTokenCall(apiData: ApiData,
                                     key: InstanceKey,
                                     nonce: Nonce,
                                     insId: InstanceId): Http.Post =
    Http.Post(
        url = loginServer(tokenPath),
        body = jsonBody {
            "app_id" .. apiData.appId
            "dev_id" .. apiData.deviceId
            "ins_id" .. insId.value
            "nonce" .. nonce.value
            "hash" .. hmac(apiData.apiKey + key.value, refreshLoginHash(apiData, insId, nonce, null, null))!!
        }
    )

/**
 * A GET whose whole payload is the query string from fbLoginJson; it carries no hash and needs no
 * instance key or nonce.
 */
private fun fbLogin(apiData: ApiData, insId: InstanceId, token: FacebookToken): Http.Get =
    Http.Get(
        url = server("auth" + fbLoginJson(apiData, insId, token))
    )

/**
 * The login is Base64-encoded the same way as at login, from the raw email stored in the session;
 * this request carries no hash.
 */
fun logout(apiData: ApiData, instanceId: InstanceId, session: LoginType.Azet): Http.Post =
    Http.Post(
        url = loginServer("logout.json"),
        body = jsonBody {
            "app_id" .. apiData.appId
            "dev_id" .. apiData.deviceId
            "ins_id" .. instanceId.value
            "login" .. Base64.encodeBase64(session.session.email.toByteArray()).toString(Charsets.UTF_8)
            "access_token" .. session.session.token.value
        }
    )

/**
 * Same as logout but without a login field, for sessions that were obtained anonymously.
 */
fun logoutUnauthorized(apiData: ApiData, instanceId: InstanceId, token: AccessToken): Http.Post =
    Http.Post(
        url = loginServer("logout.json"),
        body = jsonBody {
            "app_id" .. apiData.appId
            "dev_id" .. apiData.deviceId
            "ins_id" .. instanceId.value
            "access_token" .. token.value
        }
    )

/**
 * Reads data.ins_key. A missing element keeps the message of ElementNotParsed, and any other
 * exception is described by its class and message; the Error branch is then logged and rewrapped
 * as PropError.Parsing with the JSON, while a Value passes through unchanged.
 */
private fun parseInstanceKey(json: Json): Either<PropError, InstanceKey> =
    when (val parsed = try {
        // Both JSON lookups sit inside the try, so a missing "data" object fails the same way as a
        // missing "ins_key".
        value(InstanceKey(json["data"]["ins_key"].string))
    } catch (e: ElementNotParsed) {
        error(JsonNotParsed(json.toString(), e.message.orEmpty()))
    } catch (e: Exception) {
        // This broad catch comes after the ElementNotParsed branch, so that more specific case
        // still keeps its own message.
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e::class.java}. ${e.message}"))
    }) {
        is Either.Error -> Either.Error(
            PropError.Parsing(
                parsed.value.cause.log("Parse Error:"),
                parsed.value.json
            )
        )
        is Either.Value -> parsed
    }

/**
 * Reads data.nonce, with the same error mapping as parseInstanceKey.
 */
private fun parseNonce(json: Json): Either<PropError, Nonce> =
    when (val parsed = try {
        value(Nonce(json["data"]["nonce"].string))
    } catch (e: ElementNotParsed) {
        error(JsonNotParsed(json.toString(), e.message.orEmpty()))
    } catch (e: Exception) {
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e::class.java}. ${e.message}"))
    }) {
        is Either.Error -> Either.Error(
            PropError.Parsing(
                parsed.value.cause.log("Parse Error:"),
                parsed.value.json
            )
        )
        is Either.Value -> parsed
    }

/**
 * Both access_token and pswd_code must be present; if either one is missing, the whole parse fails
 * and no token is returned.
 */
private fun parseLogin(json: Json): Either<PropError, Pair<AccessToken, PasswordCode>> =
    when (val parsed = try {
        value(json["data"].let {
            Pair(AccessToken(it["access_token"].string), PasswordCode(it["pswd_code"].string))
        })
    } catch (e: ElementNotParsed) {
        error(JsonNotParsed(json.toString(), e.message.orEmpty()))
    } catch (e: Exception) {
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e::class.java}. ${e.message}"))
    }) {
        is Either.Error -> Either.Error(
            PropError.Parsing(
                parsed.value.cause.log("Parse Error:"),
                parsed.value.json
            )
        )
        is Either.Value -> parsed
    }

/**
 * Reads only data.access_token; used by the refresh and anonymous flows, where the response
 * carries no password code.
 */
private fun parseToken(json: Json): Either<PropError, AccessToken> =
    when (val parsed = try {
        value(json["data"].let {
            AccessToken(it["access_token"].string)
        })
    } catch (e: ElementNotParsed) {
        error(JsonNotParsed(json.toString(), e.message.orEmpty()))
    } catch (e: Exception) {
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e::class.java}. ${e.message}"))
    }) {
        is Either.Error -> Either.Error(
            PropError.Parsing(
                parsed.value.cause.log("Parse Error:"),
                parsed.value.json
            )
        )
        is Either.Value -> parsed
    }

/**
 * The FbUser does not come from the response; the caller supplies it so that the resulting
 * LoginType.Facebook keeps the token needed to refresh later.
 */
private fun parseFbLogin(user: FbUser, json: Json): Either<PropError, LoginType.Facebook> =
    when (val parsed = try {
        value(json["data"].let { data ->
            LoginType.Facebook(
                nickName = data["nick"].string,
                token = AccessToken(data["access_token"].string),
                user = user
            )
        })
    } catch (e: ElementNotParsed) {
        error(JsonNotParsed(json.toString(), e.message.orEmpty()))
    } catch (e: Exception) {
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e::class.java}. ${e.message}"))
    }) {
        is Either.Error -> Either.Error(
            PropError.Parsing(
                parsed.value.cause.log("Parse Error:"),
                parsed.value.json
            )
        )
        is Either.Value -> parsed
    }

/**
 * InsKeyLoaded carries initialEvent along with the parse result, so the handler can tie the loaded
 * key back to the event that needed it.
 */
fun loadInstanceKey(instanceKeyState: State<PropError, InstanceKey>?,
                    http: (Http) -> Either<HttpError, Response>,
                    apiData: ApiData,
                    insId: InstanceId,
                    initialEvent: AppEvent): Pair<State.Loading, IO<AppEvent>> = load(
    state = instanceKeyState,
    action = io {
        AppEvent.InsKeyLoaded(
            initialEvent,
            runHttp(
                instanceKey(apiData, insId),
                http,
                ::parseInstanceKey
            )
        )
    }
)

/**
 * Two requests run in sequence inside one IO: nonce, then the token request. The first Error
 * short-circuits and becomes the LoggedIn payload, so the token request is never sent without a
 * nonce.
 */
fun login(tokenState: State<PropError, LoginType>?,
          http: (Http) -> Either<HttpError, Response>,
          apiData: ApiData,
          instanceKey: InstanceKey,
          insId: InstanceId,
          email: String,
          password: String): Pair<State.Loading, IO<AppEvent>> = load(
    state = tokenState,
    action = io {
        AppEvent.LoggedIn(
            when (val nonceResult = runHttp(
                nonce(apiData, instanceKey, insId),
                http,
                ::parseNonce
            )) {
                is Either.Error -> nonceResult
                is Either.Value -> {
                    // The password is sent AES-encrypted with the instance key
                    val encryptedPassword = aes(instanceKey.value, password, apiData.apiKey.take(16))
                    when (val loginResult = runHttp(
                        accessToken(
                            apiData,
                            instanceKey,
                            nonceResult.value,
                            Base64.encodeBase64(email.toByteArray()).toString(Charsets.UTF_8),
                            encryptedPassword,
                            insId
                        ),
                        http,
                        ::parseLogin
                    )) {
                        is Either.Error -> loginResult
                        is Either.Value -> {
                            // The session stores the raw email, not the Base64 form, and keeps the
                            // pswd_code for refreshToken.
                            val (token, code) = loginResult.value
                            Either.Value(LoginType.Azet(SessionData(email, token, code)))
                        }
                    }
                }
            }
        )
    }
)

/**
 * Refreshes a credential session by fetching a new nonce and sending refreshTokenCall, signed with
 * the stored email and pswd_code.
 */
fun refreshToken(loginType: LoginType.Azet,
                 http: (Http) -> Either<HttpError, Response>,
                 apiData: ApiData,
                 instanceKey: InstanceKey,
                 insId: InstanceId,
                 initial: AppEvent,
                 addFailed: (AppEvent) -> Unit): Pair<LoginType.Azet, IO<AppEvent.TokenRefreshed>> =
    // Only one refresh may run at a time; a concurrent request is reported as failed
    if (loginType.refreshToken !is Update.Running)
        /**
         * The Running flag is set on the returned copy before the IO runs, so the caller has to
         * store that copy; otherwise a second call would not see Running and would start another
         * refresh.
         */
        loginType.copy(refreshToken = Update.Running) to io {
            // Only the token changes: email and pwdCode are copied from the current session into a
            // new LoginType.Azet.
            AppEvent.TokenRefreshed(
                initial,
                when (val nonceResult = runHttp(
                    nonce(apiData, instanceKey, insId),
                    http,
                    ::parseNonce
                )) {
                    is Either.Error -> nonceResult
                    is Either.Value -> when (val tokenResult = runHttp(
                        refreshTokenCall(
                            apiData,
                            instanceKey,
                            nonceResult.value,
                            Base64.encodeBase64(loginType.session.email.toByteArray()).toString(Charsets.UTF_8),
                            loginType.session.pwdCode,
                            insId
                        ),
                        http,
                        ::parseToken
                    )) {
                        is Either.Error -> tokenResult
                        is Either.Value -> Either.Value(
                            LoginType.Azet(
                                SessionData(
                                    loginType.session.email,
                                    tokenResult.value,
                                    loginType.session.pwdCode
                                )
                            )
                        )
                    }
                }
            )
        }
    else {
        // The state is returned unchanged with noIo, and the initial event is handed to addFailed
        // instead of being retried here.
        addFailed(initial)
        loginType to noIo
    }

/**
 * Same nonce-then-token chain as login, but without credentials, producing a
 * LoginType.Unauthorized that holds only the token.
 */
fun unauthorizedLogin(tokenState: State<PropError, LoginType>?,
                      http: (Http) -> Either<HttpError, Response>,
                      apiData: ApiData,
                      instanceKey: InstanceKey,
                      insId: InstanceId): Pair<State.Loading, IO<AppEvent>> = load(
    state = tokenState,
    action = io {
        AppEvent.LoggedInUnauthorized(
            when (val nonceResult = runHttp(
                nonce(apiData, instanceKey, insId),
                http,
                ::parseNonce
            )) {
                is Either.Error -> nonceResult
                is Either.Value -> when (val tokenResult = runHttp(
                    unloggedAccessToken(
                        apiData,
                        instanceKey,
                        nonceResult.value,
                        insId
                    ),
                    http,
                    ::parseToken
                )) {
                    is Either.Error -> tokenResult
                    is Either.Value -> Either.Value(LoginType.Unauthorized(tokenResult.value))
                }
            }
        )
    }
)

/**
 * Follows the same Running guard and failure path as refreshToken, for anonymous sessions.
 */
fun refreshUnloggedToken(loginType: LoginType.Unauthorized,
                         http: (Http) -> Either<HttpError, Response>,
                         apiData: ApiData,
                         instanceKey: InstanceKey,
                         insId: InstanceId,
                         initial: AppEvent,
                         addFailed: (AppEvent) -> Unit):Pair<LoginType.Unauthorized, IO<AppEvent.TokenRefreshed>> =
    if (loginType.refreshToken !is Update.Running)
        /**
         * The nonce and token steps short-circuit on the first Error, as in unauthorizedLogin.
         */
        loginType.copy(refreshToken = Update.Running) to io {
            AppEvent.TokenRefreshed(
                initial,
                when (val nonceResult = runHttp(
                    nonce(apiData, instanceKey, insId),
                    http,
                    ::parseNonce
                )) {
                    is Either.Error -> nonceResult
                    is Either.Value -> when (val tokenResult = runHttp(
                        refreshUnloggedTokenCall(
                            apiData,
                            instanceKey,
                            nonceResult.value,
                            insId
                        ),
                        http,
                        ::parseToken
                    )) {
                        is Either.Error -> tokenResult
                        is Either.Value -> Either.Value(LoginType.Unauthorized(tokenResult.value))
                    }
                }
            )
        }
    else {
        addFailed(initial)
        loginType to noIo
    }


/**
 * A single request; rem supplies user to parseFbLogin so that runHttp gets a parser that needs
 * only the JSON.
 */
fun facebookLogin(tokenState: State<PropError, LoginType>?,
                  http: (Http) -> Either<HttpError, Response>,
                  apiData: ApiData,
                  insId: InstanceId,
                  user: FbUser): Pair<State.Loading, IO<AppEvent>> = load(
    state = tokenState,
    action = io {
        // This reuses the LoggedIn event, so a Facebook login reaches the same handler as a
        // credential login.
        AppEvent.LoggedIn(
            runHttp(
                fbLogin(apiData, insId, user.token),
                http,
                ::parseFbLogin rem user
            )
        )
    }
)

/**
 * A refresh repeats the Facebook login with the stored user's token and replaces the whole
 * LoginType.Facebook, nickname included.
 */
fun refreshFbToken(loginType: LoginType.Facebook,
                   http: (Http) -> Either<HttpError, Response>,
                   apiData: ApiData,
                   insId: InstanceId,
                   initial: AppEvent,
                   addFailed: (AppEvent) -> Unit): Pair<LoginType.Facebook, IO<AppEvent.TokenRefreshed>> =
    if (loginType.refreshToken !is Update.Running)
        /**
         * Update.Running is set here, so a call made while this refresh is in flight goes to
         * addFailed.
         */
        loginType.copy(refreshToken = Update.Running) to io {
            AppEvent.TokenRefreshed(
                initial,
                runHttp(
                    fbLogin(apiData, insId, loginType.user.token),
                    http,
                    ::parseFbLogin rem loginType.user
                )
            )
        }
    else {
        addFailed(initial)
        loginType to noIo
    }

// Canonical strings below are signed with HMAC to build the "hash" field
fun instanceKeyHash(apiData: ApiData, insId: InstanceId) =
    "app_id=${apiData.appId}" +
            "&dev_id=${apiData.deviceId}" +
            "&http_method=POST" +
            "&ins_id=${insId.value}" +
            "&url=${loginServer("instance-key.json")}"

/**
 * Keys appear in alphabetical order with the method and URL included, and must match the fields of
 * the nonce request exactly for the hash to agree.
 */
fun nonceHash(apiData: ApiData, insId: InstanceId) =
    "app_id=${apiData.appId}" +
            "&dev_id=${apiData.deviceId}" +
            "&http_method=POST" +
            "&ins_id=${insId.value}" +
            "&url=${loginServer("nonce.json")}"

/**
 * For app A, device D, instance I, nonce N, login L and password P this gives
 * "app_id=A&dev_id=D&http_method=POST&ins_id=I&login=L&nonce=N&pswd=P&url=U".
 */
fun loginHash(apiData: ApiData, insId: InstanceId, nonce: Nonce, login: String, pwd: String) =
    "app_id=${apiData.appId}" +
            "&dev_id=${apiData.deviceId}" +
            "&http_method=POST" +
            "&ins_id=${insId.value}" +
            "&login=$login" +
            "&nonce=${nonce.value}" +
            "&pswd=${pwd}" +
            "&url=${loginServer(tokenPath)}"

/**
 * Same order as loginHash with the login and pswd segments removed.
 */
fun loginHashUnauthorized(apiData: ApiData, insId: InstanceId, nonce: Nonce) =
    "app_id=${apiData.appId}" +
            "&dev_id=${apiData.deviceId}" +
            "&http_method=POST" +
            "&ins_id=${insId.value}" +
            "&nonce=${nonce.value}" +
            "&url=${loginServer(tokenPath)}"

/**
 * Each optional segment carries its own trailing "&", so leaving one out never doubles a
 * separator; with login L and code C: "...&ins_id=I&login=L&nonce=N&pswd_code=C&url=U".
 */
fun refreshLoginHash(apiData: ApiData, insId: InstanceId, nonce: Nonce, login: String?, pwdCode: String?) =
    "app_id=${apiData.appId}" +
            "&dev_id=${apiData.deviceId}" +
            "&http_method=POST" +
            "&ins_id=${insId.value}&" +
            (if (login != null) "login=$login&" else "") +
            "nonce=${nonce.value}&" +
            (if (pwdCode != null) "pswd_code=$pwdCode&" else "") +
            "url=${loginServer(tokenPath)}"

/**
 * The inner auth object is built separately and stored through toString as the value of "data";
 * app_id passes through urlEncode before it is placed, and access_token is sent empty.
 */
fun fbLoginJson(apiData: ApiData, instanceId: InstanceId, token: FacebookToken): String =
    "?data=" +
            JsonBuilder().apply {
                "access_token" .. ""
                "app_id" .. apiData.appId.urlEncode()
                "dev_id" .. apiData.deviceId
                "ins_id" .. instanceId.value
                "data" .. JsonBuilder().apply {
                    "auth_type" .. 21
                    "oauth_token" .. token.value
                }.toString()
            }.toString()
