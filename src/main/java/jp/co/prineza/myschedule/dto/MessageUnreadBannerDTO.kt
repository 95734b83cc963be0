/*
 * Carries two counts that default to zero and a banner update string that defaults to empty.
 */
package jp.co.prineza.myschedule.dto

data class MessageUnreadBannerDTO(val messageNumber: Int = 0,
                                  val contactNumber: Int = 0,
                                  val bannerUpdate: String = "")
