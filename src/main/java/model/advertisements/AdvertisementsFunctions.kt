/*
 * Builds the IO actions that fetch advert lists, one advert's detail, developer-project adverts,
 * map clusters and the map slider, and parses their JSON replies into model types. First loads
 * pass an optional State and an io block to load. Load-more and refresh functions instead take the
 * current wrapper and return a copy with loadingMore or refresh set to Running, paired with the
 * IO. Load-more returns the wrapper unchanged with noIo when no further page is allowed. Each io
 * block runs one request through runHttp with a parser, then wraps the resulting Either in an
 * AppEvent whose leading arguments are bound with %. Parsers catch every exception and turn it
 * into PropError.Parsing that carries the raw JSON. They also record the server page and whether
 * it was full, which the next load-more reads to pick its page.
 */
package model.advertisements

import api.PropError
import api.adverts
import api.advertDetail
import api.advertisementPushNotifications
import api.advertsFromMap
import api.advertsFromMapForSlider
import api.developersProjectAdds
import api.lastAdverts
import api.sellerAdverts

import app.AppEvent
import app.AppEvent.AdvertsFromMapLoaded
import app.AppEvent.AdvertsFromMapLoadedForSlider
import app.AppEvent.AdvertsFromMapLoadedForSliderLoadMore
import app.AppEvent.AdvertsLoaded
import app.AppEvent.DetailLoaded
import app.AppEvent.LastAdvertsLoaded
import app.AppEvent.LoadedDevelopersProjectAdds
import app.AppEvent.MoreAdvertsLoaded
import app.AppEvent.MoreDevelopersProjectAddsLoaded
import app.AppEvent.MoreSellerAdvertsLoaded
import app.AppEvent.ObservAdvertPushNotif
import app.AppEvent.RefreshAdvertsLoaded
import app.AppEvent.RefreshSellerAdvertsLoaded
import app.AppEvent.SellerAdvertsForAdLoaded
import app.AppEvent.SellerAdvertsLoaded

import common.extensions.log

import functional.Either
import functional.IO
import functional.State
import functional.Update.NotRunning
import functional.Update.Running
import functional.error
import functional.io
import functional.noIo
import functional.rem
import functional.value

import hirondelle.date4j.DateTime

import http.Http
import http.HttpError
import http.onBadResponse

import java.net.URI
import java.text.ParseException
import java.text.SimpleDateFormat

import json.ElementNotParsed
import json.Json
import json.JsonNotParsed
import json.array
import json.bool
import json.double
import json.exists
import json.float
import json.get
import json.gsonObject
import json.int
import json.long
import json.nullArray
import json.nullBoolean
import json.nullInt
import json.nullString
import json.string

import login.ApiData
import login.InstanceId
import login.LoginType

import model.ContactsTypes
import model.FilterItem
import model.FirebaseToken
import model.ImageDimensions
import model.Location
import model.Photo
import model.Sort
import model.StreetView

import okhttp3.Response

import unnamed.load
import unnamed.runHttp

import units.date
import units.deviceLocale

// Number of adverts in a full page; a full page means more can be loaded
val ADVERTS_LIMIT = 15

// Load Advertisements

fun loadAdvertisements(
  advertisements: State<PropError, AdvertisementsWrapper>?,
  http: (Http) -> Either<HttpError, Response>,
  filter: Map<String, FilterItem>,
  sort: Sort,
  auth: Triple<ApiData, InstanceId, LoginType>,
  dimensions: ImageDimensions
) =
  load(advertisements, io {
    // The first load always requests page 1. Later pages come from loadMoreAdvertisements.
    runHttp(adverts(1, filter, sort, auth, dimensions), http, ::parseAdvertisements).let(
      ::AdvertsLoaded % AppEvent.LoadAdverts(dimensions)
    )
  })

/**
 * The request is built from idsItem alone, and the ids array is not passed to lastAdverts. It only
 * reaches the LoadLastAdverts event.
 */
fun loadLastAdvertisements(
  advertisements: State<PropError, AdvertisementsWrapper>?,
  http: (Http) -> Either<HttpError, Response>,
  idsItem: FilterItem.MultiSelect,
  sort: Sort,
  auth: Triple<ApiData, InstanceId, LoginType>,
  dimensions: ImageDimensions,
  ids: Array<Long>
) =
  load(advertisements, io {
    // The requested ids go into the event together with the dimensions.
    runHttp(lastAdverts(1, idsItem, sort, auth, dimensions), http, ::parseAdvertisements).let(
      ::LastAdvertsLoaded % AppEvent.LoadLastAdverts(ids, dimensions)
    )
  })

