package com.github.ixtavan.bifrostv.data

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

/**
 * A custom routing rule, stored as the "rule" table. Its match entries live in [list]; the stored
 * column [matchList] is their JSON text, read from and written to [list].
 */
@Entity(tableName = "rule")
class Rule(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var idx: Int = Integer.MAX_VALUE,
    var name: String = "",
    var type: String = "field",
    var outboundTag: String = OUTBOUND_TAG_LIST[0],
    var network: String = "",
    var port: String = "",
    matchList: String = "[]"
) : Serializable {

    @Ignore
    var list: List<MatchItem> = parseMatchList(matchList)

    var matchList: String
        get() = JSONArray().also { array ->
            list.forEach { array.put(JSONObject().put("type", it.type).put("content", it.content)) }
        }.toString()
        set(value) {
            list = parseMatchList(value)
        }

    /** A rule needs a name, a known outbound, a valid port and at least one match entry. */
    fun check(): Boolean = name.isNotBlank() && OUTBOUND_TAG_LIST.contains(outboundTag)
            && checkPort(port) && list.isNotEmpty()

    /** The rule as a routing rule of the core's config. */
    fun toJson(): JSONObject {
        val json = JSONObject().put("type", type).put("outboundTag", outboundTag)
        if (network.isNotBlank()) json.put("network", network)
        if (port.isNotBlank()) json.put("port", port)
        list.groupBy { it.fieldName }.forEach { (field, items) ->
            json.put(field, JSONArray(items.map { it.toFormatted() }))
        }
        return json
    }

    companion object {
        val MATCH_IP = listOf(0, 1, 2)
        val OUTBOUND_TAG_LIST = listOf("proxy", "direct", "block")
        val NETWORK_LIST = listOf("", "tcp", "udp", "tcp,udp")

        /** Blank, or comma-separated ports and ranges such as "53,443,1000-2000". */
        fun checkPort(port: String): Boolean = port.isBlank() || port.split(",").all { part ->
            val bounds = part.trim().split("-").map { it.trim().toIntOrNull() }
            bounds.size in 1..2 && bounds.all { it != null && it in 1..65535 }
                    && bounds.first()!! <= bounds.last()!!
        }

        private fun parseMatchList(json: String): MutableList<MatchItem> {
            val array = if (json.isBlank()) JSONArray() else JSONArray(json)
            return (0 until array.length()).map { array.getJSONObject(it) }
                    .map { MatchItem(it.getInt("type"), it.getString("content")) }.toMutableList()
        }
    }
}
