package com.github.ixtavan.bifrostv.data

import java.io.Serializable

/**
 * One match entry of a routing rule. The type is the index in the editor's input type list: 0 IP
 * address, 1 CIDR, 2 GeoIP, 3 domain keyword, 4 sub-domain, 5 regexp, 6 GeoSite, 7 full domain.
 */
data class MatchItem(var type: Int, var content: String) : Serializable {

    /** The rule field the entry goes under. */
    val fieldName: String
        get() = if (Rule.MATCH_IP.contains(type)) "ip" else "domain"

    /** The entry as the core reads it, with its prefix. */
    fun toFormatted(): String = when (type) {
        2 -> "geoip:$content"
        4 -> "domain:$content"
        5 -> "regexp:$content"
        6 -> "geosite:$content"
        7 -> "full:$content"
        else -> content
    }
}
