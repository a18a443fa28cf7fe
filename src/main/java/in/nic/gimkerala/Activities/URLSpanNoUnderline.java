/*
 * A URL span that keeps URLSpan's link colour and click behaviour but draws the text without an
 * underline.
 */
package in.nic.gimkerala.Activities;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLSpanNoUnderline extends URLSpan {
    public URLSpanNoUnderline (String url) {
        super(url);
    }
    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
