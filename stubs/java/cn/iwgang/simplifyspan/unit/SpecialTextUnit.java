// Stand-in for cn.iwgang.simplifyspan.unit.SpecialTextUnit of the SimplifySpan library
// (com.github.iwgang:simplifyspan), which is not served here: a piece of text with its own
// colour. Only what the app calls is here.
package cn.iwgang.simplifyspan.unit;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class SpecialTextUnit {
    private final String text;
    private int textColor;
    private boolean hasTextColor;

    public SpecialTextUnit(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public SpecialTextUnit setTextColor(int color) {
        this.textColor = color;
        this.hasTextColor = true;
        return this;
    }

    /**
     * Adds the text to the end of the builder and colours just that range.
     */
    public void appendTo(SpannableStringBuilder builder) {
        if (text == null || text.isEmpty()) {
            return;
        }
        int start = builder.length();
        builder.append(text);
        if (hasTextColor) {
            builder.setSpan(new ForegroundColorSpan(textColor), start, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
