/*
 * turns a TokenCheck.Result into display text, looking every string up through Words.of by
 * resource id. reason maps each Field to its own lack message, verdict picks one summary for the
 * whole result, and card builds label and value rows from the optional fields.
 */
package org.velneto.foodjis.pgpid

import org.velneto.foodjis.R
import org.velneto.foodjis.pgpid.TokenCheck.Field
import org.velneto.foodjis.pgpid.TokenCheck.Result

object TokenDisplay {

    fun reason(field: Field): String = when (field) {
        Field.NAME -> Words.of(R.string.token_lacks_name)
        Field.ID -> Words.of(R.string.token_lacks_eid)
        Field.EMAIL -> Words.of(R.string.token_lacks_email)
        Field.SKEY -> Words.of(R.string.token_lacks_skey)
        Field.EKEY -> Words.of(R.string.token_lacks_ekey)
        Field.AKEY -> Words.of(R.string.token_lacks_akey)
        Field.CERTURL -> Words.of(R.string.token_lacks_certurl)
        Field.CKEY -> Words.of(R.string.token_lacks_ckey)
        Field.TOKEN_ID -> Words.of(R.string.token_lacks_token_id)
        Field.AVERSION -> Words.of(R.string.token_lacks_aversion)
        Field.MSN -> Words.of(R.string.token_lacks_msn)
    }

    /**
     * NO_CARD is tested first, and BLANK is caught before the last branch, so a card lacking all
     * seven required fields gets its own verdict instead of a seven-item list of reasons.
     */
    fun verdict(result: Result): String = when {
        result.code == TokenCheck.NO_CARD -> Words.of(R.string.token_verdict_none)
        result.isPgpId -> Words.of(R.string.token_verdict_pgpid)
        result.isBlank -> Words.of(R.string.token_verdict_blank)
        else -> Words.of(R.string.token_verdict_lacks, result.missing.joinToString(", ") { reason(it) })
    }

    /** the card's manufacturer and serial, as a label. */
    fun label(result: Result): String? = result[Field.MSN]

    /** rows for the application version, token number and certificate url, where the card has them. */
    fun card(result: Result): List<Pair<String, String>> = buildList {
        // rows keep this fixed order, and a missing value adds no row.
        result[Field.AVERSION]?.let { add(Words.of(R.string.token_row_application) to it) }
        result[Field.TOKEN_ID]?.let { add(Words.of(R.string.token_row_number) to it) }
        result[Field.CERTURL]?.let { add(Words.of(R.string.token_row_certurl) to it) }
    }
}
