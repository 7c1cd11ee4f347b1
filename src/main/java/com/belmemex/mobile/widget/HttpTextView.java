/*
 * Turns a plain string into linked text in one call: the string is copied into a SpannableString,
 * Linkify adds URL spans for the web addresses it finds, and the result is shown before link
 * handling is switched on.
 */
package com.belmemex.mobile.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view whose web addresses can be tapped: setUrlText marks every http(s) or www address in
 * the text as a link that opens in the browser.
 */
public class HttpTextView extends TextView {

    public HttpTextView(Context context) {
        super(context);
    }

    public HttpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HttpTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the text with its addresses linked; null shows nothing.
     */
    public void setUrlText(String text) {
        // Null becomes an empty string, so the view is cleared and no spans are found.
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        setText(spannable);
        // Links only react to taps with a movement method; without links the view stays a plain
        // label.
        if (spannable.getSpans(0, spannable.length(), Object.class).length > 0) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
