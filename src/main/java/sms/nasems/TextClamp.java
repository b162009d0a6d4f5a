/*
 * Runnable posted to a post's body TextView once it has been laid out. When the text wraps to more
 * than nastenka.collapsedLines lines, it cuts the text at the end of the last allowed line,
 * appends a "zobrazit více" label carrying an ExpandSpan, and linkifies the result. It then posts
 * a RefreshRunnable so that photo visibility is checked again against the shorter text.
 */
package sms.nasems;

import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import app.model.SavedState;

public class TextClamp implements Runnable {
    public final Nastenka nastenka;
    public final TextView view;
    public final SavedState post;

    public TextClamp(Nastenka nastenka, TextView view, SavedState post) {
        this.nastenka = nastenka;
        this.view = view;
        this.post = post;
    }

    @Override
    public void run() {
        // Nejprve zkontroluj, jestli je více řádků než COLLAPSED_LINES
        if (view.getLineCount() > nastenka.collapsedLines) {

            try {

                view.setMovementMethod(LinkMovementMethod.getInstance());

                // End offset of the last line allowed; with 8 lines this is the end of line index
                // 7.
                int end = view.getLayout().getLineEnd(nastenka.collapsedLines - 1);

                // Drops 18 characters, the length of the appended label. If end is below 18,
                // substring throws and the catch leaves the text uncut.
                String visible = view.getText().toString().substring(0, end - 18);

                view.setMaxLines(nastenka.collapsedLines);
                view.setText(Html.fromHtml(NasemsUtils.convertNewlinesToBr(visible) + "<font color='#ebb80d'><b> ...\u00a0zobrazit\u00a0více</b></font>"), TextView.BufferType.SPANNABLE);

                Spannable spanText = (Spannable) view.getText();
                // The ExpandSpan covers the last 17 characters of the new text, so tapping the
                // label expands the post.
                int spanStart = view.getText().length() - 17;
                int spanEnd = view.getText().length();
                spanText.setSpan(new ExpandSpan(this), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                Linkify.addLinks(view, Linkify.WEB_URLS);

                view.post(new RefreshRunnable(this));
            } catch (Exception E) {
            }

            NasemsUtils.currentActivity.runOnUiThread(new NoopRunnable(this));
        }
    }
}
