/*
 * Gathers values shared across the app: server and chat base addresses, page URLs built from them,
 * product ids, database and preference names, match-filter defaults and numeric status codes. The
 * address values are @JvmField vals rather than const because they come from System.getProperty at
 * run time. Everything else is a compile-time constant inlined into callers.
 */
package com.alnenia.swingers.dating.threefun.constant

/**
 * App-wide constants. The server and chat addresses are settings (system properties
 * threefun.api.url and threefun.im.url) so that a run points them at its own server.
 */
object AppConstant {
    /**
     * Read once, when AppConstant is first used. Changing the property afterwards leaves these
     * values and the pages derived from them unchanged.
     */
    @JvmField val RELEASE_SERVER_API_URL: String = System.getProperty("threefun.api.url", "http://localhost:8080/")
    @JvmField val IM_RELEASE_URL: String = System.getProperty("threefun.im.url", "ws://localhost:8080/im")
    /**
     * Built by plain concatenation, so the base needs its trailing slash. With the slash, "terms"
     * becomes a path one level down; without it, "terms" is glued onto the base's last segment.
     */
    @JvmField val termsOfUseHtml = RELEASE_SERVER_API_URL + "terms"
    @JvmField val privacyPolicyHtml = RELEASE_SERVER_API_URL + "privacy"
    @JvmField val faqHtml = RELEASE_SERVER_API_URL + "faq"

    const val FLURRY_API_KEY = ""
    const val REALM_NAME = "threefun.realm"
    const val REALM_VERSION = 1L
    const val app_type = 1

    const val productId = "threefun_vip_monthly"
    const val oldProductId = "threefun_vip"

    // SharedPreferences files and keys
    const val SPNAME_CACHE = "cache"
    const val MATCHFILTERCONDITION = "match_filter_condition"
    const val SPKEY_BLOCKED = "blocked"
    const val SPKEY_LATITUDE = "latitude"
    const val SPKEY_LONGITUDE = "longitude"
    const val SPKEY_CITY = "city"
    const val SPKEY_PROVINCE = "province"
    const val SPKEY_COUNTRY = "country"
    const val SPKEY_PASSCODE = "passcode"
    const val SPKEY_SHOWLIKE_DIALOG = "show_like_dialog"
    const val SPKEY_SHOWDISLIKE_DIALOG = "show_dislike_dialog"
    const val SPKEY_STARTMATCH_COUNT = "start_match_count"
    const val SPKEY_STARTMATCH_TIME = "start_match_time"
    const val SPKEY_UPDATE_GENDER_LIST = "update_gender_list"
    const val SPKEY_MATCH_LOCATION = "match_location"
    const val SPKEY_MATCH_DISTANCE = "match_distance"
    const val SPKEY_MATCH_LATITUDE = "match_latitude"
    const val SPKEY_MATCH_LONGITUDE = "match_longitude"
    const val SPKEY_MATCH_LOCATIONINFO = "match_location_info"

    // Match filter defaults: location 0 is "near me"
    const val DEFAULT_MATCH_LOCATION = 0
    /**
     * Kept as a string, unlike the integer age limits, so callers read text that must be parsed.
     */
    const val DEFAULT_MATCH_DISTANCE = "50"
    const val DEFAULT_MATCH_MINAGE = 18
    const val DEFAULT_MATCH_MAXAGE = 80

    // Chat
    const val COMMAND_MESSAGE = "message"
    const val messageTypeText = 1

    // Account states
    const val activeStatusSuspicious = 2
    /**
     * The verification codes run from 0 to 3. activeStatusSuspicious shares the value 2 with
     * verifyStatusVerified, so each status must be compared only against its own constants.
     */
    const val verifyStatusNotVerify = 0
    const val verifyStatusWaitingVerify = 1
    const val verifyStatusVerified = 2
    const val verifyStatusVerifyFaild = 3
}
