/*
 * Holds ad banner data, made up of a result code and two optional banner groups: a full ad and an
 * edge banner. Each group has a banner list, an interval and a last-modified string. Each banner
 * converts its scheme type and value into a link string, and derives plain file names from its
 * image paths.
 */
package jp.co.prineza.myschedule.dto

class AdBannersDto(val webResult: Int = 0,
                   val fullAd: AdBannerAndConfig? = null,
                   val edgeBanner: AdBannerAndConfig? = null) {

    class AdBannerAndConfig(var adBannerList : List<AdBanner>? = null,
                            var intervalTime: Int = 0,
                            var lastModified : String? = null)

    class AdBanner(var id: Int? = 0,
                   var sort : Int? = 0,
                   var image : String? = "",
                   var imageTabPortrail : String? = "",  //タブレット縦
                   var imageTabLandscape : String? = "",  //タブレット横
                   var startDate: String? = "",
                   var endDate: String? = "",
                   var schemeType: String? = "",
                   var schemeValue: String? = "",
                   var modified: String? = "") {

        fun getUrl() : String {
            // A null or empty scheme type always gives an empty link.
            if(schemeType.isNullOrEmpty()) {
                return ""
            }

            return schemeType?.let { scheme->
                when(scheme) {
                    SCHEME_TYPE_SESSION -> {
                        if(schemeValue.isNullOrEmpty()) {
                            ""
                        } else {
                            "$scheme://${schemeValue}"
                        }
                    }
                    // The highlight type ignores schemeValue and always links to index 0.
                    SCHEME_TYPE_HIGHLIGHT -> {
                        "${scheme}://0"
                    }
                    SCHEME_TYPE_URL -> {
                        // The url type returns schemeValue unchanged, and a null value becomes "".
                        schemeValue ?: ""
                    }
                    else -> {
                        ""
                    }
                }
            }?: ""
        }

        fun getFileName(imagePath: String?) : String {
            return imagePath?.let{
                // Keeps the text after the last "/"; for example, "img/ad/b1.png" gives "b1.png",
                // a path with no "/" comes back whole, and a trailing "/" gives "".
                imagePath.split("/").last()
            } ?: ""
        }

        fun getImageFileName() : String {
            return getFileName(image)
        }

        fun getImageTabPortrailFileName() : String {
            return getFileName(imageTabPortrail)
        }

        fun getImageTabLandscapeFileName() : String {
            return getFileName(imageTabLandscape)
        }
    }

    companion object {
        const val SCHEME_TYPE_SESSION = "session"
        const val SCHEME_TYPE_HIGHLIGHT = "highlight"
        const val SCHEME_TYPE_URL = "url"
    }
}