/**
 * The hash selects the seller in the request, and the same hash is recorded in the
 * LoadSellerAdverts event.
 */
fun loadSellerAdvertisements(
  advertisements: State<PropError, AdvertisementsWrapper>?,
  http: (Http) -> Either<HttpError, Response>,
  hash: String,
  sort: Sort,
  auth: Triple<ApiData, InstanceId, LoginType>,
  dimensions: ImageDimensions
) =
  load(advertisements, io {
    // Seller adverts start at page 1 with no filter applied.
    runHttp(sellerAdverts(hash, 1, emptyMap(), sort, auth, dimensions), http, ::parseAdvertisements).let(
      ::SellerAdvertsLoaded % AppEvent.LoadSellerAdverts(hash, dimensions)
    )
  })

/**
 * This sends the same request as loadSellerAdvertisements. The id is never sent to the server. It
 * only changes which event carries the result and what is bound into it.
 */
fun loadSellerAdvertisementsForAd(
  id: AdvertisementId,
  advertisements: State<PropError, AdvertisementsWrapper>?,
  http: (Http) -> Either<HttpError, Response>,
  hash: String,
  sort: Sort,
  auth: Triple<ApiData, InstanceId, LoginType>,
  dimensions: ImageDimensions
) = load(advertisements, io {
  // The advert id travels with the result as well as the request, so the seller list can be tied
  // to that advert.
  runHttp(sellerAdverts(hash, 1, emptyMap(), sort, auth, dimensions), http, ::parseAdvertisements).let(
    ::SellerAdvertsForAdLoaded % AppEvent.LoadSellerAdverts(hash, dimensions) % id
  )
})

/**
 * When canLoadMore is false, the wrapper comes back unchanged with noIo, so no request is made and
 * loadingMore keeps its old value.
 */
fun loadMoreAdvertisements(
  advertisements: AdvertisementsWrapper,
  http: (Http) -> Either<HttpError, Response>,
  filter: Map<String, FilterItem>,
  sort: Sort,
  auth: Triple<ApiData, InstanceId, LoginType>,
  dimensions: ImageDimensions,
  initial: AppEvent.LoadMoreAdverts
): Pair<AdvertisementsWrapper, IO<AppEvent.MoreAdvertsLoaded>> =
  if (advertisements.advertisements.canLoadMore)
    /**
     * The state is marked Running before the IO runs. The next page is the last parsed page plus
     * one: after page 2, page 3 is requested.
     */
    advertisements.copy(loadingMore = Running) to io {
      // Filter, sort and dimensions come from the arguments, not from the wrapper. Only the page
      // number is taken from the stored list.
      runHttp(
        adverts(
          advertisements.advertisements.page + 1,
          filter,
          sort,
          auth,
          dimensions
        ),
        http,
        ::parseAdvertisements
      ).let(
        ::MoreAdvertsLoaded % initial
      )
    }
  else
    advertisements to noIo

/**
 * The gating is the same as in loadMoreAdvertisements: only a list whose last parsed page was full
 * issues a request.
 */
fun loadMoreSellerAdvertisements(
  advertisements: AdvertisementsWrapper,
  hash: String,
  http: (Http) -> Either<HttpError, Response>,
  filter: Map<String, FilterItem>,
  sort: Sort,
  auth: Triple<ApiData, InstanceId, LoginType>,
  dimensions: ImageDimensions,
  initial: AppEvent.LoadMoreSellerAdverts
): Pair<AdvertisementsWrapper, IO<AppEvent.MoreSellerAdvertsLoaded>> =
  if (advertisements.advertisements.canLoadMore)
    /**
     * For example, if the stored list was parsed from page 1, this asks for page 2 for the same
     * hash.
     */
    advertisements.copy(loadingMore = Running) to io {
      // Seller load-more uses the given filter, while the first seller load and refresh use none.
      runHttp(
        sellerAdverts(
          hash,
          advertisements.advertisements.page + 1,
          filter,
          sort,
          auth,
          dimensions
        ),
        http,
        ::parseAdvertisements
      ).let(
        ::MoreSellerAdvertsLoaded % initial
      )
    }
  else
    advertisements to noIo

