package com.fenrenor.wallet

import java.security.MessageDigest
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Redaction of diagnostic text: known secrets, seed phrases, addresses, onion hosts,
 * e-mails, hashes, tokens, IPs and amounts are replaced by salted pseudonyms, markers
 * or magnitude buckets. Listed public hosts and addresses are kept.
 */
object DiagRedact {

    private val PUBLIC_HOSTS = setOf(
        "seed.project.example", "wallet.project.example", "project.example", "explorer.project.example",
        "services.project.example", "api.project.example",
        "203.0.113.10", "203.0.113.11", "203.0.113.12", "127.0.0.1", "localhost",
        "hiddenservice.example",
    )

    private val PHRASE = Pattern.compile("\\b(?:[a-z]{3,8}[ \\t]+){11,}[a-z]{3,8}\\b")
    private val ADDRESS = Pattern.compile(
        "\\b(?:zkas|zkastest|zkasdev|zkassim|fenrenor|kaspa|kaspatest|kaspadev|kaspasim):[a-z0-9]{20,}",
        Pattern.CASE_INSENSITIVE)
    private val ONION = Pattern.compile("\\b[a-z2-7]{16,56}\\.onion\\b", Pattern.CASE_INSENSITIVE)
    private val EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+")
    private val HEX64 = Pattern.compile("\\b[0-9a-fA-F]{64}\\b")
    private val HEX = Pattern.compile("[0-9a-fA-F]{16,}")
    private val TOKEN = Pattern.compile("[A-Za-z0-9+_=-]{32,}")
    private val IPV4 = Pattern.compile("\\b(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\b")
    /**
     * The excluded leading characters stop an already bucketed amount such as "~1-10 ZKAS" or
     * "<0.001 ZKAS" from matching again.
     */
    private val MONEY = Pattern.compile(
        "(^|[^~\\w.<>=-])(-?\\d[\\d,_]*(?:\\.\\d+)?)\\s*(ZKAS|KAS|sompi|FC)\\b", Pattern.CASE_INSENSITIVE)

    /** Salt and known secrets used by [scrub] when no override is given. */
    @Volatile var salt: String = ""
    @Volatile var known: List<String> = emptyList()
    // Browser user-agent product tokens; a version string after one of these is not
    // taken for an IP.
    private val UA_PRODUCTS = listOf("Chrome", "Chromium", "CriOS", "Edg", "EdgA", "EdgiOS",
        "Edge", "Firefox", "FxiOS", "OPR", "Opera", "Version", "Safari", "AppleWebKit",
        "SamsungBrowser", "YaBrowser", "Electron", "Gecko", "Mobile")

    /**
     * The value is trimmed and lowercased, so "ABC " and "abc" share a pseudonym. The kind keeps
     * the same value apart across categories, and a different salt changes every pseudonym.
     */
    fun pseudonym(salt: String, kind: String, value: String): String {
        val d = MessageDigest.getInstance("SHA-256")
            .digest("$salt:$kind:${value.trim().lowercase()}".toByteArray())
        // Only the first 4 digest bytes are used, giving 8 hex characters.
        return (0 until 4).joinToString("") { "%02x".format(d[it].toInt() and 0xFF) }
    }

    /** Magnitude bucket floored at 1mZKAS — anything smaller redacts to `<0.001`.
     *  NaN/±infinity stay a labelled catch-all bucket. */
    fun bucketAmount(zkas: Double): String = when {
        zkas.isNaN() || zkas.isInfinite() -> "?"
        else -> {
            val a = kotlin.math.abs(zkas)
            val s = if (zkas < 0) "-" else ""
            when {
                // -0.0 equals 0.0, so zero never gets a sign.
                a == 0.0 -> "0"
                a < 0.001 -> s + "<0.001"
                a < 0.01 -> s + "0.001-0.01"
                a < 0.1 -> s + "0.01-0.1"
                a < 1.0 -> s + "0.1-1"
                a < 10.0 -> s + "1-10"
                a < 100.0 -> s + "10-100"
                a < 1_000.0 -> s + "100-1k"
                a < 10_000.0 -> s + "1k-10k"
                a < 100_000.0 -> s + "10k-100k"
                a < 1_000_000.0 -> s + "100k-1M"
                else -> s + ">=1M"
            }
        }
    }

