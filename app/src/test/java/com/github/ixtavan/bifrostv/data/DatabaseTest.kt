/*
 * Checks the app database's DAOs under Robolectric by writing rows, reading them back, and
 * checking order, updates, replacement and deletion. Each test gets the database singleton for its
 * own fresh application. The after-test hook closes and clears that singleton, so the next test
 * opens a new database instead of reusing a closed one.
 */
package com.github.ixtavan.bifrostv.data

import com.github.ixtavan.bifrostv.TestSupport
import com.github.ixtavan.bifrostv.data.source.local.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    /**
     * This is a getter rather than a stored value, so every access calls getInstance and picks up
     * the instance made after the last reset.
     */
    private val db get() = AppDatabase.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = TestSupport.resetDatabase()

    @Test
    fun profilesRoundTrip() {
        val dao = db.profileDao()
        dao.insertProfile(Profile(name = "a", protocol = Profile.PROTOCOL_VMESS, host = "h", port = "443", vmessUserId = "u"))
        dao.insertProfile(Profile(name = "b", protocol = Profile.PROTOCOL_SOCKS, socksAuth = true))
        val stored = dao.getProfiles()
        // The names come back as a then b. This matches the insertion order of the two rows.
        assertEquals(listOf("a", "b"), stored.map { it.name })
        // The database assigns the id, so it is copied from the stored row. The test then compares
        // against a Profile built with only the inserted fields, which checks that every other
        // field kept its default through the round trip.
        assertEquals(Profile(id = stored[0].id, name = "a", protocol = Profile.PROTOCOL_VMESS, host = "h", port = "443", vmessUserId = "u"), stored[0])

        // updateProfiles takes a list; here it renames the second row and also sets its idx to 0.
        dao.updateProfiles(mutableListOf(stored[1].copy(idx = 0, name = "b2")))
        dao.updateProfileTraffic(stored[0].id, 10, 20)
        assertEquals("b2", dao.getProfileById(stored[1].id)!!.name)
        // updateProfileTraffic(id, 10, 20) writes tx = 10 and rx = 20 for that row only.
        assertEquals(10L to 20L, dao.getProfileById(stored[0].id)!!.let { it.tx to it.rx })

        // deleteProfileById returns the number of rows removed: 1 for an id that exists.
        assertEquals(1, dao.deleteProfileById(stored[0].id))
        assertNull(dao.getProfileById(stored[0].id))
    }

    @Test
    fun rulesRoundTrip() {
        val dao = db.ruleDao()
        // matchList is stored as JSON text, and rule.list reads it back as MatchItem objects. Here
        // the text decodes to MatchItem(2, "private").
        dao.insertRule(Rule(idx = 1, name = "r", outboundTag = "direct", port = "53",
                matchList = """[{"type":2,"content":"private"}]"""))
        val rule = dao.getRules().single()
        assertEquals(listOf(MatchItem(2, "private")), rule.list)
        assertEquals("53", rule.port)

        // Assigning rule.list and saving with updateRules writes the new items back into stored
        // form, as the re-read at the next lines shows.
        rule.list = listOf(MatchItem(4, "example.com"))
        rule.name = "r2"
        dao.updateRules(mutableListOf(rule))
        val updated = dao.getRuleById(rule.id)!!
        assertEquals("r2", updated.name)
        assertEquals(listOf(MatchItem(4, "example.com")), updated.list)

        dao.deleteRuleById(rule.id)
        assertNull(dao.getRuleById(rule.id))
    }

    @Test
    fun keyValueStoreKeepsOneValuePerKey() {
        val dao = db.kvDao()
        // A second put with the same key replaces the value rather than adding a row, so get
        // returns "2". A key never stored gives null.
        dao.put(KeyValuePair("k", "1"))
        dao.put(KeyValuePair("k", "2"))
        assertEquals("2", dao.get("k")!!.value)
        assertNull(dao.get("missing"))
    }

    @Test
    fun recordsComeNewestFirstAndClear() {
        val dao = db.recordDao()
        // The times are inserted out of order (1, 3, 2). getRecords(2) returns the two newest by
        // time, 3 then 2, which shows both the limit and the newest-first order.
        for (time in listOf(1L, 3L, 2L)) {
            dao.insertRecord(TrafficRecord(time = time, uid = 1, tag = "proxy", network = "tcp",
                    protocol = "tls", address = "a:443", addressFamily = 4, packages = "p"))
        }
        assertEquals(listOf(3L, 2L), dao.getRecords(2).map { it.time })
        dao.deleteAll()
        assertEquals(0, dao.getRecords(10).size)
    }
}
