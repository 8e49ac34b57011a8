/*
 * Builds a row of a day field, a month dropdown and a year field, each under a small label, and
 * calls onChange whenever any of them changes. value() reads all three and gives year, month, day
 * only when each is filled, optionally checking that the day exists in that month; iso() formats
 * the unchecked triple. set() and clear() write the fields back through the same widgets, so their
 * text and selection listeners can fire onChange too.
 */
package org.velneto.foodjis

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.text.DateFormatSymbols
import java.time.YearMonth
import java.util.Locale

/**
 * An optional day/month/year input. Month is a dropdown of the locale's month
 * names, after a "-" entry meaning no month.
 */
class DateFields(context: Context, private val onChange: () -> Unit) : LinearLayout(context) {

    private val day = number(2, width = 64)
    private val year = number(4, width = 88)
    /**
     * Position 0 is the "-" entry, so positions 1 to 12 equal month numbers.
     */
    private val month = Spinner(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.BOTTOM
        // The month array can end with an empty entry, which is dropped here so exactly the named
        // months follow "-".
        val names = DateFormatSymbols.getInstance(Locale.getDefault()).months
            .filter { it.isNotEmpty() }
        month.adapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_dropdown_item,
            listOf("-") + names,
        )
        // Both callbacks only notify; callers re-read value() rather than using the position
        // passed here.
        month.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                onChange()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = onChange()
        }

        addView(labelled(R.string.date_day, day))
        addView(labelled(R.string.date_month, month))
        addView(labelled(R.string.date_year, year))
    }

    /** Complete and plausible, or null; complete only when [plausible] is false. */
    fun value(plausible: Boolean = true): Triple<Int, Int, Int>? {
        val d = day.text.toString().toIntOrNull() ?: return null
        // The "-" entry and no selection (a negative position) both give null.
        val m = month.selectedItemPosition.takeIf { it > 0 } ?: return null
        // With the four-digit limit this keeps years 1000 to 9999, so "25" gives null.
        val y = year.text.toString().toIntOrNull()?.takeIf { it >= 1000 } ?: return null
        // The order year, month, day is what iso() destructures. A day the month lacks gives null.
        return Triple(y, m, d).takeIf { !plausible || d in 1..YearMonth.of(y, m).lengthOfMonth() }  // year, month, day
    }

    /** ISO form "YYYY-MM-DD", null when incomplete; the caller tells whether it is a date. */
    fun iso(): String? = value(plausible = false)?.let { (y, m, d) -> "%04d-%02d-%02d".format(Locale.ROOT, y, m, d) }

    /**
     * month is 1-based to match the spinner positions; a day of 31 with month 4 yields null from
     * value() but still text from iso().
     */
    fun set(year: Int, month: Int, day: Int) {
        this.day.setText(day.toString())
        this.month.setSelection(month)
        this.year.setText(year.toString())
    }

    /**
     * Selecting position 0 puts the month back to "-", so value() and iso() give null.
     */
    fun clear() {
        day.setText("")
        month.setSelection(0)
        year.setText("")
    }

    /**
     * digits caps the typed length; width is in dp, so 64 at density 2 is 128 px.
     */
    private fun number(digits: Int, width: Int) = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(digits))
        gravity = Gravity.CENTER
        setWidth((width * resources.displayMetrics.density).toInt())
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun afterTextChanged(s: Editable?) = onChange()
        })
    }

    /**
     * Stacks the label above the field, with 8 dp of right padding separating the columns.
     */
    private fun labelled(label: Int, field: View) = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(0, 0, (8 * resources.displayMetrics.density).toInt(), 0)
        addView(TextView(context).apply {
            setText(label)
            textSize = 12f
            setTextColor(context.getColor(R.color.base_content_muted))
        })
        addView(field)
    }
}