/**
 * Unlike load-more, refresh never checks canLoadMore and always issues a request.
 */
fun refreshSellerAdvertisements(
  advertisements: AdvertisementsWrapper,
  http: (Http) -> Either<HttpError, Response>,
  hash: String,
  sort: Sort,
  auth: Triple<ApiData, InstanceId, LoginType>,
  dimensions: ImageDimensions,
  initial: AppEvent.RefreshSellerAdverts
): Pair<AdvertisementsWrapper, IO<AppEvent.RefreshSellerAdvertsLoaded>> =
  advertisements.copy(refresh = Running) to io {
    // A seller refresh always restarts at page 1 with an empty filter, discarding the loaded
    // pages' position.
    runHttp(
      sellerAdverts(
        hash,
        1,
        emptyMap(),
        sort,
        auth,
        dimensions
      ),
      http,
      ::parseAdvertisements
    ).let(
      ::RefreshSellerAdvertsLoaded % initial
    )
  }

/**
 * Refresh marks refresh rather than loadingMore as Running, and it ignores the stored page number.
 */
fun refreshAdvertisement(
  advertisements: AdvertisementsWrapper,
  http: (Http) -> Either<HttpError, Response>,
  filter: Map<String, FilterItem>,
  sort: Sort,
  auth: Triple<ApiData, InstanceId, LoginType>,
  dimensions: ImageDimensions,
  initial: AppEvent.RefreshAdverts
): Pair<AdvertisementsWrapper, IO<AppEvent.RefreshAdvertsLoaded>> =
  advertisements.copy(refresh = Running) to io {
    // Refresh always requests page 1 with the current filter.
    runHttp(
      adverts(
        1,
        filter,
        sort,
        auth,
        dimensions
      ),
      http,
      ::parseAdvertisements
    ).let(
      ::RefreshAdvertsLoaded %  initial
    )
  }

/**
 * Sends the on/off choice for push notifications on one advert. A null firebaseToken is passed
 * through to the request as it is.
 */
fun advertisementPushNotifications(
  state: State<PropError, AdvertisementNotifications>?,
  id: AdvertisementId,
  isOnNotifications: Boolean,
  firebaseToken: FirebaseToken?,
  auth: Triple<ApiData, InstanceId, LoginType>,
  http: (Http) -> Either<HttpError, Response>,
  initial: AppEvent
) = load(state, io {
  // The requested on/off value and the advert id travel with the result, alongside the originating
  // event.
  runHttp(
    advertisementPushNotifications(
      id,
      isOnNotifications,
      auth,
      firebaseToken
    ),
    http,
    ::parseAdvertNotifications
  ).let(
    ::ObservAdvertPushNotif % initial % isOnNotifications % id
  )
})

/**
 * Fetches one advert and then, only if that succeeded, issues a second request for its similar
 * adverts. Both requests run in sequence inside the same IO.
 */
fun loadAdvertisementDetail(
  id: AdvertisementId,
  detail: State<PropError, AdvertisementDetail>?,
  http: (Http) -> Either<HttpError, Response>,
  auth: Triple<ApiData, InstanceId, LoginType>,
  initial: AppEvent.LoadDetail
) =
  load(detail, io {
    // A bad response is first offered to AdvertDetailBadResponseHandler through onBadResponse.
    // When that gives null, the original error is kept.
    val advertisement: Either<PropError, Advertisement> =
      when (val result = runHttp(advertDetail(id, auth), http, ::parseAdvertDetail)) {
        is Either.Error -> result.value.let { propError ->
          propError.onBadResponse(AdvertDetailBadResponseHandler(propError)) ?: error(propError)
        }
        is Either.Value -> value(result.value)
      }
    // A loaded detail is completed with the adverts of its similar search
    val withSimilarAdverts: Either<PropError, Advertisement> = when (advertisement) {
      is Either.Error -> advertisement
      is Either.Value -> when (
        val similarAdverts = runHttp(
          adverts(
            advertisement.value.similarAdvertFilter,
            auth
          ),
          http,
          ::parseAdvertisements
        )
      ) {
        is Either.Error -> similarAdverts
        is Either.Value -> Either.Value(
          advertisement.value.copy(similarAdvertList = similarAdverts.value.advertisements)
        )
      }
    }
    // A failure in either request becomes the event's result. A detail that parsed but whose
    // similar-adverts request failed is therefore delivered as that failure, not as the detail.
    withSimilarAdverts.let(
      ::DetailLoaded % initial % id
    )
  })

