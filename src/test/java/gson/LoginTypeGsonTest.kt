/*
 * Round-trips each LoginType subtype through the gson instance inside a LoginTypeWrapper, and
 * checks that the same subtype, with its data, comes back. The refresh state is kept out of every
 * comparison. Azet compares only its session, Unauthorized only its token, and Facebook the whole
 * value with refreshToken overwritten on both sides.
 */
package gson

import functional.Update
import login.AccessToken
import login.LoginType
import login.LoginTypeWrapper
import login.PasswordCode
import login.SessionData
import model.FacebookToken
import model.FbUser
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.URI

class LoginTypeGsonTest {

    private fun roundTrip(type: LoginType): LoginType =
        gson.fromJson(gson.toJson(LoginTypeWrapper(type)), LoginTypeWrapper::class.java).type

    @Test
    fun eachLoginTypeComesBackAsItsOwnSubtype() {
        val portal = LoginType.Azet(SessionData("a@b.sk", AccessToken("tok"), PasswordCode("pc")), Update.Running)
        val facebook = LoginType.Facebook("nick", AccessToken("fb"),
            FbUser(FacebookToken("fbt"), "Name", null, URI("http://localhost/p.png")))
        val anonymous = LoginType.Unauthorized(AccessToken("anon"))

        assertEquals(portal.session, (roundTrip(portal) as LoginType.Azet).session)
        // refreshToken is set to NotRunning on both sides, so the check holds whatever refresh
        // state deserialization restores.
        assertEquals(facebook.copy(refreshToken = Update.NotRunning),
            (roundTrip(facebook) as LoginType.Facebook).copy(refreshToken = Update.NotRunning))
        assertEquals(anonymous.token, (roundTrip(anonymous) as LoginType.Unauthorized).token)
    }
}
