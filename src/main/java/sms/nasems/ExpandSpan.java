/*
 * Clickable span for the "zobrazit více" label that TextClamp appends. A click lifts the line
 * limit on the clamped TextView, puts back the post's full tag as HTML with newlines turned into
 * breaks, and adds the web links again.
 */
package sms.nasems;

import android.graphics.Color;
import android.text.Html;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;

public class ExpandSpan extends ClickableSpan {

    private final TextClamp clamp;

    public ExpandSpan(TextClamp clamp) {
        this.clamp = clamp;
    }

    @Override
    public void onClick(View widget) {
        // Po kliknutí nastav neomezený počet řádků a zobraz celý text
        clamp.view.setMaxLines(Integer.MAX_VALUE);
        clamp.view.setText(Html.fromHtml(NasemsUtils.convertNewlinesToBr(clamp.post.tag)));
        // setText replaces the previous spans, so the URL links are created again here.
        Linkify.addLinks(clamp.view, Linkify.WEB_URLS);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The parent call sets the default link styling first; the two lines below then replace
        // its colour and remove its underline.
        super.updateDrawState(ds);
        ds.setColor(Color.parseColor("#ebb80d")); // oranžová barva
        ds.setUnderlineText(false); // bez podtržení
    }
}
