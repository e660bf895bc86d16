/*
 * Rejects an edit by returning an empty string when the inserted text is a single space or fails
 * PasswordValidator; otherwise it keeps the text as typed.
 */
package com.wellevex.platform.widget;

import android.text.InputFilter;
import android.text.Spanned;

import com.wellevex.platform.util.PasswordValidator;

public class PasswordInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source.equals(" ")) {
            return "";
        }

        // Validates the whole source sequence, not the resulting field text.
        if (!PasswordValidator.isValid(source.toString())) {
            return "";
        }
        return source;
    }
}
