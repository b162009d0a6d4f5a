/*
 * Submits an answer in its onCancel handler: the first selected option's value goes to
 * Akce.submitAnswer for the event whose list index is the clicked view's tag, and the hint is
 * hidden. With no option selected, the hint is shown instead, and its text is toasted if it was
 * already visible. Data is reloaded in both cases.
 */
package sms.nasems;

import android.view.View;

import app.model.EventRecord;
import app.model.InfoDialog;

public class SendAnswerDialog extends InfoDialog {
    private final AnswerClickListener outer;
    private final View view;

    public SendAnswerDialog(AnswerClickListener outer, String message, Object[] buttons, View view) {
        super(message, buttons);
        this.outer = outer;
        this.view = view;
    }

    @Override
    public void onCancel() {
        boolean selected = false;

        for (Akce.AnswerOption option : outer.answers) {
            if (option.selected) {
                outer.textView.setVisibility(View.GONE);
                selected = true;

                // The tag's text is parsed as the index into the event list, while submitAnswer
                // receives the tag object itself.
                EventRecord targetKontakt = Akce.getAkceList(outer.akce).get(NasemsUtils.parseIntSafe(view.getTag().toString()));
                Akce.submitAnswer(outer.akce, targetKontakt, view.getTag(), option.value);

                break;
            }
        }

        if (!selected) {
            if (outer.textView.getVisibility() == View.VISIBLE) {
                NasemsUtils.showToast(outer.textView.getText().toString());
            }

            outer.textView.setVisibility(View.VISIBLE);
        }

        NasemsUtils.reloadData();
    }
}
