// Stand-in for cn.iwgang.simplifyspan.SimplifySpanBuild of the SimplifySpan library
// (com.github.iwgang:simplifyspan), which is not served here: it joins text units, each with its
// own span, into one styled text. Only what the app calls is here.
package cn.iwgang.simplifyspan;

import android.text.SpannableStringBuilder;

import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

public class SimplifySpanBuild {
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public SimplifySpanBuild() {
    }

    /**
     * Appends the unit's text with its spans; a unit without text adds nothing.
     */
    public SimplifySpanBuild append(SpecialTextUnit unit) {
        if (unit != null) {
            unit.appendTo(builder);
        }
        return this;
    }

    /**
     * The text built so far. Later appends do not change a text already returned.
     */
    public SpannableStringBuilder build() {
        return new SpannableStringBuilder(builder);
    }
}
