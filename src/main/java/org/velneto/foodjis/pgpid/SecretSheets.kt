package org.velneto.foodjis.pgpid

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Locale

/**
 * One sensitive item written as text fragments, one per sheet.
 *
 * Either the bytes are cut into consecutive pieces that are all needed, or they are shared
 * with [Shamir] so that a threshold of the sheets is enough.
 *
 * Every fragment names its version, the count needed and its own index, so it can be
 * recognised on its own; it does still need the other fragments of the same set.
 */
object SecretSheets {

    /** Most bytes a single sheet may hold by default. */
    const val SHEET_MAX = 1672

    /** Most fragments an item gets; the index is a single hexadecimal character. */
    const val SPLIT_MAX = 16

    /** Fragments an item gets when nobody asks for a special number. */
    const val SHARED = 5

    /** Starts the body of a cut fragment. */
    private const val CUT_MARK = "**"

    /** Version whose fragments are always cut pieces that every one is needed. */
    const val CUT = 4

    /** Version written now: hexadecimal header, Base45 body. */
    const val BASE45 = 6

    /** A set of fragments that could not be read. */
    class Unreadable(val why: Why, val detail: String = "") : Exception(why.name)

    /** What made it unreadable, without the text to say it in. */
    enum class Why { MIXED, VERSION, MISSING, DECODE }

    /**
     * One fragment: `~`, the version, the needed count less one, the index, then the body.
     */
    class Fragment(
        val version: Int,
        /** Needed number less one; this is how it is written down. */
        val neededLessOne: Int,
        val index: Int,
        /** The part of the fragment after the header. */
        val body: String,
    ) {
        /**
         * Whether the fragments cut the secret up instead of sharing it.
         */
        val cut: Boolean get() = version == CUT || (version == BASE45 && body.startsWith(CUT_MARK))
    }

    /**
     * A header digit: decimal, from version 6 on also hexadecimal `A`-`F`; -1 otherwise.
     */
    private fun headDigit(c: Char, version: Int): Int {
        // Versions before 6 write header digits in decimal only, so a letter there gives -1.
        if (c.isAsciiDigit()) return c - '0'
        if (version >= BASE45 && c in 'A'..'F') return c - 'A' + 10
        return -1
    }

    /**
     * Whether fragments of this version can be assembled.
     */
    fun reads(version: Int): Boolean = version in 4..6

    /**
     * What one fragment says it is, or null if [text] does not start like a fragment.
     * Throws [Malformed] when the header is cut off or its digits are not readable.
     */
    @Throws(Malformed::class)
    fun parse(text: String): Fragment? {
        // Only `~` followed by a digit 1-9 marks a fragment; anything else yields null rather than
        // an error.
        if (text.length < 2 || text[0] != '~' || text[1] !in '1'..'9') return null
        val version = text[1] - '0'
        // From here the text counts as a fragment, so a header shorter than four characters throws
        // instead of giving null.
        if (text.length < 4) throw Malformed()
        val needed = headDigit(text[2], version)
        val index = headDigit(text[3], version)
        if (needed < 0 || index < 0) throw Malformed()
        // E.g. `~6A3…` gives version 6, needed less one 10 (so 11 needed) and index 3.
        return Fragment(version, needed, index, text.substring(4))
    }

    /**
     * A sheet would have to hold more bytes than allowed.
     */
    class TooLarge(val perSheet: Int, val most: Int = SHEET_MAX) :
        Exception("$perSheet bytes a sheet, $most at most")

