package org.velneto.foodjis

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import org.velneto.foodjis.pgpid.CertDisplay

/**
 * Rendu d'une ligne de fiche : le glyphe éventuel précède la valeur, séparé
 * d'un simple espace, et porte une pastille quand la ligne le demande.
 */
object Fiche {

    /** [row] rendue, avec son glyphe. */
    fun line(context: Context, row: CertDisplay.Row): CharSequence {
        val text = SpannableStringBuilder()
        // Without a glyph there is no leading space, only the value.
        row.glyph?.let { glyph ->
            val start = text.length
            text.append(glyph)
            // The span covers the glyph alone, never the space or the value. Exclusive bounds keep
            // the appended space outside it.
            if (row.badge) text.setSpan(badge(context), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.append(' ')
        }
        text.append(row.value)
        return text
    }

    /** La pastille, aux couleurs d'information du thème. */
    fun badge(context: Context) = BadgeSpan(
        context.getColor(R.color.info),
        context.getColor(R.color.info_ink),
        context.resources.getDimension(R.dimen.radius_selector),
        4 * context.resources.displayMetrics.density,
    )
}
