// Stand-in for the Tradur library's TradurTextView: a translation service is not rebuilt, so
// this is a plain TextView that shows its text as given.
package io.husaynhakeem.tradur;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TradurTextView extends TextView {
    public TradurTextView(Context context) {
        super(context);
    }

    public TradurTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