    private fun replace(p: Pattern, s: String, f: (Matcher) -> String): String {
        val m = p.matcher(s); val sb = StringBuffer()
        // quoteReplacement keeps any '$' or '\' in the produced text literal.
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f(m)))
        m.appendTail(sb)
        return sb.toString()
    }

    private fun afterUaProduct(before: String) = UA_PRODUCTS.any { before.endsWith("$it/") }

    fun scrub(
        input: String, max: Int = 300,
        saltOverride: String? = null, knownOverride: List<String>? = null,
    ): String {
        val salt = saltOverride ?: salt
        val known = knownOverride ?: known
        var s = input
        // Known secrets go first so later patterns never split them. Entries shorter than 8
        // characters are ignored, and the "x:" result adds a ':' that opens the pattern pass
        // below.
        for (k in known) if (k.length >= 8 && s.contains(k)) s = s.replace(k, "x:" + pseudonym(salt, "secret", k))
        // Short text without digits, ':', '@', hex runs or onion hosts is returned as is.
        if (s.length >= 47 || s.any { it in '0'..'9' || it == ':' || it == '@' } || Regex("[a-fA-F]{16}").containsMatchIn(s) || ".onion" in s) {
            // Order matters: phrases, addresses and onion hosts are replaced before HEX and TOKEN
            // could cut them into pieces, and HEX64 runs before HEX so a 64-digit hash gets the h:
            // tag.
            s = PHRASE.matcher(s).replaceAll("[phrase]")
            s = replace(ADDRESS, s) { "addr:" + pseudonym(salt, "addr", it.group()) }
            s = replace(ONION, s) { if (it.group().lowercase() in PUBLIC_HOSTS) it.group() else "onion:" + pseudonym(salt, "host", it.group()) }
            s = EMAIL.matcher(s).replaceAll("[email]")
            s = replace(HEX64, s) { if (it.group().any(Char::isLetter)) "h:" + pseudonym(salt, "hash", it.group()) else it.group() }
            s = replace(HEX, s) { if (it.group().any(Char::isLetter)) "x:" + pseudonym(salt, "hex", it.group()) else it.group() }
            s = replace(TOKEN, s) {
                val v = it.group()
                // Here s is still the text this replace pass runs on, because the assignment
                // happens only after replace returns, so it.end() indexes the same string.
                val inOnion = s.startsWith(".onion", it.end()) &&
                    (v + ".onion").lowercase() in PUBLIC_HOSTS
                // needs both a digit and a letter; listed onion labels are kept
                if (!inOnion && v.any(Char::isDigit) && v.any(Char::isLetter)) "b:" + pseudonym(salt, "tok", v) else v
            }
            // Private ranges become lan:, other addresses ip:; listed hosts and
            // browser versions are kept.
            s = replace(IPV4, s) {
                val o1 = it.group(1).toInt(); val o2 = it.group(2).toInt()
                when {
                    it.group() in PUBLIC_HOSTS -> it.group()                        // listed host: keep
                    afterUaProduct(s.substring(0, it.start())) -> it.group()        // Chrome/124.0.6367.207
                    o1 > 255 || o2 > 255 -> it.group()                              // not an IPv4
                    else -> (if (o1 == 10 || o1 == 127 || (o1 == 192 && o2 == 168) ||
                        (o1 == 172 && o2 in 16..31) || (o1 == 169 && o2 == 254)) "lan:" else "ip:") +
                        pseudonym(salt, "ip", it.group())
                }
            }
            s = replace(MONEY, s) {
                // An amount that does not parse becomes NaN and buckets as "?". Example:
                // "150000000 sompi" gives 1.5 and becomes "~1-10 ZKAS".
                val amt = it.group(2).replace(",", "").replace("_", "").toDoubleOrNull() ?: Double.NaN
                val isSompi = it.group(3).equals("sompi", ignoreCase = true)
                val zkas = if (isSompi) amt / 1e8 else amt
                "${it.group(1)}~${bucketAmount(zkas)} ${if (isSompi) "ZKAS" else it.group(3).uppercase()}"
            }
            // The ellipsis is appended after cutting, so the result is at most max + 1 characters.
            if (s.length > max) s = s.substring(0, max) + "\u2026"
        }
        return s
    }
}