/**
 * Project adverts use their own request built from the project id, with no filter or sort.
 */
fun loadDevelopersProjectAdds(
  id: DevelopersProjectId,
  advertisements: State<PropError, AdvertisementsWrapper>?,
  http: (Http) -> Either<HttpError, Response>,
  auth: Triple<ApiData, InstanceId, LoginType>,
  dimensions: ImageDimensions
) =
  load(advertisements, io {
    // Project adverts start at page 1. The project id is also passed with the result.
    runHttp(developersProjectAdds(1, id, auth, dimensions), http, ::parseAdvertisements).let(
      ::LoadedDevelopersProjectAdds % AppEvent.LoadDevelopersProjectAdds(id, dimensions) % id
    )
  })

/**
 * When canLoadMore is false, the wrapper is returned as it is with noIo.
 */
fun loadMoreDevelopersProjectAdds(
  advertisements: AdvertisementsWrapper,
  id: DevelopersProjectId,
  http: (Http) -> Either<HttpError, Response>,
  auth: Triple<ApiData, InstanceId, LoginType>,
  dimensions: ImageDimensions,
  initial: AppEvent.LoadMoreDevelopersProjectAdds
): Pair<AdvertisementsWrapper, IO<AppEvent.MoreDevelopersProjectAddsLoaded>> =
  if (advertisements.advertisements.canLoadMore)
    /**
     * Unlike the first project load, the id is not bound separately into the result event; only
     * initial is.
     */
    advertisements.copy(loadingMore = Running) to io {
      // The next project page is the last parsed page plus one, and it is fetched only while the
      // last page was full.
      runHttp(
        developersProjectAdds(
          advertisements.advertisements.page + 1,
          id,
          auth,
          dimensions
        ),
        http,
        ::parseAdvertisements
      ).let(
        ::MoreDevelopersProjectAddsLoaded % initial
      )
    }
  else
    advertisements to noIo

/**
 * The reply is parsed by parseAdvertsFromMap, so the result is clusters plus located adverts
 * rather than a paged list.
 */
fun loadAdvertisementsFromMap(
  advertisementsFromMap: State<PropError, AdvertsFromMap>?,
  http: (Http) -> Either<HttpError, Response>,
  auth: Triple<ApiData, InstanceId, LoginType>,
  key: AdvertFromMapKey
) = load(advertisementsFromMap, io {
  // The key travels with both the request event and the result.
  runHttp(advertsFromMap(key, auth), http, ::parseAdvertsFromMap).let(
    ::AdvertsFromMapLoaded % AppEvent.LoadAdvertsFromMap(key) % key
  )
})

/**
 * Any field failure is caught and returned as PropError.Parsing, so callers get an Either and
 * never an exception.
 */
