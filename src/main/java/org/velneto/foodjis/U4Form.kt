/*
 * Builds an Android form for a surname, one or two given names, a birth date and a birth country,
 * and derives a U4 outcome from them. Every text watcher, the checkbox, the date fields and
 * country picks lead to update(). It reads the trimmed values, sets the note and warning lines,
 * keeps the outcome only when U4.of yields a non-null u4, redraws the sticker and then calls
 * onChange. The country field counts only as a three-capital-letter code that U4.country knows;
 * settleCountry and the Countries adapter turn typed text into such a code. update() also runs
 * once at the end of init, so the sticker and outcome start out reflecting the empty form.
 */
package org.velneto.foodjis

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView
import org.velneto.foodjis.pgpid.U4

/**
 * Form collecting the surname, given names, birth date and birth country, and showing the
 * resulting U4 id.
 */
class U4Form(private val context: Context, lead: CharSequence, private val onChange: () -> Unit) {

    /**
     * Root of the form, assigned once in init: the lead text, a rounded box holding every input,
     * then the refusal line and the id sticker.
     */
    val view: View

    private val surnameField    = field(R.string.identity_surname)
    private val given1          = field(R.string.identity_given1)
    private val given2          = field(R.string.identity_given2)
    /**
     * When checked, this clears and disables the second given-name field, and update() stops
     * requiring it.
     */
    private val onlyOne         = CheckBox(context).apply {
        setText(R.string.identity_only_one)
        textSize = 14f
        // With saving off, Android does not restore the checked state when the view hierarchy is
        // recreated.
        isSaveEnabled = false
    }

    /**
     * update() treats a null iso() as a missing date, so the form stays without an outcome until
     * iso() returns a value.
     */
    private val birth = DateFields(context) { update() }
    private val country: AutoCompleteTextView = AutoCompleteTextView(context).apply {
        hint = context.getString(R.string.identity_country_hint)
        // Suggestions start at two characters, the same minimum below which countriesFor returns
        // nothing.
        threshold = 2
        isSaveEnabled = false
        Fields.keepPrivate(this)
        setAdapter(Countries())
    }

