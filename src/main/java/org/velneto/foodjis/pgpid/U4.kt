package org.velneto.foodjis.pgpid

import java.security.MessageDigest
import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * The u4 eid: made from a person's papers — surname, given names, birth date and birth country.
 *
 * The names are read the way they are compared: upper case, accents and marks folded, any run of
 * spaces, hyphens, apostrophes, dots or commas made one space. So the same person typed
 * differently gives the same eid. The body is a digest of the read names, the date and the
 * country code in [Eid]'s alphabet, then its check characters.
 */
object U4 {

    /** Why names were refused. */
    enum class Refusal {
        /** The surname or the given names read to nothing. */
        NO_NAMES,
        /** A name holds something other than letters and the separators names use. */
        NOT_TEXT,
    }

    /**
     * What [of] made of the papers: the body [u4] (null when refused or when the date or the
     * country is not one), the names as they are read, and why they were refused if they were.
     */
    data class Outcome(
        val u4: String?,
        val surnameAs: String?,
        val givenNamesAs: String?,
        val refusal: Refusal?,
    )

    /** A country by its ISO 3166 alpha-3 [code], with its [name] in the device's language. */
    data class Country(val code: String, val name: String)

    /** Characters of digest in a body; the two check characters follow. */
    private const val DIGEST = Eid.U4_BODY - 2

    /** Separators names may hold, besides spaces. */
    private const val SEPARATORS = "-'’.,"

    /** Every ISO 3166 country with an alpha-3 code, as the platform's [Locale] knows them. */
    val countries: List<Country> by lazy {
        Locale.getISOCountries().mapNotNull { two ->
            val place = Locale("", two)
            val code = runCatching { place.isO3Country }.getOrNull()?.takeIf { it.length == 3 }
                ?: return@mapNotNull null
            Country(code, place.displayCountry)
        }.distinctBy { it.code }.sortedBy { it.code }
    }

    /** The country of that exact alpha-3 code, or null. */
    fun country(code: String): Country? = countries.firstOrNull { it.code == code }

    /** The date of an ISO `yyyy-MM-dd` text; null when it is no date or lies in the future. */
    fun readBirthDate(iso: String): LocalDate? = try {
        LocalDate.parse(iso).takeIf { !it.isAfter(LocalDate.now()) }
    } catch (e: DateTimeParseException) {
        null
    }

    /** The u4 body of these papers, with the names as read; [countryCode] is an alpha-3 code. */
    fun of(surname: String, givenNames: String, birthIso: String, countryCode: String): Outcome {
        val surnameAs = read(surname)
        val givenAs = read(givenNames)
        val refusal = when {
            surnameAs == null || givenAs == null -> Refusal.NOT_TEXT
            surnameAs.isEmpty() || givenAs.isEmpty() -> Refusal.NO_NAMES
            else -> null
        }
        val born = readBirthDate(birthIso)
        val country = country(countryCode)
        val u4 = if (refusal == null && born != null && country != null) {
            body("$surnameAs\n$givenAs\n$born\n${country.code}")
        } else null
        return Outcome(u4, surnameAs?.ifEmpty { null }, givenAs?.ifEmpty { null }, refusal)
    }

    /** A name as it is read, or null when it is not text (digits, symbols, controls). */
    private fun read(name: String): String? {
        val folded = Normalizer.normalize(name, Normalizer.Form.NFKD).replace(Regex("\\p{M}+"), "")
        if (folded.any { !it.isLetter() && !it.isWhitespace() && it !in SEPARATORS }) return null
        return folded.uppercase(Locale.ROOT).split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    /** The first bits of the SHA-256 of [papers], five to a character, then the check characters. */
    private fun body(papers: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(papers.toByteArray(Charsets.UTF_8))
        val out = StringBuilder()
        for (i in 0 until DIGEST) {
            var v = 0
            for (b in i * 5 until i * 5 + 5) {
                v = (v shl 1) or ((digest[b / 8].toInt() shr (7 - b % 8)) and 1)
            }
            out.append(Eid.ALPHABET[v])
        }
        return Eid.sealed(out.toString())
    }
}
