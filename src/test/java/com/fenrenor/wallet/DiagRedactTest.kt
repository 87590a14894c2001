/*
 * Tests redaction in two ways. First, a line goes through the plugin's append call, and each kind
 * of sensitive field is checked for its expected tag or prefix. Then scrub is called directly for
 * the rules behind each case. The fixed salt keeps pseudonyms repeatable across calls.
 */
package com.fenrenor.wallet

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Redaction of every stored line, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class DiagRedactTest {
    private val phrase = "abandon ability able about above absent absorb abstract absurd abuse access accident"
    private val hash = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08"
    private val salt = "00112233445566778899aabbccddeeff"

    /**
     * The 1,000 is the length limit, high enough that none of these inputs is cut.
     */
    private fun scrub(s: String, known: List<String> = emptyList()) = DiagRedact.scrub(s, 1000, salt, known)

    @Test
    fun storedLinesAreScrubbedOfEveryKind() {
        TestProcess.fresh()
        val page = JsPage()
        // The known-secrets list is shared state, so the finally block empties it again.
        DiagRedact.known = listOf("hunter2-wallet-pass")
        try {
            val fields = JSONObject()
                .put("phrase", phrase)
                .put("addr", "zkas:qz8x7n4k2m9p3r5t6v7w8y9a0b1c2d3e4f5g6h")
                .put("onion", "expyuzz4wqqyqhjn.onion")
                .put("mail", "ann@example.org")
                .put("hash", hash)
                .put("hex", "deadbeefcafe0123456789")
                .put("token", "Ab3dEf6hIj9kLm2nOp5qRs8tUv1wXy4zAb7d")
                .put("public_ip", "8.8.8.8")
                .put("private_ip", "192.168.1.4")
                .put("amount", "150000000 sompi")
                .put("secret", "pass=hunter2-wallet-pass")
            page.call("append", JSONObject().put("lines", JSONArray(listOf(fields.toString()))))
            val stored = TestProcess.ring(page.activity).last()
            val expected = mapOf(
                "phrase" to "[phrase]", "addr" to "addr:", "onion" to "onion:", "mail" to "[email]", "hash" to "h:",
                "hex" to "x:", "token" to "b:", "public_ip" to "ip:", "private_ip" to "lan:", "amount" to "~1-10 ZKAS",
                "secret" to "pass=x:",
            )
            // Prefixes are compared rather than whole values because pseudonyms and bucket labels
            // carry more after the tag. The assertion message names the field and the value that
            // failed.
            expected.forEach { (k, v) -> assertTrue("$k: ${stored.getString(k)}", stored.getString(k).startsWith(v)) }
        } finally {
            DiagRedact.known = emptyList()
        }
    }

    @Test
    fun listedHostsAndBrowserVersionsStayAndPseudonymsFollowTheSalt() {
        // The listed host and localhost are expected back unchanged.
        assertEquals("node 203.0.113.10 and localhost", scrub("node 203.0.113.10 and localhost"))
        // A dotted browser version is not taken for an address.
        assertEquals("Chrome/124.0.6367.207 Mobile", scrub("Chrome/124.0.6367.207 Mobile"))
        // A first part above 255 cannot be an address octet, so this text stays as it is.
        assertEquals("version 999.1.2.3", scrub("version 999.1.2.3"))
        // The same salt and input give the same pseudonym, another salt gives a different one, and
        // the tag is ip: followed by pseudonym(salt, "ip", value).
        assertEquals(scrub("peer 8.8.8.8"), scrub("peer 8.8.8.8"))
        assertNotEquals(scrub("peer 8.8.8.8"), DiagRedact.scrub("peer 8.8.8.8", 1000, "ffeeddccbbaa99887766554433221100"))
        assertEquals(scrub("peer 8.8.8.8").removePrefix("peer "), "ip:" + DiagRedact.pseudonym(salt, "ip", "8.8.8.8"))
        // The first three sit in private or link-local blocks and become lan; the last lies just
        // past the 172.16/12 block and counts as public.
        assertEquals(listOf("lan", "lan", "lan", "ip"), listOf("10.1.1.1", "172.16.0.1", "169.254.3.3", "172.32.0.1").map { scrub(it).substringBefore(':') })
    }

    @Test
    fun amountsAreBucketedOnce() {
        // 12.5 lands in the 10-100 bucket and 5,000 sompi falls below 0.001 ZKAS. In -1,250 the
        // comma is read as a thousands mark, the sign is kept and the unit comes back upper-cased.
        // Scrubbing a bucketed label a second time leaves it as it is.
        assertEquals("sent ~10-100 ZKAS", scrub("sent 12.5 ZKAS"))
        assertEquals("fee ~<0.001 ZKAS", scrub("fee 5000 sompi"))
        assertEquals("lost ~-1k-10k KAS", scrub("lost -1,250 kas"))
        assertEquals("sent ~10-100 ZKAS", scrub(scrub("sent 12.5 ZKAS")))
        assertEquals("?", DiagRedact.bucketAmount(Double.NaN))
        assertEquals(">=1M", DiagRedact.bucketAmount(2e6))
    }

    @Test
    fun knownSecretsShortTextAndTruncation() {
        // The ten-letter listed secret is replaced, while the listed "short" stays.
        assertEquals("key x:" + DiagRedact.pseudonym(salt, "secret", "longsecret"), scrub("key longsecret", listOf("longsecret", "short")))
        assertEquals("say short", scrub("say short", listOf("short")))
        assertEquals("plain words", scrub("plain words"))
        // With a limit of 5, the first five characters are kept and an ellipsis is appended.
        assertEquals("12345\u2026", DiagRedact.scrub("123456789", 5))
    }
}
