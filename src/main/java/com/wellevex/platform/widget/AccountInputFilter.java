package com.wellevex.platform.widget;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps spaces and line breaks out of the account (email) and code fields; the rest of the input
 * is kept.
 */
public class AccountInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String input = source.subSequence(start, end).toString();
        String kept = input.replaceAll("\\s", "");
        return kept.equals(input) ? null : kept;
    }
}