    /**
     * The two notes show how U4 renders the names, prefixed with an arrow.
     */
    private val surnameAs       = note()
    private val givenAs         = note()
    /**
     * Each warning is cleared by passing null to say() whenever there is nothing to report.
     */
    private val dateSays        = warning()
    private val countrySays     = warning()
    private val refused         = warning()
    private val sticker         = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 14f
        typeface = Typeface.MONOSPACE
        setPadding(dp(8), dp(12), dp(8), dp(12))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(16) }
    }

    /** The result of the last change; null until the form yields a U4 id. */
    var outcome: U4.Outcome? = null
        /**
         * Only update() assigns it, so it always matches the fields as of the last change.
         */
        private set

    init {
        view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = lead
                textSize = 15f
                setTextColor(context.getColor(R.color.base_content))
            })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), dp(8), dp(12), dp(12))
                background = GradientDrawable().apply {
                    cornerRadius = context.resources.getDimension(R.dimen.radius_box)
                    setColor(context.getColor(R.color.base_200))
                    setStroke(dp(1), context.getColor(R.color.base_300))
                }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(12) }

                addView(TextView(context).apply {
                    setText(R.string.identity_all_required)
                    textSize = 13f
                    setTextColor(context.getColor(R.color.brand_primary))
                    setTypeface(typeface, Typeface.BOLD)
                })

                addView(label(R.string.identity_surname))
                addView(surnameField)
                addView(surnameAs)
                addView(label(R.string.identity_given1))
                addView(given1)
                addView(givenAs)
                addView(label(R.string.identity_given2))
                addView(given2)
                addView(onlyOne)
                addView(label(R.string.identity_birth_date))
                addView(birth)
                addView(dateSays)
                addView(label(R.string.identity_birth_country))
                addView(country)
                addView(countrySays)
            })
            addView(refused)
            addView(sticker)
        }

        surnameField.addTextChangedListener(Fields.watch { update() })
        // The first given-name field goes through split(), which ends by calling update() itself.
        given1.addTextChangedListener(Fields.watch { split() })
        given2.addTextChangedListener(Fields.watch { update() })
        onlyOne.setOnCheckedChangeListener { _, single ->
            if (single) given2.setText("")
            given2.isEnabled = !single
            update()
        }
        country.addTextChangedListener(Fields.watch { update() })
        // A chosen suggestion writes the code into the field through convertResultToString;
        // update() is also called here explicitly.
        country.setOnItemClickListener { _, _, _, _ -> update() }
        country.onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
            if (!focused) settleCountry()
        }
        // Returning false leaves the action unconsumed, so the keyboard's default handling still
        // runs after settling.
        country.setOnEditorActionListener { _, _, _ -> settleCountry(); false }
        update()
    }

    // ---- current values ------------------------------------------------------------------------

    val surname: String       get() = surnameField.text.toString().trim()
    val givenNames: String    get() =
        listOf(given1, given2).map { it.text.toString().trim() }.filter { it.isNotEmpty() }.joinToString(" ")
    val birthDate: String?    get() = birth.iso()
    /**
     * Null unless the field holds a code that code() accepts.
     */
    val countryCode: String?  get() = code()

    /**
     * When the first given-name field holds more than one word and the second field is enabled and
     * empty, move everything after the first word into the second one.
     */
    private fun split() {
        val value = given1.text.toString()
        // The first non-letter other than a hyphen or an apostrophe, which belong to one name
        // ("Jean-Pierre"), marks where the first given name ends. A value of -1 (none) or 0
        // (starts with one) moves nothing. For example, "Jean Paul" gives boundary 4, so the first
        // field becomes "Jean" and the second "Paul".
        val boundary = value.indexOfFirst { !it.isLetter() && it !in "-'’" }
        // Splitting only into an enabled, empty second field avoids overwriting a name already
        // typed there and filling it while the checkbox is set.
        if (boundary > 0 && given2.isEnabled && given2.text.isEmpty()) {
            // Leading non-letters are dropped, so "Jean, Paul" (boundary 4) leaves ", Paul" and
            // then "Paul"; digits are dropped too.
            val rest = value.substring(boundary).trimStart { !it.isLetter() }
            // Setting the first field re-enters split() through its watcher. The new value has no
            // boundary, so that pass only updates.
            given1.setText(value.substring(0, boundary))
            given2.setText(rest)
            // Focus and cursor move to the end of the second field so typing continues there.
            given2.requestFocus()
            given2.setSelection(rest.length)
        }
        update()
    }

    /**
     * Turns free text in the country field into a code: the first country whose code or name
     * equals it, or else the single country that contains it.
     */
    private fun settleCountry() {
        val typed = country.text.toString().trim()
        if (typed.isEmpty()) return
        // An exact code or name match wins first. Otherwise only a unique substring match is used;
        // several or no matches leave the text as typed.
        val match = U4.countries.firstOrNull {
            it.code.equals(typed, true) || it.name.equals(typed, true)
        } ?: countriesFor(typed).singleOrNull() ?: return

        // The code is written only if it differs. setText with filter false keeps the suggestion
        // list from filtering and reopening.
        if (match.code != country.text.toString()) {
            country.setText(match.code, false)
            country.setSelection(match.code.length)
        }
        country.dismissDropDown()
    }

    private fun code(): String? {
        val value = country.text.toString()
        // Lowercase or mixed-case text yields null here, even for a known country, until
        // settleCountry swaps in the code as U4 stores it.
        return value.takeIf { value.matches(Regex("^[A-Z]{3}$")) }?.takeIf { U4.country(it) != null }
    }

    /** Recompute every label and the outcome, then notify [onChange]. */
    fun update() {
        val surname  = surnameField.text.toString().trim()
        val given1   = given1.text.toString().trim()
        val given2   = given2.text.toString().trim()
        val birth    = birth.iso()
        val country  = code()

        // The date warning appears only for a complete date that U4.readBirthDate rejects; an
        // incomplete date stays silent.
        dateSays.say(
            if (birth != null && U4.readBirthDate(birth) == null) context.getString(R.string.identity_bad_date)
            else null,
        )

        val typed = this.country.text.toString().trim()
        countrySays.say(
            if (country == null && typed.length >= 2 && countriesFor(typed).isEmpty()) {
                context.getString(R.string.identity_country_none)
            } else {
                null
            },
        )

        // All fields are required. The second given name is required only while the checkbox is
        // clear.
        val current = if (surname.isEmpty() || given1.isEmpty() ||
            (!onlyOne.isChecked && given2.isEmpty()) || birth == null || country == null
        ) {
            null
        } else {
            // Given names are joined the same way as in givenNames.
            U4.of(surname, listOf(given1, given2).filter { it.isNotEmpty() }.joinToString(" "), birth, country)
        }
        // An outcome without a u4 is not kept, but it still drives the notes and the refusal line
        // below.
        val attestable = current?.takeIf { it.u4 != null }
        outcome = attestable

        surnameAs.say(current?.surnameAs?.let { "↳ $it" })
        givenAs.say(current?.givenNamesAs?.let { "↳ $it" })
        refused.say(
            when (current?.refusal) {
                U4.Refusal.NO_NAMES -> context.getString(R.string.identity_no_names)
                U4.Refusal.NOT_TEXT -> context.getString(R.string.identity_not_text)
                else                -> null
            },
        )

        showSticker(attestable?.u4)
        // onChange runs last, so a listener reading outcome or the current values sees them
        // already updated.
        onChange()
    }

    private fun showSticker(u4: String?) {
        if (u4 == null) {
            // No id yet: show the placeholder text instead.
            sticker.text = context.getString(R.string.identity_placeholder_id)
            sticker.setTypeface(Typeface.DEFAULT, Typeface.ITALIC)
            sticker.setTextColor(context.getColor(R.color.base_content_muted))
            sticker.background = null
        } else {
            sticker.text = "u4=$u4"
            sticker.typeface = Typeface.MONOSPACE
            sticker.setTextColor(context.getColor(R.color.brand_secondary))
            sticker.background = GradientDrawable().apply {
                setColor(STICKER_CREAM)
                setStroke(dp(3), context.getColor(R.color.brand_secondary))
            }
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private fun field(hint: Int) = EditText(context).apply {
        contentDescription = context.getString(hint)   // EditText has no label markup of its own.
        // The flags ask the keyboard for name entry with capitalised words and no suggestions.
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        // Field text is not saved with the view state, so a recreated form starts empty.
        isSaveEnabled = false
        Fields.keepPrivate(this)
    }

    private fun label(text: Int) = TextView(context).apply {
        setText(text)
        textSize = 13f
        setTextColor(context.getColor(R.color.brand_primary))
        setPadding(0, dp(10), 0, 0)
    }

    private fun note() = AlertLine(context).apply {
        textSize = 13f
        setTypeface(typeface, Typeface.ITALIC)
        setTextColor(context.getColor(R.color.base_content_muted))
    }

    private fun warning() = AlertLine(context)

    /** Countries whose code or name contains what has been typed, once at least two characters are. */
    private fun countriesFor(search: String): List<U4.Country> {
        // Matching is case-insensitive on code or name: a single character returns nothing, and
        // two or more return every country whose code or name contains them.
        val needle = search.trim().lowercase()
        if (needle.length < 2) return emptyList()
        return U4.countries.filter {
            it.code.lowercase().contains(needle) || it.name.lowercase().contains(needle)
        }
    }

    /** A text-only suggestion list of countries. */
    inner class Countries : BaseAdapter(), Filterable {
        private var shown: List<U4.Country> = emptyList()

        /**
         * The adapter serves the list last published by the filter; item ids are just positions.
         */
        override fun getCount() = shown.size
        override fun getItem(position: Int) = shown[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, view: View?, parent: ViewGroup?): View =
            ((view as? TextView) ?: TextView(context).apply {
                textSize = 16f
                setPadding(dp(16), dp(12), dp(16), dp(12))
                setTextColor(context.getColor(R.color.base_content))
            }).apply {
                val country = shown[position]
                text = "${country.code} — ${country.name}"
            }

        override fun getFilter() = object : Filter() {
            // Filter runs this off the main thread; countriesFor only reads U4.countries and
            // returns a new list.
            override fun performFiltering(prefix: CharSequence?) = FilterResults().apply {
                countriesFor(prefix?.toString() ?: "").also {
                    values = it
                    count  = it.size
                }
            }

            override fun publishResults(prefix: CharSequence?, results: FilterResults?) {
                // A missing or unexpected result becomes an empty list. An empty list is reported
                // as invalidated, a non-empty one as changed.
                shown = results?.values as? List<U4.Country> ?: emptyList()
                if (shown.isEmpty()) notifyDataSetInvalidated() else notifyDataSetChanged()
            }

            // What goes into the field when a suggestion is chosen: the code, not the full name.
            override fun convertResultToString(value: Any?) = (value as? U4.Country)?.code ?: ""
        }

    }

    /**
     * Converts dp to pixels, truncating: 12 dp at density 2.625 gives 31.5, stored as 31.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    private companion object {
        // Background of the sticker once an id is shown.
        const val STICKER_CREAM = 0xFFFFEFEA.toInt()
    }
}
