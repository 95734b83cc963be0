/*
 * Holds a thumbnail URL with optional session details and decides whether the thumbnail is
 * virtual, meaning its URL host matches one fixed host and either isEndai is set or the session's
 * relatedWebsitesType is 3.
 */
package jp.co.prineza.myschedule.dto

import android.net.Uri

data class ThumbnailDTO(
        var thumbnailUrl: String? = null,
        var isEndai: Boolean = false,
        var sessionRelatedInfo: SessionRelatedInfo? = null) {

    val isVirtualThumb: Boolean
        get() {
            val virtualHostStr = "www.stream-hall.example"
            if (thumbnailUrl == null) {
                return false
            }
            val uri: Uri = Uri.parse(thumbnailUrl)
            // A URL without a host, such as a relative path, counts as not virtual.
            val thumbnailHost: String = uri.host ?: return false
            if (virtualHostStr != thumbnailHost) {
                return false
            }
            return if (sessionRelatedInfo == null) {
                isEndai
            } else sessionRelatedInfo!!.relatedWebsitesType == 3 || isEndai
        }

    data class SessionRelatedInfo(
            var title: String? = null,
            var relatedWebsitesType: Int? = null,
            var kaisaibi: String? = null,
            var beginTime: String? = null,
            var endTime: String? = null,
            var titleFlag: Int = 0,
            var playbuttonFlag: Int = 0,
            var statusFlag: Int = 0,
            var dateFlag: Int = 0) {

        var beginDatetime: String? = null
        var endDatetime: String? = null

        /**
         * Runs only at construction, so later changes to kaisaibi or the times leave these fields
         * stale.
         */
        init {
            // Kaisaibi "x/y" with beginTime "t" gives "x-y t", and a null kaisaibi leaves the
            // field null.
            beginDatetime = kaisaibi?.let { it.replace("/", "-") + " " + beginTime }
            endDatetime = kaisaibi?.let { it.replace("/", "-") + " " + endTime }
        }
    }
}
