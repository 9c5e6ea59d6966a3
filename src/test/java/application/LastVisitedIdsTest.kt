/*
 * Saves visits 1 to 12, a revisit of 5 and a non-numeric id, then expects ids 1 and 2 to fall out,
 * 5 to move last and the non-numeric id to be skipped, leaving ten ids.
 */
package application

import model.advertisements.AdvertisementId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LastVisitedIdsTest {

    @Test
    fun keepsTheTenLatestVisitsWithARevisitLast() {
        val io = (RuntimeEnvironment.getApplication() as App).io
        (1..12).forEach { io.saveOpenedDetailId(AdvertisementId("$it")) }
        io.saveOpenedDetailId(AdvertisementId("5"))
        io.saveOpenedDetailId(AdvertisementId("not-a-number"))

        assertEquals(listOf<Long>(3, 4, 6, 7, 8, 9, 10, 11, 12, 5), io.loadLastVisitedIdsCall()?.toList())
    }
}
