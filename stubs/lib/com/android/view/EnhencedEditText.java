// Stand-in for com.android.view.EnhencedEditText (name kept as the app spells it): a small
// replacement written from this app's callers; not the original library.
package com.android.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText whose maximum length can be set from code.
 */
public class EnhencedEditText extends EditText {

    public EnhencedEditText(Context context) {
        super(context);
    }

    public EnhencedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Limits the text to maxLength characters, replacing any length limit set before and keeping
     * the other input filters. Text already longer is cut.
     */
    public void setMaxLength(int maxLength) {
        List<InputFilter> filters = new ArrayList<InputFilter>();
        for (InputFilter filter : getFilters()) {
            if (!(filter instanceof InputFilter.LengthFilter)) {
                filters.add(filter);
            }
        }
        filters.add(new InputFilter.LengthFilter(maxLength));
        setFilters(filters.toArray(new InputFilter[filters.size()]));
        if (length() > maxLength) {
            setText(getText().subSequence(0, maxLength));
        }
    }
}