    /**
     * [splits] fragments for the secret. When [threshold] reaches [splits] the secret is cut
     * into pieces, otherwise it is shared so that [threshold] fragments are enough.
     */
    @Throws(TooLarge::class)
    fun fragments(secret: ByteArray, splits: Int = SHARED, threshold: Int = 3,
                  random: SecureRandom = SecureRandom(),
                  sheetMax: Int = SHEET_MAX): List<String> {
        // Header: version, needed count less one, index, one character each.
        fun head(needed: Int, index: Int) = "~%d%X%X".format(Locale.ROOT, BASE45, needed - 1, index)

        /**
         * At least three fragments, and at most sixteen because the index is a single hexadecimal
         * character.
         */
        require(splits in 3..SPLIT_MAX) { "splits" }
        /**
         * A threshold above the split count means every fragment is needed, the same as one equal
         * to it.
         */
        val needed = threshold.coerceAtMost(splits)
        require(needed >= 2) { "threshold" }
        /**
         * Cut only when every fragment is needed; any lower threshold shares instead.
         */
        val cut = splits == needed
        // A cut piece holds its share of the bytes, a shared fragment holds all of them.
        val perSheet = if (cut) (secret.size + splits - 1) / splits else secret.size
        /**
         * E.g. 100 bytes in 5 cut pieces give (100 + 4) / 5 = 20 bytes a sheet; shared, every
         * sheet holds all 100.
         */
        if (perSheet > sheetMax) throw TooLarge(perSheet, sheetMax)

        if (cut) {
            // Every piece but the last gets the rounded-down share and the last also takes the
            // remainder; with fewer bytes than splits the earlier pieces are empty.
            val every = secret.size / splits
            return List(splits) { i ->
                val start = i * every
                val one = secret.copyOfRange(start, if (i == splits - 1) secret.size else start + every)
                try {
                    // The `**` after the header is what tells a version 6 cut piece from a share.
                    head(needed, i) + CUT_MARK + Base45.encode(one)
                } finally {
                    // The copy is cleared even when encoding throws.
                    one.fill(0)
                }
            }
        }

        /**
         * Share numbers are random in 1..255 and have nothing to do with the sheet index.
         */
        val shares = Shamir.split(secret, needed, splits, random)
        return try {
            // Each body starts with its share number as two hexadecimal digits, since the index
            // alone does not give it back; e.g. needed 3 at index 4 gives the header `~624`.
            shares.keys.sorted().mapIndexed { i, x ->
                head(needed, i) + "%02X".format(Locale.ROOT, x) + Base45.encode(shares.getValue(x))
            }
        } finally {
            // Clear the shares so the secret does not linger on the heap.
            for (one in shares.values) one.fill(0)
        }
    }

    /** QR error correction for a fragment: `L` for a shared fragment, `M` otherwise. */
    @Throws(Malformed::class)
    fun correction(fragment: String): Char {
        // A text that is no fragment at all gets `M`; a fragment with a broken header still
        // throws.
        val parsed = parse(fragment)
        return if (parsed != null && !parsed.cut) 'L' else 'M'
    }

    /** Whether the fragment is of version 6. */
    fun compact(fragment: String): Boolean = fragment.startsWith("~6")

    /** Gathers the fragments of one secret. */
    class Collector {
        /** `-1` until the first one is taken. */
        var version = -1
            private set
        private var neededLessOne = -1
        private var cut: Boolean? = null
        private val parts = arrayOfNulls<String>(SPLIT_MAX)

        val got get() = parts.count { it != null }

        /** Null as long as no fragment has been taken. */
        val needed: Int? get() = neededLessOne.takeIf { it >= 0 }?.plus(1)

        /** Whether enough fragments are there for [assemble]. */
        val complete: Boolean get() = needed?.let { got >= it } == true

        /** Takes one scanned text; throws when it belongs to another set than those before. */
        @Throws(Malformed::class, Unreadable::class)
        fun take(text: String): Taken {
            val one = parse(text) ?: return Taken.NOT_A_FRAGMENT
            // The first fragment taken fixes version, needed count and kind for the whole set;
            // later ones must match all three.
            if (version < 0) version = one.version
            if (neededLessOne < 0) neededLessOne = one.neededLessOne
            if (cut == null) cut = one.cut
            if (one.version != version || one.neededLessOne != neededLessOne ||
                one.cut != cut) throw Unreadable(Why.MIXED)
            if (one.index !in parts.indices) throw Malformed()
            // A second fragment at the same index is ignored without comparing its body.
            if (parts[one.index] != null) return Taken.ALREADY_HELD
            parts[one.index] = one.body
            return Taken.NEW
        }

