/*
 * Handles a click on an answer action by reading the mode code in value ("1", "2", "-1" or "-3")
 * and opening the matching confirmation dialog. Each dialog gets this listener and reads its akce,
 * event, answers and textView fields in its onCancel handler. When the mode is "1" and options
 * exist but none is selected, no dialog opens and the hint in textView is shown instead. Any other
 * mode code makes the click do nothing.
 */
package sms.nasems;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import app.model.EventRecord;
import app.model.InfoDialog;

public class AnswerClickListener implements View.OnClickListener {
    final List<Akce.AnswerOption> answers;
    final TextView textView;
    final Akce akce;
    /**
     * Mode code compared with isSameNonEmptyText; it picks the dialog, and "1" also turns on the
     * check for a selected option.
     */
    private final String value;
    final EventRecord event;

    public AnswerClickListener(Akce akce, List<Akce.AnswerOption> answers, String value, TextView textView, EventRecord event) {
        this.answers = answers;
        this.value = value;
        this.textView = textView;
        this.akce = akce;
        this.event = event;
    }

    @Override
    public void onClick(View view) {
        // isEmpty also stays true for an empty list, but then the size check below fails, so mode
        // "1" with no options still opens the send dialog.
        boolean isEmpty = true;

        for (Akce.AnswerOption answer : this.answers) {
            if (answer.selected) {
                isEmpty = false;
                break;
            }
        }

        if (isEmpty && this.answers.size() > 0 && NasemsUtils.isSameNonEmptyText(this.value, "1")) {
            // A second click while the hint is already visible repeats its text as a toast, since
            // making it visible again changes nothing on screen.
            if (this.textView.getVisibility() == View.VISIBLE) {
                NasemsUtils.showToast(this.textView.getText().toString());
            }

            this.textView.setVisibility(View.VISIBLE);
            return;
        }

        InfoDialog dialog;

        if (NasemsUtils.isSameNonEmptyText(this.value, "1")) {
            // Only the send dialog gets the clicked view, because its handler reads the view's tag
            // as the index of the event being answered.
            dialog = new SendAnswerDialog(this, "Přejete si odeslat Vaší odpověď?", new Object[]{"Odeslat odpověď", "#ffffff", R.drawable.ovaltopakce, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright}, view);
        } else if (NasemsUtils.isSameNonEmptyText(this.value, "2")) {
            dialog = new EditAnswerDialog(this, "Přejete si upravit Vaší odpověď?", new Object[]{"Upravit odpověď", "#ffffff", R.drawable.ovaltopakce, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright});
        } else if (NasemsUtils.isSameNonEmptyText(this.value, "-1")) {
            dialog = new DeleteAnswerDialog(this, "Přejete si vymazat neodeslanou odpověď?", new Object[]{"Zrušit odpověď", "#ffffff", R.drawable.ovaltopakce, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright});
        } else if (NasemsUtils.isSameNonEmptyText(this.value, "-3")) {
            dialog = new CancelEditDialog(this, "Přejete si zrušit úpravu Vaší odpovědi?", new Object[]{"Upravit odpověď", "#ffffff", R.drawable.ovaltopakce, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright});
        } else {
            return;
        }

        dialog.show();
    }
}
