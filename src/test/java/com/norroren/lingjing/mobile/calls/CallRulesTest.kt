/*
 * Checks the pure rule objects without Android: the CallTransitions state table and its media
 * conditions, and the validation, ownership and freshness rules of two navigation policies. sha256
 * produces lowercase hex, and tag is the hash of account-1, which the owns rules compare with.
 */
package com.norroren.lingjing.mobile.calls

import com.norroren.lingjing.mobile.calls.CallTransitions.*
import com.norroren.lingjing.mobile.calls.CapabilityRadarNavigationPolicy as Radar
import com.norroren.lingjing.mobile.calls.InsightNotificationNavigationPolicy as Insight
import java.security.MessageDigest
import org.junit.Assert.*
import org.junit.Test

class CallRulesTest {
  private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
  private val tag = sha256("account-1")
  private val digest = sha256("proposal")

  @Test
  fun callTransitions_tableAndTerminalStates() {
    // Each live state maps to the states it may move to; declined, missed, failed and ended have
    // no successors.
    val next = mapOf("received" to "ringing failed missed declined", "ringing" to "accepted declined missed failed",
      "accepted" to "connecting failed ended", "connecting" to "connected failed ended", "connected" to "ended failed")
      .mapValues { it.value.split(" ") }
    val states = next.keys + listOf("declined", "missed", "failed", "ended")
    // Empty and unknown states count as terminal, and neither allows any move.
    for (from in states + listOf("", "unknown")) {
      assertEquals(from, from !in next, terminal(from))
      for (to in states) assertEquals("$from -> $to", next[from]?.contains(to) == true, allows(from, to))
    }
    assertFalse(allows(null, "ringing"))
  }

  @Test
  fun callTransitions_mediaRules() {
    // Media may start only from accepted or connecting, with the flag set and the third argument
    // above the fourth; equal values (10, 10) fail.
    assertTrue(canStartMedia("accepted", true, 11, 10) && canStartMedia("connecting", true, 11, 10))
    assertFalse(canStartMedia("accepted", false, 11, 10) || canStartMedia("accepted", true, 10, 10) ||
      canStartMedia("ringing", true, 11, 10) || canStartMedia("connected", true, 11, 10))
    // Reuse requires a live state and the flag set, with either the third or the fourth argument
    // above the fifth.
    assertTrue(canReuseMedia("accepted", true, 11, 0, 10) && canReuseMedia("connected", true, 0, 11, 10))
    assertFalse(canReuseMedia("connected", true, 11, 10, 10) || canReuseMedia("connected", false, 0, 11, 10) ||
      canReuseMedia("ended", true, 11, 11, 10))
  }

  @Test
  fun capabilityRadarPolicy_validOwnsFresh() {
    // Ids may hold letters, digits, ":", "_", "." and "-" up to 160 characters ("P1:a_b.c-" is 9,
    // plus 151, makes 160). A leading "." or "-", a "/", or 161 characters are refused.
    assertTrue(Radar.valid("p", digest, tag) && Radar.valid("P1:a_b.c-" + "x".repeat(151), digest, tag))
    for (id in listOf("", ".p", "-p", "p/1", "p" + "x".repeat(160), null)) assertFalse("$id", Radar.valid(id, digest, tag))
    // The digest must be exactly 64 lowercase hex characters.
    for (bad in listOf(digest.uppercase(), digest.drop(1), digest + "0", digest.dropLast(1) + "g")) {
      assertFalse(bad, Radar.valid("p", bad, tag) || Radar.valid("p", digest, bad))
    }
    // owns hashes the UTF-8 bytes of the account, so non-ASCII names work. Comparison is
    // case-sensitive, and an empty account or a null tag is refused.
    assertTrue(Radar.owns(tag, "account-1") && Radar.owns(sha256("账户"), "账户"))
    assertFalse(Radar.owns(tag, "account-2") || Radar.owns(tag.uppercase(), "account-1") || Radar.owns(tag, "") || Radar.owns(null, "account-1"))
    val day = 86_400_000L
    // Fresh means within one day from creation, with the end excluded; future-dated and zero
    // creation times are refused.
    assertTrue(Radar.fresh(1_000, 1_000) && Radar.fresh(1_000, 1_000 + day - 1))
    assertFalse(Radar.fresh(1_000, 1_000 + day) || Radar.fresh(1_000, 999) || Radar.fresh(0, 1_000))
  }

  @Test
  fun insightPolicy_validOwnsFresh() {
    fun valid(type: String = "proactive_insight", channel: String = "push", id: String? = "i-1", space: String? = "space-1", hash: String = tag) =
      Insight.valid(type, channel, id, space, hash)
    // Insight ids may be 160 characters, and a space id may start with "-", which radar ids may
    // not.
    assertTrue(valid() && valid(channel = "call", id = ":i_" + "x".repeat(157), space = "-s"))
    assertFalse(valid(type = "capability_radar_proposal") || valid(channel = "sms") || valid(hash = tag.uppercase()))
    for (id in listOf("", "i.1", "i 1", "x".repeat(161), null)) assertFalse("$id", valid(id = id) || valid(space = id))
    assertTrue(Insight.owns(tag, "account-1", "space-1", "space-1"))
    assertFalse(Insight.owns(tag, "account-1", "space-1", "space-2") || Insight.owns(tag, "account-1", null, null) ||
      Insight.owns(tag, "account-2", "space-1", "space-1"))
    // Insights stay fresh for 15 minutes, with the end excluded; negative creation times are
    // refused.
    val window = 900_000L
    assertTrue(Insight.fresh(1_000, 1_000 + window - 1))
    assertFalse(Insight.fresh(1_000, 1_000 + window) || Insight.fresh(1_000, 999) || Insight.fresh(-5, 1_000))
  }
}