fun parseAdvertsFromMap(json: Json): Either<PropError, AdvertsFromMap> {
  // Every read that may throw stays inside this try, so both catch branches can turn it into
  // JsonNotParsed.
  val result: Either<JsonNotParsed, AdvertsFromMap> = try {

    // The empty list is only the fallback handed to let. It is returned when the clusters array is
    // absent.
    val clusters = emptyList<Cluster>().let {
      // In each cluster, map-id, count, lat and lon are read without a fallback, so one unreadable
      // cluster fails the whole response. A viewport is built only when south-west-lat exists, and
      // then all four corners are read.
      val clustersArray = json["data"]["clusters"].nullArray
      // A missing clusters array yields an empty list rather than a parse error. The same holds
      // for advertisements below.
      if (clustersArray == null) it
      else clustersArray.map { cluster ->
        Cluster(
          MapID(cluster["map-id"].string),
          cluster["count"].int,
          cluster["lat"].double,
          cluster["lon"].double,
          if (!cluster["viewport"]["south-west-lat"].exists()) null
          else Viewport(
            cluster["viewport"]["south-west-lat"].double,
            cluster["viewport"]["south-west-lon"].double,
            cluster["viewport"]["north-east-lat"].double,
            cluster["viewport"]["north-east-lon"].double
          ),
          try {
            // Names the enum does not know fall back to unknown. A new type from the server then
            // does not fail the whole map response.
            ClusterType.valueOf(cluster["type"].string)
          } catch (e: Throwable) {
            // Because Throwable is caught, a type that cannot be read as a string also ends here
            // as unknown, not only a name missing from the enum.
            ClusterType.unknown
          }
        )
      }
    }

    // Map adverts follow the cluster pattern: an empty-list fallback, required map-id, lat and
    // lon, and an optional label.
    val advertisements = emptyList<AdvertsFromMapAdvert>().let {
      val advertisementArray = json["data"]["advertisements"].nullArray
      // A present but empty array also maps to an empty list, so an absent array and an empty one
      // look the same downstream.
      if (advertisementArray == null) it
      else advertisementArray.map { adv ->
        AdvertsFromMapAdvert(
          MapID(adv["map-id"].string),
          adv["lat"].double,
          adv["lon"].double,
          adv["label"].nullString,
          try {
            // Unrecognised advert types become AdvertType.unknown instead of failing the parse.
            AdvertType.valueOf(adv["type"].string)
          } catch (e: Throwable) {
            // As with clusters, any failure reading type lands here, not only an unrecognised
            // name.
            AdvertType.unknown
          }
        )
      }
    }

    // countOfAdsWithoutExactLocation is read with int and no fallback, so unlike the two arrays it
    // is required.
    value(
      AdvertsFromMap(
        clusters = clusters,
        advertisements = advertisements,
        countOfAdsWithoutExactLocation = json["data"]["countOfAdsWithoutExactLocation"].int
      )
    )

  } catch (parsed: ElementNotParsed) {
    // Element failures keep the parser's own message. Any other exception records its class and
    // message. Both keep the raw JSON text for the PropError.
    error(JsonNotParsed(json.toString(), parsed.message ?: ""))
  } catch (e: Exception) {
    // e.javaClass puts the exception class into the cause. A null message is printed as the text
    // null.
    error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
  }
  // A JsonNotParsed is converted to PropError.Parsing, with its cause logged on the way.
  return when (result) {
    is Either.Error -> Either.Error(PropError.Parsing(result.value.cause.log("Parse Error:"), result.value.json))
    is Either.Value -> result
  }
}

/**
 * The parser gets key and mapID bound in front of the JSON, so each parsed slider page carries
 * them. The event receives them too.
 */
fun loadAdvertisementsFromMapForSlider(
  advertisementsFromMapForSlider: State<PropError, AdvertsForSlider>?,
  http: (Http) -> Either<HttpError, Response>,
  auth: Triple<ApiData, InstanceId, LoginType>,
  key: AdvertFromMapKey,
  mapID: MapID,
  imageDimensions: ImageDimensions
) = load(advertisementsFromMapForSlider, io {
  // The slider always starts at page 1 for the given map key and map id.
  runHttp(
    advertsFromMapForSlider(key, mapID, auth, imageDimensions, 1),
    http,
    ::parseAdvertsFromMapForSlider % key % mapID
  ).let(
    ::AdvertsFromMapLoadedForSlider % AppEvent.LoadAdvertsFromMapForSlider(
      key,
      mapID,
      imageDimensions
    ) % key % mapID
  )
})

/**
 * The slider keeps canLoadMore and page directly on AdvertsForSlider, not inside a nested
 * Advertisements.
 */
fun loadMoreAdvertisementsFromMapForSlider(
  advertisementsFromMapForSlider: AdvertsForSlider,
  http: (Http) -> Either<HttpError, Response>,
  auth: Triple<ApiData, InstanceId, LoginType>,
  key: AdvertFromMapKey,
  mapID: MapID,
  imageDimensions: ImageDimensions
): Pair<AdvertsForSlider, IO<AppEvent.AdvertsFromMapLoadedForSliderLoadMore>> =
  if (advertisementsFromMapForSlider.canLoadMore)
    advertisementsFromMapForSlider.copy(loadingMore = Running) to io {
      // For example, a stored slider page of 2 makes this request page 3 for the same key and
      // mapID.
      runHttp(
        advertsFromMapForSlider(
          key,
          mapID,
          auth,
          imageDimensions,
          advertisementsFromMapForSlider.page + 1
        ),
        http,
        ::parseAdvertsFromMapForSlider % key % mapID
      ).let(
        ::AdvertsFromMapLoadedForSliderLoadMore %
          AppEvent.LoadAdvertsFromMapForSliderLoadMore(
            key,
            mapID,
            imageDimensions
          ) % key % mapID
      )
    }
  else advertisementsFromMapForSlider to noIo

