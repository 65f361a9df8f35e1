/*
 * Gives Room access to rows in the rule table, which are looked up and removed by integer id.
 */
package com.github.ixtavan.bifrostv.data.source.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Transaction
import android.arch.persistence.room.Update

import com.github.ixtavan.bifrostv.data.Rule

@Dao
interface RuleDao {

    /**
     * The query has no ORDER BY, so callers get SQLite's row order rather than idx order.
     */
    @Query("SELECT * FROM rule")
    @Transaction
    fun getRules(): MutableList<Rule>

    /**
     * Returns null when no rule has this id; deleteRuleById likewise returns 0 for an unknown id.
     */
    @Query("SELECT * FROM rule WHERE id = :ruleId")
    @Transaction
    fun getRuleById(ruleId: Int): Rule?

    @Query("DELETE FROM rule WHERE id = :ruleId")
    @Transaction
    fun deleteRuleById(ruleId: Int): Int

    /**
     * REPLACE replaces any stored rule that has the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRule(rule: Rule)

    /**
     * Rules are matched by primary key, and those with no stored row are skipped, so new rules
     * must go through insertRule.
     */
    @Update
    fun updateRules(rules: MutableList<Rule>)
}
