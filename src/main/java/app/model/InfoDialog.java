package app.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sms.nasems.NasemsUtils;
import sms.nasems.R;

/**
 * Dialog whose title, colours and buttons all come from the positional options array.
 */
public class InfoDialog
{
    public String message;
    /**
     * Layout: 0 title, 1 title colour, 2 header background, 3 first button text, 4 its colour, 5
     * its background; with more than six entries, 6 second button text, 7 its colour, 8 its
     * background.
     */
    public Object[] options;

    /**
     * Nová instance dialogu s informační zprávou.
     */
    public InfoDialog(String message, Object[] options) {
        this.message = message;
        this.options = options;
    }

    public void onConfirm(){

    }

    public void onCancel(){
        // Throws NullPointerException when called, so a one-button dialog or the second button
        // fails unless a subclass overrides this.
        throw null;
    }

    /**
     * Zobrazí dialog.
     */
    public void show() {
        // Without an activity there is nothing to attach to, so the call returns silently.
        if (NasemsUtils.currentActivity == null) {
            return;
        }

        try {
            // The view tree and dialog must be built on the UI thread, whatever thread show is
            // called from.
            NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    LinearLayout layout = new LinearLayout(NasemsUtils.currentActivity);

                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setBackgroundResource(R.drawable.oval);

                    LinearLayout linearLayout1 = new LinearLayout(NasemsUtils.currentActivity);
                    LinearLayout.LayoutParams lp101 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(50));
                    linearLayout1.setLayoutParams(lp101);
                    // The resource ids in options are cast from Object, so they must be boxed
                    // Integers or the cast throws inside run.
                    linearLayout1.setBackgroundResource((int)options[2]);
                    linearLayout1.setOrientation(LinearLayout.HORIZONTAL);

                    TextView titleView = new TextView(NasemsUtils.currentActivity);
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    lp1.setMargins(NasemsUtils.dpToPx(20), 0, 0, 0);
                    lp1.weight = 1;
                    titleView.setLayoutParams(lp1);
                    titleView.setGravity(Gravity.CENTER_VERTICAL);
                    titleView.setText((String)options[0]);
                    NasemsUtils.applyTextStyle(titleView, 16, 0, true, (String)options[1]);

                    ImageView cancelBtn = new ImageView(NasemsUtils.currentActivity);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(40), NasemsUtils.dpToPx(40));
                    lp2.gravity = Gravity.CENTER_VERTICAL;
                    cancelBtn.setImageResource(R.drawable.krizek);
                    cancelBtn.setLayoutParams(lp2);

                    linearLayout1.addView(titleView);
                    linearLayout1.addView(cancelBtn);
                    layout.addView(linearLayout1);

                    TextView lblMessage = new TextView(NasemsUtils.currentActivity);
                    LinearLayout.LayoutParams lp103 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp103.setMargins(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(30), NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(30));
                    // The message is parsed as HTML, and the movement method makes any links in it
                    // clickable.
                    lblMessage.setText(Html.fromHtml(message));
                    lblMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    NasemsUtils.styleTextBold(lblMessage, 15, false);
                    lblMessage.setLayoutParams(lp103);
                    layout.addView(lblMessage);

                    LinearLayout linearLayout2 = new LinearLayout(NasemsUtils.currentActivity);
                    linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams lp102 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(50));
                    linearLayout2.setLayoutParams(lp102);
                    layout.addView(linearLayout2);

                    AlertDialog.Builder builder = new AlertDialog.Builder(NasemsUtils.currentActivity);
                    builder.setView(layout);

                    final AlertDialog dialog = builder.create();
                    // The window is sized to match the parent; the background is made transparent
                    // below so only the drawable shows.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.setCancelable(true);
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();


                    // Button views are added after dialog.show(); they still appear because
                    // linearLayout2 is already in the shown layout.
                    TextView btnCancel = new TextView(NasemsUtils.currentActivity);
                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(50));
                    btnCancel.setLayoutParams(lp3);
                    btnCancel.setBackgroundResource((int)options[5]);
                    btnCancel.setText((String)options[3]);
                    // Weight is set after the params are attached; it takes effect because the
                    // same params object is read at layout.
                    lp3.weight = 1;
                    btnCancel.setGravity(Gravity.CENTER);
                    NasemsUtils.applyTextStyle(btnCancel, 14, 0, true, (String)options[4]);
                    linearLayout2.addView(btnCancel);

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // With two buttons, the first button calls onConfirm; with one button,
                            // it calls onCancel.
                            if(options.length > 6)
                                onConfirm();
                            else
                                onCancel();

                            dialog.cancel();
                        }
                    });


                    // The second button exists only when options has more than six entries, and
                    // then needs indexes 6 to 8.
                    if(options.length > 6) {
                        TextView btnConfirm = new TextView(NasemsUtils.currentActivity);
                        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(50));
                        btnConfirm.setLayoutParams(lp4);
                        lp4.weight = 1;
                        btnConfirm.setBackgroundResource((int) options[8]);
                        btnConfirm.setText((String) options[6]);
                        btnConfirm.setGravity(Gravity.CENTER);
                        NasemsUtils.applyTextStyle(btnConfirm, 14, 0, true, (String) options[7]);
                        linearLayout2.addView(btnConfirm);
                        btnConfirm.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                onCancel();
                                dialog.cancel();
                            }
                        });
                    }

                    // The header close icon only dismisses the dialog and calls neither hook.
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });

                }
            });
        } catch (Exception e) {
        }
    }
}