/**
 * A freshly parsed slider page always has loadingMore and refresh set to NotRunning.
 */
fun parseAdvertsFromMapForSlider(
  key: AdvertFromMapKey,
  mapID: MapID,
  json: Json
): Either<PropError, AdvertsForSlider> {
  val result: Either<JsonNotParsed, AdvertsForSlider> = try {
    value(
      AdvertsForSlider(
        advertisements = emptyList<Advert>().let {
          // A missing advertisements array gives an empty list here. The canLoadMore check below
          // then compares 15 with null, which is false, so no further page is requested.
          val advertisementArray = json["data"]["advertisements"].nullArray
          // Each advert goes through parseAdvert, so one unreadable advert, including a bad
          // timeCreatedReal, fails the whole page.
          if (advertisementArray == null) it
          else advertisementArray.map { adv -> parseAdvert(adv) }
        },
        key = key,
        mapID = mapID,
        canLoadMore = ADVERTS_LIMIT == json["data"]["advertisements"].nullArray?.size,
        page = json["data"]["page"].int,
        loadingMore = NotRunning,
        refresh = NotRunning,
        count = json["data"]["count"].int
      )
    )
  } catch (parsed: ElementNotParsed) {
    error(JsonNotParsed(json.toString(), parsed.message ?: ""))
  } catch (e: Exception) {
    error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
  }
  return when (result) {
    is Either.Error -> Either.Error(PropError.Parsing(result.value.cause.log("Parse Error:"), result.value.json))
    is Either.Value -> result
  }
}

/**
 * Parses one page of an advert list. It serves the list, last, seller, project and similar-advert
 * requests in this file.
 */
fun parseAdvertisements(json: Json): Either<PropError, Advertisements> {
  val result: Either<JsonNotParsed, Advertisements> = try {
    // Unlike the map parsers, the advertisements array is read with array, so a missing array
    // fails the parse. canLoadMore is true only for exactly ADVERTS_LIMIT items: 15 gives true,
    // while 14 or 0 gives false. A full final page therefore still allows one more request, which
    // comes back short. A missing searchTitle becomes an empty string.
    value(
      Advertisements(
        advertisements = json["data"]["advertisements"]
          .array.map { advertJson -> parseAdvert(advertJson) },
        searchTitle = if (json["data"]["searchTitle"].exists()
        ) json["data"]["searchTitle"].string else "",
        canLoadMore =
        ADVERTS_LIMIT == json["data"]["advertisements"].array.size,
        page = json["data"]["page"].int,
        count = json["data"]["count"].int
      )
    )
  } catch (parsed: ElementNotParsed) {
    error(JsonNotParsed(json.toString(), parsed.message ?: ""))
  } catch (e: Exception) {
    error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
  }
  return when (result) {
    is Either.Error -> Either.Error(PropError.Parsing(result.value.cause.log("Parse Error:"), result.value.json))
    is Either.Value -> result
  }
}

/**
 * Any exception from these field reads propagates to the calling parse function, which maps it to
 * a parsing error.
 */
@Throws(ParseException::class)
fun parseAdvert(json: Json): Advert =
  Advert(
    id = AdvertisementId(json["id"].string),
    title = json["title"].string,
    content = json["content"].string,
    price = json["price"].string,
    priceText = json["priceText"].array.map { price ->
      price.string
    },
    date = json["timestamp"].long.let(::date),
    location = json["location"].string,
    street =
    if (json["street"].exists()) json["street"].string else "",
    top = json["displayStyle"]["type"].nullString == "top",
    premium = json["displayStyle"]["type"].nullString == "premium",
    isPrivatePromo = json["displayStyle"]["isPrivatePromo"].nullBoolean == true,
    highlight = json["highlight"].bool,
    hasObserver = json["hasObserver"].bool,
    isFirm = json["isFirm"].bool,
    photosCount = json["photosCount"].nullInt ?: 0,
    videosCount = json["videosCount"].nullInt ?: 0,
    photo = json["photo"].nullString?.let(URI::create),
    discountPercent =
    if (json["discountPercent"].exists()) json["discountPercent"].int else 0,
    highlightPhotos =
    if (json["displayStyle"]["previewPhotos"].exists())
      json["displayStyle"]["previewPhotos"].array.map { photo ->
        photo.string
      } else emptyList(),
    videos = if (json["videos"].exists()) json["videos"].array.map { video ->
      Video(
        video["type"].int,
        video["url"].string
      )
    } else null,
    isNew = if (json["isNew"].exists()) json["isNew"].bool else false,
    timeCreatedReal = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", deviceLocale)
      .parse(json["timeCreatedReal"].string).time
  )

