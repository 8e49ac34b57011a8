package org.velneto.foodjis

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/** What the forms' text fields share. */
object Fields {

    /** A TextWatcher that calls [changed] after each change, including those made by setText. */
    fun watch(changed: () -> Unit): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = changed()
    }

    /**
     * What is typed in [field] stays there: no autofill service reads or fills it, the keyboard
     * offers no suggestions and learns nothing from it.
     */
    fun keepPrivate(field: EditText) {
        field.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        // The no-suggestions flag belongs to the text class; other classes read that bit otherwise.
        if (field.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT) {
            field.inputType = field.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        field.imeOptions = field.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
    }
}
