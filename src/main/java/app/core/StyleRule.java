/*
 * Describes one styling rule: the keyword, value, category and tags it applies to, plus the font
 * and background colors, text size, gravity and text decorations it sets. matchScore returns a
 * score where a higher number means a more specific fit and 0 means no fit. getStyleFlags packs
 * the decoration settings into bits. Fluent setters return this, so calls can be chained.
 */
package app.core;

import com.google.common.base.Ascii;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class StyleRule {
    public String category = "";
    public String digest = null;
    public int fontColor;
    public float textSize;
    public boolean hasFontColor = false;
    public int indentLevel = -1;
    public String keyword = "";
    public boolean hasBackgroundColor = false;
    public int backgroundColor;
    public int gravity = -1;
    /**
     * bold, italic, underline and strike are tri-state: -1 unset, 0 off, 1 on.
     */
    public int bold = -1;
    public int italic = -1;
    public int underline = -1;
    public int strike = -1;
    public Set<String> tags = Collections.emptySet();
    public String value = "";
    public boolean visible = false;

    /**
     * An empty rule field is a wildcard and leaves the score as it is. A score of -1 stays -1, an
     * equal field adds the bonus, and a different field yields -1.
     */
    public static int scoreMatch(int current, String actual, String expected, int bonus) {
        return (actual.isEmpty() || current == -1) ? current :
            (actual.equals(expected) ? current + bonus : -1);
    }

    public boolean hasFontColorFlag() {
        return this.hasFontColor;
    }

    public boolean hasBackgroundColorFlag() {
        return this.hasBackgroundColor;
    }

    public int getIndentLevel() {
        return this.indentLevel;
    }

    public StyleRule setGravity(int g) {
        this.gravity = g;
        return this;
    }

    public StyleRule setBackgroundColor(int c) {
        this.backgroundColor = c;
        this.hasBackgroundColor = true;
        return this;
    }

    public boolean isBold() {
        return this.bold == 1;
    }

    public StyleRule setVisible(boolean v) {
        this.visible = v;
        return this;
    }

    public void setValue(String val) {
        this.value = val;
    }

    public String getDigest() {
        return this.digest;
    }

    public StyleRule setFontColor(int c) {
        this.fontColor = c;
        this.hasFontColor = true;
        return this;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public StyleRule setItalic(boolean i) {
        this.italic = i ? 1 : 0;
        return this;
    }

    public void setCategory(String cat) {
        this.category = cat;
    }

    public boolean isItalic() {
        return this.italic == 1;
    }

    /**
     * Throws when no color was set, so check hasFontColorFlag first; getBackgroundColor works the
     * same way with hasBackgroundColorFlag.
     */
    public int getFontColor() {
        if (this.hasFontColor) {
            return this.fontColor;
        }
        throw new IllegalStateException("Font color not defined");
    }

    public void setKeyword(String kw) {
        this.keyword = kw;
    }

    public int getGravity() {
        return this.gravity;
    }

    public StyleRule setDigest(String d) {
        // Ascii.toLowerCase changes only ASCII letters.
        this.digest = Ascii.toLowerCase(d);
        return this;
    }

    public StyleRule setUnderline(boolean u) {
        this.underline = u ? 1 : 0;
        return this;
    }

    public void setTags(String[] tagArray) {
        // Duplicate tags collapse into one entry in the set.
        this.tags = new HashSet(Arrays.asList(tagArray));
    }

    public float getTextSize() {
        return this.textSize;
    }

    public StyleRule setStrike(boolean s) {
        this.strike = s ? 1 : 0;
        return this;
    }

    public int getBackgroundColor() {
        if (this.hasBackgroundColor) {
            return this.backgroundColor;
        }
        throw new IllegalStateException("Background color not defined.");
    }

    // Matching logic
    public int matchScore(String kw, String val, Set<String> tags, String cat) {
        // Base match: if all fields are empty, return default score
        if (this.keyword.isEmpty() && this.value.isEmpty() && this.tags.isEmpty() && this.category.isEmpty()) {
            // A rule with nothing to match fits only elements with an empty value.
            return TextUtils.isEmpty(val) ? 1 : 0;
        }

        int score = 0;
        // The keyword weight 2^30 dwarfs the small weights for value, category and tags. Example:
        // a rule with keyword p, category x and tag a, checked against keyword p, category x and
        // tags a and b, scores 1073741824 + 4 + 4 = 1073741832. Any mismatch or missing tag gives
        // 0.
        score = scoreMatch(score, this.keyword, kw, 1073741824);
        score = scoreMatch(score, this.value, val, 2);
        score = scoreMatch(score, this.category, cat, 4);

        return (score == -1 || !tags.containsAll(this.tags)) ? 0 : score + this.tags.size() * 4;
    }

    public int getStyleFlags() {
        // Returns -1 when neither decoration is set; otherwise it combines 0x1 for underline and
        // 0x2 for strike. Underline on with strike off gives 1, and both on give 3.
        return (this.underline == -1 && this.strike == -1) ? -1 :
            (this.underline == 1 ? 0x1 : 0x0) | (this.strike == 1 ? 0x2 : 0x0);
    }
}