/**
 * Reads the detail reply, whose advertisements array is expected to hold the advert. Only its
 * first element is kept.
 */
internal fun parseAdvertDetail(data: Json): Either<PropError, Advertisement> {
  val result: Either<JsonNotParsed, Advertisement> = try {
    // first() throws on an empty array, and the Exception branch below turns that into a parsing
    // error. similarSearch is stored as its JSON text for the similar-adverts request.
    // similarAdvertList starts empty until loadAdvertisementDetail fills it.
    value(
      data["data"]["advertisements"].array.map { adverts ->
        Advertisement(
          id = AdvertisementId(adverts["id"].string),
          idCategory = adverts["idCategory"].int,
          title = adverts["title"].string,
          categoryName = adverts["categoryName"].string,
          price = adverts["price"].string,
          priceForSquareMeter = adverts["priceForSquareMeter"].nullInt,
          priceText = adverts["priceText"].array.map { price ->
            price.string
          },
          discountPercent = adverts["discountPercent"].nullInt,
          content = adverts["content"].string,
          contentExtend = adverts["contentExtend"].string,
          contentOption = adverts["contentOptions"].string,
          date = adverts["timestamp"].long.let(::date),
          location = parseLocation(adverts["location"]),
          active = adverts["isActive"].bool,
          top = adverts["displayStyle"]["type"].nullString == "top",
          premium = adverts["displayStyle"]["type"].nullString == "premium",
          isPrivatePromo = adverts["displayStyle"]["isPrivatePromo"].nullBoolean == true,
          tooltip = adverts["topToolTip"].nullString,
          priceNote = adverts["priceNote"].nullString,
          highlight = adverts["highlight"].bool,
          hasObserver = adverts["hasObserver"].bool,
          url = URI.create(adverts["url"].string),
          photos = adverts["photos"].array.map { photo -> parsePhoto(photo) },
          params = adverts["parameters"].array.map { highlight ->
            HighlightParams(
              highlight["id"].int,
              highlight["name"].string,
              highlight["value"].string
            )
          },
          headlineParams = adverts["headlineParams"].array.map { headlineParams ->
            HeadlineParam(
              headlineParams["codename"].string,
              headlineParams["name"].string,
              headlineParams["value"].string
            )
          },
          user = parseUser(adverts["user"]),
          addresses = adverts["addresses"].array.map { address -> parseAddress(address) },
          isObserverSubscribed = adverts["isObserverSubscribed"].bool,
          similarAdvertFilter = adverts["similarSearch"].gsonObject.toString(),
          similarAdvertList = listOf(),
          showSellerAdvertisements = if (adverts["showSellerAdvertisements"].exists())
            adverts["showSellerAdvertisements"].bool else false,
          project = if (adverts["project"].exists()) parseProject(adverts["project"]) else null,
          videos = if (adverts["videos"].exists())
            adverts["videos"].array.map { video ->
              Video(
                video["type"].int,
                video["url"].string
              )
            } else null
        )
      }.first()
    )
  } catch (parsed: ElementNotParsed) {
    error(JsonNotParsed(data.toString(), parsed.message ?: ""))
  } catch (e: Exception) {
    // This also catches failures of URI.create on url or photo values, and the
    // NoSuchElementException from an empty array.
    error(JsonNotParsed(data.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
  }
  return when (result) {
    is Either.Error -> Either.Error(PropError.Parsing(result.value.cause.log("Parse Error:"), result.value.json))
    is Either.Value -> result
  }
}

/**
 * Project block of a detail. dateCompletion is optional and becomes a date4j DateTime only when
 * present, while every other field is required.
 */
private fun parseProject(json: Json) = DevelopersProject(
  advertisementsCount = json["advertisementsCount"].int,
  dateCompletion = json["dateCompletion"].nullString?.let { DateTime(it) },
  idProject = DevelopersProjectId(json["idProject"].long),
  photo = json["photo"].string,
  price = json["price"].string,
  state = json["state"].string,
  title = json["title"].string
)


/**
 * All fields of the seller are required. The rating is parsed from its nested object.
 */
private fun parseUser(userJson: Json) = User(
  name = userJson["name"].string,
  advertisementCount = userJson["advertisementCount"].int,
  hash = userJson["hash"].string,
  rating = parseRating(userJson["rating"])
)

/**
 * percentage is read as a double and count as an int, and both must be present.
 */
private fun parseRating(ratingJson: Json) = Rating(
  percentage = ratingJson["percentage"].double,
  count = ratingJson["count"].int
)

/**
 * brokers is optional and becomes null when absent. contacts must be present, though it may be an
 * empty array.
 */
private fun parseAddress(addressJson: Json) = Addresses(
  city = addressJson["city"].string,
  zip = addressJson["zip"].string,
  street = addressJson["street"].string,
  streetNo = addressJson["streetNo"].string,
  contacts = addressJson["contacts"].array.map { contacts ->
    parseContacts(contacts)
  },
  brokers = if (addressJson["brokers"].exists()) parseBrokers(addressJson["brokers"]) else null
)

/**
 * photo may be absent, which gives null instead of a URI.
 */
private fun parseBrokers(brokerJson: Json) = Broker(
  name = brokerJson["name"].string,
  photo = brokerJson["photo"].nullString?.let(URI::create),
  contacts = brokerJson["contacts"].array.map { contact -> parseContacts(contact) }
)

/**
 * Contact types arrive as numbers, and each number is matched against the enum's number field.
 */
private fun parseContacts(contactJson: Json) = Contacts(
  type = when (contactJson["type"].int) {
    // Branches are tried in order, so if two constants shared a number, the first one listed would
    // win.
    ContactsTypes.TELEPHONE.number -> ContactsTypes.TELEPHONE
    ContactsTypes.EMAIL.number -> ContactsTypes.EMAIL
    // Any number not listed here, such as a new type from the server, gives UNKNOWN rather than
    // failing the parse.
    ContactsTypes.WEB.number -> ContactsTypes.WEB
    else -> ContactsTypes.UNKNOWN
  },
  value = contactJson["value"].string
)

/**
 * street and districtName fall back to an empty string. GPS coordinates are read as floats, while
 * street-view coordinates are doubles. The street-view block is built only when it exists, and
 * then all five of its fields are required.
 */
private fun parseLocation(locationJson: Json) = Location(
  name = locationJson["name"].string,
  street = locationJson["street"].nullString ?: "",
  districtName = locationJson["districtName"].nullString ?: "",
  latitude = locationJson["gps"]["latitude"].float,
  longitude = locationJson["gps"]["longitude"].float,
  streetView = if (locationJson["streetview"].exists()) StreetView(
    locationJson["streetview"]["latitude"].double,
    locationJson["streetview"]["longitude"].double,
    locationJson["streetview"]["heading"].int,
    locationJson["streetview"]["pitch"].int,
    locationJson["streetview"]["zoom"].int
  ) else null
)

/**
 * Each photo needs url, order and isPreview. URI.create throws on a malformed url, which fails the
 * whole detail.
 */
private fun parsePhoto(json: Json) = Photo(
  url = URI.create(json["photo"].string),
  order = json["order"].int,
  isPreview = json["isPreview"].bool
)

/**
 * Only data may be missing. A missing code or status fails the parse.
 */
fun parseAdvertNotifications(json: Json): Either<PropError, AdvertisementNotifications> {
  val result: Either<JsonNotParsed, AdvertisementNotifications> = try {
    // data is kept as a nullable string and is not parsed any further.
    value(
      AdvertisementNotifications(
        code = json["code"].int,
        status = json["status"].string,
        data = json["data"].nullString
      )
    )
  } catch (parsed: ElementNotParsed) {
    error(JsonNotParsed(json.toString(), parsed.message ?: ""))
  } catch (e: Exception) {
    error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
  }
  return when (result) {
    is Either.Error -> Either.Error(PropError.Parsing(result.value.cause.log("Parse Error:"), result.value.json))
    is Either.Value -> result
  }
}