        /** The missing fragments in the needed count, numbered from 1. */
        fun missing(): List<Int> = needed?.let { most ->
            (0 until most).filter { parts[it] == null }
        }?.map { it + 1 } ?: emptyList()

        /** The fragments as the one secret again. */
        @Throws(Unreadable::class)
        fun assemble(): ByteArray {
            // Checked first, so an unknown version is reported as such even when enough fragments
            // are there.
            if (!reads(version)) throw Unreadable(Why.VERSION, version.toString())
            val needed = this.needed ?: throw Unreadable(Why.MISSING)
            if (got < needed) throw Unreadable(Why.MISSING, missing().joinToString(", "))
            // Version 4 joins the pieces before decoding, so a piece may end in the middle of an
            // encoded group.
            return if (version == CUT) {
                // All pieces in index order form one Base64url text.
                val all = StringBuilder()
                for (part in parts) if (part != null) all.append(part)
                Base64Url.decode(all) ?: throw Unreadable(Why.DECODE)
            } else if (cut == true) {
                val out = ByteArrayOutputStream()
                for (i in 0 until needed) {
                    val part = parts[i] ?: throw Unreadable(Why.MISSING, missing().joinToString(", "))
                    val one = Base45.decode(part.substring(CUT_MARK.length)) ?: throw Unreadable(Why.DECODE)
                    out.write(one)
                    one.fill(0)
                }
                out.toByteArray()
            } else combine(version == BASE45)
        }

        /**
         * Reads the shares, each headed by its number: two hexadecimal digits before a Base45
         * body, or three decimal digits before a Base64url body.
         */
        @Throws(Unreadable::class)
        private fun combine(base45: Boolean): ByteArray {
            val shares = LinkedHashMap<Int, ByteArray>()
            try {
                for (one in parts) {
                    one ?: continue
                    // Header width: two hexadecimal digits before Base45, three decimal digits
                    // before Base64url.
                    val width = if (base45) 2 else 3
                    val x = one.take(width)
                    // A body shorter than the header gives a shorter `x` and is rejected here.
                    if (x.length != width || !x.all {
                            it.isAsciiDigit() || base45 && it in 'A'..'F'
                        }) throw Unreadable(Why.DECODE)
                    val number = x.toInt(if (base45) 16 else 10)
                    // Share numbers are 1..255 as [Shamir] makes them; zero and larger values are
                    // refused.
                    if (number !in 1..255) throw Unreadable(Why.DECODE)
                    // Two fragments with the same share number keep only the later one.
                    shares[number] = (if (base45) Base45.decode(one.substring(width))
                        else Base64Url.decode(one.substring(width)))
                        ?: throw Unreadable(Why.DECODE)
                }
                // Every share held goes in, which may be more than the needed count; shares of
                // different sizes also end up as DECODE.
                return runCatching { Shamir.combine(shares) }.getOrElse {
                    // Shares that do not fit together cannot be combined.
                    throw Unreadable(Why.DECODE)
                }
            } finally {
                // Clear the decoded shares so the secret does not linger on the heap.
                for (one in shares.values) one.fill(0)
            }
        }

        /** Forgets every fragment taken. */
        fun clear() {
            // With the version back at -1 the next fragment may start a set of any kind.
            version = -1
            neededLessOne = -1
            cut = null
            parts.fill(null)
        }
    }

    /** What [Collector.take] did with the text. */
    enum class Taken {
        /** A new fragment. */
        NEW,

        /** Already got, scanning again changes nothing. */
        ALREADY_HELD,

        /** Not a fragment at all. */
        NOT_A_FRAGMENT,
    }

    private fun Char.isAsciiDigit() = this in '0'..'9'

    /** Thrown by [parse] for texts which carry the fragment mark but an unreadable header. */
    class Malformed : Exception("unreadable fragment")
}
