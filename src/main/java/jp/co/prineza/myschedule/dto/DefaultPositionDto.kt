/*
 * Carries three optional position strings, and all of them default to null.
 */
package jp.co.prineza.myschedule.dto

data class DefaultPositionDto(
        val chair: String? = null,
        val speaker: String? = null,
        val coAuthor: String? = null
)
