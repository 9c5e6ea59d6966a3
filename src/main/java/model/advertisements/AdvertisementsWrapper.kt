/*
 * Pairs a page of adverts with its fetch time and two Update states over a nullable PropError, one
 * for loading more and one for refresh.
 */
package model.advertisements

import api.PropError
import functional.Update
import units.Timestamp

data class AdvertisementsWrapper(val fetchedAt: Timestamp,
                                 val loadingMore: Update<PropError?>,
                                 val refresh: Update<PropError?>,
                                 val advertisements: Advertisements)
