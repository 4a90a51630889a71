/*
 * Holds the server addresses as companion-object strings, so callers read them as ServerUrls.Name
 * without creating an instance. Every entry except HomeBannerLink is built by appending a path to
 * BASE_PATH, so changing the host only means editing BASE_PATH.
 */
package com.alnovel.omgsys.constants

class ServerUrls {
    companion object {
        const val BASE_PATH = "https://app.example"
        /**
         * BASE_URL is the only entry that ends in a slash, and it names the common API root rather
         * than a single endpoint.
         */
        const val BASE_URL = "$BASE_PATH/api/"
        const val RecentlyWatched = "$BASE_PATH/api/videos/recently-added"
        const val MostWatched = "$BASE_PATH/api/videos/most-watched"
        const val Programs = "$BASE_PATH/api/programs"
        const val ProgramsLive = "$BASE_PATH/api/programs/live"
        const val ProgramsArchive = "$BASE_PATH/api/programs/archive"
        const val InterpretationOfDreams = "$BASE_PATH/api/pages/oneiromancy"
        const val PostComment = "$BASE_PATH/api/discussions"
        const val ProgramBroadCast = "$BASE_PATH/api/broadcast"
        const val HomeBannerLink = "https://www.twitch.tv/examplechannel?sr=a"
        const val TasbeehCount = "$BASE_PATH/api/sebha/show"
        const val TasbeehCountUpdater = "$BASE_PATH/api/sebha/update"
        const val TasbeehCountReset = "$BASE_PATH/api/sebha/reset"

        /**
         * From here on the values are plain vals, not const, so unlike those above they cannot be
         * used as annotation arguments or other compile-time constants.
         */
        val login_Url = "$BASE_PATH/api/login"
        val register_Url = "$BASE_PATH/api/register"
        val Forgot = "$BASE_PATH/api/forgot_password"
        val changePassword = "$BASE_PATH/api/account_settings/change-password"
        val Countries = "$BASE_PATH/api/countries"
        val update_Profile_Url = "$BASE_PATH/api/account_settings/update"
        val login_Social_Url = "$BASE_PATH/api/social_registration"
        val notifications_Url = "$BASE_PATH/api/notifications"
        val News = "$BASE_PATH/api/news"
        val Image_Galleries = "$BASE_PATH/api/image_galleries"
        val Applications = "$BASE_PATH/api/applications"
        val contactUs = "$BASE_PATH/api/pages/contact-us"
        val pageContactUs = "$BASE_PATH/api/pages/about-app"
        val aboutUS = "$BASE_PATH/api/pages/about"
        val PrayerTimes = "$BASE_PATH/api/pray"
        val prayTimeContent = "$BASE_PATH/api/salat/html"
        val ASK = "$BASE_PATH/api/pages/ask"
        /**
         * Ends in an empty search parameter, and the term is appended directly: adding abc gives
         * an address ending in programs?search=abc, with no encoding done here.
         */
        val search = "$BASE_PATH/api/programs?search="
        val Videos = "$BASE_PATH/api/videos"
    }
}
