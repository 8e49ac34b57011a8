package org.velneto.foodjis.pgpid

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.velneto.foodjis.R

/**
 * Turns a [Cert] into what the screens show — names, lines, colours.
 */
object CertDisplay {

    /** Dates as yyyy-MM-dd, whatever the device's locale. */
    private val isoDate = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)

    /** How a cert is named: the person's name, else their address, else their id-string, else the fingerprint. */
    fun name(c: Cert): String =
        VCard.fullName(c) ?: c.primaryEmail ?: c.eid ?: c.fingerprint

    /** The line at the top of someone's fiche: their main address, else any address, else a user id, else the id-string, else the fingerprint. */
    fun title(c: Cert): String =
        c.primaryEmail ?: c.emails.firstOrNull() ?: c.standingUserIds.firstOrNull() ?: c.eid ?: c.fingerprint

    /**
     * How someone's email addresses read on their fiche: their main one first, then the rest as
     * they are. The main one is marked.
     */
    fun addresses(c: Cert, actions: Boolean = false): List<Row> {
        // The main address leads even if it is missing from emails. Duplicates among the other
        // addresses are kept, and with no main address this is just emails.
        val ordered = listOfNotNull(c.primaryEmail) +
            c.emails.filter { it != c.primaryEmail }
        return ordered.map { e ->
            val uid = uidCarrying(c, e)
            Row("", e, "✉", badge = e == c.primaryEmail, link = "mailto:$e",
                action = if (uid == null) null else revoke(actions, uid),
                glyphAction = if (uid == null) null else putForward(actions, e != c.primaryEmail, uid))
        }
    }

    /** The action that makes an address the main one, offered only for those that aren't. */
    private fun putForward(actions: Boolean, offered: Boolean, target: String): Action? =
        if (actions && offered) Action(Words.of(R.string.fiche_primary), act = Act.PRIMARY, target = target) else null

    /** The UID an address is written in, to take back when you take the address back — null when none is. */
    fun uidCarrying(c: Cert, mail: String): String? = c.standingUserIds.firstOrNull { addressIn(it) == mail }

    /** The dot line under the name: the id-string, then how much the reading trusts it. */
    fun subtitle(c: Cert): String =
        listOfNotNull(c.eid, validity(c)).joinToString("  ·  ")

    /** Whether the key is usable, in one word. */
    fun validity(c: Cert): String = when (c.validity) {
        Validity.CERTIFIED -> Words.of(R.string.validity_certified)
        Validity.UNCERTIFIED -> Words.of(R.string.validity_uncertified)
        Validity.EXPIRED -> Words.of(R.string.validity_expired)
        Validity.REVOKED -> Words.of(R.string.validity_revoked)
        Validity.BROKEN -> Words.of(R.string.validity_broken)
        // A dash rather than a word, since nothing is known.
        Validity.UNKNOWN -> "—"
    }

    /** The addresses on one line, else the first user id, else the fingerprint. */
    fun addressLine(c: Cert): String = when {
        // Only the address text is used here, so no actions are asked for.
        c.emails.isNotEmpty() -> addresses(c).joinToString("  ·  ") { it.value }
        c.standingUserIds.isNotEmpty() -> c.standingUserIds.first()
        else -> c.fingerprint
    }

    /**
     * The one-word verdict as a single letter.
     */
    fun verdictLetter(c: Cert): String = when (c.validity) {
        Validity.CERTIFIED -> "C"
        Validity.UNCERTIFIED -> "U"
        Validity.EXPIRED -> "E"
        Validity.REVOKED -> "R"
        Validity.BROKEN -> "B"
        Validity.UNKNOWN -> "·"
    }

    /** The fill colour a Verdict is drawn in. */
    fun verdictBackground(c: Cert): Int = verdictBackground(c.validity)

    fun verdictBackground(v: Validity): Int = when (v) {
        Validity.CERTIFIED -> R.color.verdict_certified
        Validity.UNCERTIFIED -> R.color.verdict_uncertified
        Validity.EXPIRED -> R.color.verdict_expired
        Validity.REVOKED -> R.color.verdict_revoked
        Validity.BROKEN -> R.color.verdict_broken
        Validity.UNKNOWN -> R.color.verdict_unknown
    }

    /** The ink a Verdict is drawn in on its fill. */
    fun verdictForeground(c: Cert): Int = verdictForeground(c.validity)

    fun verdictForeground(v: Validity): Int = when (v) {
        Validity.CERTIFIED -> R.color.verdict_certified_ink
        Validity.UNCERTIFIED -> R.color.verdict_uncertified_ink
        Validity.EXPIRED -> R.color.verdict_expired_ink
        Validity.REVOKED -> R.color.verdict_revoked_ink
        Validity.BROKEN -> R.color.verdict_broken_ink
        Validity.UNKNOWN -> R.color.verdict_unknown_ink
    }

    /** The fingerprint as it is read out loud: groups of four hex digits. */
    fun fingerprint(c: Cert): String =
        c.fingerprint.uppercase(Locale.ROOT).chunked(4).joinToString(" ")

    /** The certifications as one row, with a row for each certifier folded under it. */
    fun certifications(
        signers: List<CertSigs.Certifier>,
        mine: (CertSigs.Certifier) -> Boolean = { false },
    ): List<Row> {
        // With no certifiers there is no header row at all, rather than one that reads 0.
        if (signers.isEmpty()) return emptyList()
        val rows = signers.map { s ->
            val who = s.name ?: (s.email ?: s.eid ?: Words.of(R.string.fiche_not_held))
            Row("", listOf(s.keyId, date(s.created), who).joinToString(" · "),
                mono = true,
                ink = if (s.self) R.color.base_content_muted else null,
                opens = s.fingerprint ?: s.keyId,
                action = if (s.self || !mine(s)) null
                    else Action(Words.of(R.string.fiche_uncertify), act = Act.UNCERTIFY, target = s.keyId))
        }
        // The header's value is the number of certifiers, with their rows folded under it.
        return listOf(Row(Words.of(R.string.fiche_certifications), signers.size.toString(), folds = rows))
    }

    /** A date as yyyy-MM-dd, or a dash when there is none. */
    fun date(d: Date?): String =
        if (d == null) "—" else isoDate.format(d) ?: "—"

    /**
     * The rows at the top of a fiche: the id-string, the certificate, how long it is good for,
     * and whether it is revoked or broken.
     */
    fun head(
        c: Cert,
        actions: Boolean = false,
        now: Date = Date(),
        /** Learnt for how long a new key lives, for one that says nothing of its own. */
        lent: AutoExpire? = null,
    ): List<Row> = buildList {
        add(Row(Words.of(R.string.fiche_eid), c.eid ?: "—", mono = true))
        // The fingerprint's case is kept here, unlike in fingerprint().
        add(Row(Words.of(R.string.fiche_certificate), "0x" + c.fingerprint, mono = true))
        // A key without an end date of its own gets the learnt lifetime, counted in days from its creation.
        val expires = c.expires ?: lent?.let { Date(c.created.time + it.days * 86_400_000L) }
        // Only a learnt lifetime is set in italics; a key that states its own end date never is.
        val auto = c.expires == null && expires != null
        val shown = if (auto) {
            date(c.created) + " → " + Words.of(R.string.fiche_auto_expiry, date(expires))
        } else {
            lifetime(c)
        }
        // A learnt end date that has passed turns red just as a written one does; an end date
        // equal to now is not yet stale.
        val stale = expires != null && expires.before(now)
        // The colour and italic start just past "→ ", on the end date alone. Both shapes of the
        // line hold the arrow: with a 10-character start date the arrow sits at index 11, so from
        // is 13.
        val from = shown.indexOf('→') + 2
        add(Row(Words.of(R.string.fiche_validity), shown,
            ink = if (stale) R.color.error else null,
            inkFrom = if (stale) from else 0,
            italicFrom = if (auto) from else -1,
            action = moveExpiry(actions)))
        if (c.revoked != null) {
            add(Row(Words.of(R.string.fiche_revoked_on), date(c.revoked), ink = R.color.error))
        }
        // Copied into a local so the null check below lets it be passed as non-null.
        val broken = c.brokenBecause
        if (broken != null) {
            add(Row(Words.of(R.string.fiche_broken), brokenReason(c, broken)))
        }
    }

    /** Why a key is broken, in words. */
    fun brokenReason(c: Cert, why: Broken): String = when (why) {
        Broken.WEAK_KEY -> {
            // The tag is shown as a bare number when algorithm() has no name for it.
            val key = c.ring.publicKey
            algorithm(key.algorithm)?.let { Words.of(R.string.broken_weak_key, it, key.bitStrength) }
                ?: Words.of(R.string.broken_weak_key_unnamed, key.algorithm, key.bitStrength)
        }
        Broken.NO_ADDRESS -> Words.of(R.string.broken_no_address)
        Broken.SEVERAL_EIDS -> Words.of(R.string.broken_several_eids)
        Broken.NO_EID -> Words.of(R.string.broken_no_eid)
    }

    /**
     * Names Bouncy Castle's OpenPGP algorithm tags; any tag not listed here gets null.
     */
    private fun algorithm(id: Int): String? = when (id) {
        PublicKeyAlgorithmTags.RSA_GENERAL, PublicKeyAlgorithmTags.RSA_ENCRYPT,
        PublicKeyAlgorithmTags.RSA_SIGN -> "RSA"
        PublicKeyAlgorithmTags.DSA -> "DSA"
        PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT, PublicKeyAlgorithmTags.ELGAMAL_GENERAL -> "ElGamal"
        PublicKeyAlgorithmTags.ECDSA -> "ECDSA"
        PublicKeyAlgorithmTags.EDDSA -> "EdDSA"
        else -> null
    }

    /**
     * The name as one row, whose action edits the UID that carries it.
     */
    fun nameRow(c: Cert, actions: Boolean = false): Row {
        // With no FN UID the edit action carries a null target.
        val fn = c.standingUserIds.firstOrNull { VCard.propertyOf(it) == "FN" }
        return Row(Words.of(R.string.fiche_name), name(c), action = edit(actions, fn))
    }

    /** The action that edits a UID — or null, which is how "off" is spelled. */
    private fun edit(actions: Boolean, target: String? = null): Action? =
        if (actions) Action(Words.of(R.string.fiche_edit), act = Act.EDIT, target = target) else null

    /**
     * Carries no target: the end date belongs to the key, not to a UID.
     */
    private fun moveExpiry(actions: Boolean): Action? =
        if (actions) Action(Words.of(R.string.fiche_edit), act = Act.EXPIRE) else null

    private fun revoke(actions: Boolean, target: String): Action? =
        if (actions) Action(Words.of(R.string.fiche_revoke), act = Act.REVOKE, target = target) else null

    /** The dates the key is good for, as they are written on it. */
    fun lifetime(c: Cert): String =
        "${date(c.created)} → ${date(c.expires)}"

    /** Every row of a fiche. */
    fun fiche(c: Cert): List<Row> = head(c) + details(c)

    /**
     * Addresses come first, then the other details by order(), then the add button when actions
     * are on, then the notes.
     */
    fun details(c: Cert, actions: Boolean = false): List<Row> {
        val rows = mutableListOf<Row>()
        // A dash stands in when there is no address, so the address block is never empty.
        if (c.emails.isEmpty()) rows.add(Row("", "—"))
        else rows.addAll(addresses(c, actions))
        val notes = mutableListOf<Row>()
        // sortedBy is stable, so UIDs with the same rank keep the order the cert lists them in:
        // TEL, ADR, URL, GEO, LANG, then any other property, then NOTE.
        c.standingUserIds.sortedBy { order(VCard.propertyOf(it)) }.forEach { uid ->
            val glyph = Glyph.of(uid)
            val property = VCard.propertyOf(uid)
            if (property == "FN" || property == "UID") return@forEach  // shown, and managed, as the name
            if (property == null && addressIn(uid) != null) return@forEach   // shown above
            // The part after the first ':' is unescaped only for a detail with a glyph; any other
            // UID is shown whole, as written.
            val value = if (glyph != null) VCard.unescape(uid.substringAfter(':').trim()) else uid
            // A note carries a label and a box but no glyph, and it is edited, where any other
            // detail is revoked.
            val row = Row(if (property == "NOTE") Words.of(R.string.fiche_note) else "", value,
                if (property == "NOTE") null else glyph,
                link = linkOf(uid), boxed = property == "NOTE",
                action = if (property == "NOTE") edit(actions, uid) else revoke(actions, uid))
            if (property == "NOTE") notes.add(row) else rows.add(row)
        }
        // Notes come last, after the button that adds a detail.
        if (actions) rows.add(Row("", "", action = Action(ADD, act = Act.ADD)))
        rows.addAll(notes)
        return rows
    }

    /** The label of the action that adds a detail. */
    val ADD: String get() = Words.of(R.string.fiche_add)

    enum class Act { ADD, REVOKE, EDIT, EXPIRE, UNCERTIFY, PRIMARY }

    /** Where a detail's property sorts among the details. */
    internal fun order(property: String?): Int = when (property) {
        "TEL" -> 0; "ADR" -> 1; "URL" -> 2; "GEO" -> 3; "LANG" -> 4; "NOTE" -> 6; else -> 5
    }

    /** The link behind a detail, when the detail is something one can open; null otherwise. */
    fun linkOf(uid: String): String? {
        val property = VCard.propertyOf(uid)
        // Only a UID with a vCard property has a value after ':'. The bare form is read through
        // addressIn instead.
        val value = property?.let { uid.substringAfter(':').trim() }
        return when (property) {
            "GEO" -> value?.let { "geo:" + it.removePrefix("geo:") }
            "URL" -> value?.takeIf { it.startsWith("http") }
            "TEL" -> value?.filterNot { it.isWhitespace() }?.let { "tel:$it" }
            "EMAIL" -> addressIn(uid)?.let { "mailto:$it" }
            null -> addressIn(uid)?.let { "mailto:$it" }   // the bare form, written for a human
            else -> null
        }
    }

    /** The e-mail address a UID carries, if any. */
    private fun addressIn(uid: String): String? = Property.addressOf(uid)

    data class Row(
        val label: String,
        val value: String,
        /** The symbol shown before the value, for a detail that has one. */
        val glyph: String? = null,
        /** Marks the main address. */
        val badge: Boolean = false,
        /** Where the detail points. Null for anything that is only read. */
        val link: String? = null,
        /** Whether the value is set in a fixed-width face — fingerprints and ids. */
        val mono: Boolean = false,
        /** When set, the value is drawn in this colour from [inkFrom] on. */
        val ink: Int? = null,
        /** The character the colour begins at; the part in front of it stays the ordinary ink.
         *  Zero when the whole value carries the colour. */
        val inkFrom: Int = 0,
        /** The character the italic begins at, -1 for none — set for a learnt expiry date. */
        val italicFrom: Int = -1,
        /** A colour the Row is laid on. */
        val ground: Int? = null,
        /** Rows folded under this one — the certifications. */
        val folds: List<Row> = emptyList(),
        /** What can be done with the detail, shown after its value; null for none. */
        val action: Action? = null,
        /** What can be done from the glyph, before the value; null for none. */
        val glyphAction: Action? = null,
        /** Whether the value is set in a box — a note. */
        val boxed: Boolean = false,
        /** A fingerprint the row opens. */
        val opens: String? = null,
    )

    /**
     * An action offered on a row: its label, why it is blocked if it is, what it does, and what
     * it acts on.
     */
    data class Action(val label: String, val blockedBecause: String? = null, val act: Act? = null,
                      /** What the Act acts on — the UID, say. */
                      val target: String? = null)
}
