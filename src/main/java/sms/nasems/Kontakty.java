/*
 * Builds the contacts screen for the child held in NasemsUtils.selectedChild and handles leaving
 * it for the menu. onCreate inflates the layout, resets the shared FotoImageCache state, registers
 * this activity as NasemsUtils.currentActivity, sizes the static views and then calls
 * showContacts. showContacts clears the linearnastenka container and rebuilds it from the child's
 * data: an icon, the subtitle, an optional code line, then up to three rounded cards for tags as
 * addresses, primaryItems as phone numbers and secondaryItems as email addresses. Phone and email
 * texts become tappable links whose underline is removed by wrapLinks and NoUnderlineUrlSpan. The
 * back key and the imageView2 icon both leave through returnToMenu, and pause and resume switch
 * FotoImageCache.downloadPaused off and on.
 */
package sms.nasems;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

import app.model.ItemList;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.util.LinkifyCompat;

public class Kontakty extends AppCompatActivity {
    public boolean initialized = false;

    /**
     * Tints the back icon, opens the menu activity and finishes this one, so the menu does not
     * return here by popping the back stack; the menu is then recorded through
     * NasemsUtils.setNextActivity.
     */
    public void returnToMenu() {
        ImageView imageView1 = findViewById(R.id.imageView2);
        // Opaque tint with RGB 33, 79, 89 applied to the back icon before leaving.
        imageView1.setColorFilter(Color.argb(255, 33, 79, 89));
        Intent intent=new Intent(this.getApplicationContext(), menu.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back in the menu cannot
        // come back to a stale contacts page.
        finish();
        NasemsUtils.setNextActivity(menu.class);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the on-screen icon, so the menu is started explicitly
        // instead of the default finish-only behaviour.
        returnToMenu();
    }

    public void showContacts() {
        // Without a selected child the container is left as it was and nothing is built.
        if (NasemsUtils.selectedChild == null)
            return;

        LinearLayout nastenka = findViewById(R.id.linearnastenka);
        // Clearing first makes the method rebuildable: a second call replaces the cards instead of
        // appending a duplicate set.
        nastenka.removeAllViews();

        ImageView legacyLogo = new ImageView(this);
        legacyLogo.setImageResource(R.drawable.iconkontakty2);
        LinearLayout.LayoutParams iconLl = new LinearLayout.LayoutParams(NasemsUtils.toPx( 60), NasemsUtils.toPx(60));
        iconLl.setMargins(0, NasemsUtils.toPx(15), 0, NasemsUtils.toPx(15));
        legacyLogo.setLayoutParams(iconLl);
        // Gravity is set after setLayoutParams but still applies, because the view keeps a
        // reference to this same params object and reads it at layout time.
        iconLl.gravity = Gravity.CENTER;
        nastenka.addView(legacyLogo);

        TextView balanceView = new TextView(this);
        // The child's subtitle is the bold 20-size heading under the icon, centred across the full
        // width.
        balanceView.setText(NasemsUtils.selectedChild.subtitle);
        NasemsUtils.applyTextStyle(balanceView, 20, 0, true, "#ffffff");
        LinearLayout.LayoutParams balanceLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        balanceLl.setMargins(0, 0, 0, NasemsUtils.toPx( 20));
        balanceView.setGravity(Gravity.CENTER);
        balanceView.setLayoutParams(balanceLl);
        nastenka.addView(balanceView);

        // The code line is skipped when blank, so no empty 20 dp gap appears under the balance.
        if (!NasemsUtils.isBlank(NasemsUtils.selectedChild.code)) {
            TextView childNameView = new TextView(this);
            childNameView.setText(NasemsUtils.selectedChild.code);
            NasemsUtils.applyTextStyle(childNameView, 16, 0,false, "#ffffff");
            // The code line is only 70 percent of the width as computed by
            // NasemsUtils.percentOfWidth, and layout gravity centres that narrower column, so long
            // text wraps inside it.
            LinearLayout.LayoutParams childNameLl = new LinearLayout.LayoutParams(NasemsUtils.percentOfWidth(70), LinearLayout.LayoutParams.WRAP_CONTENT);
            childNameLl.setMargins(0, 0, 0, NasemsUtils.toPx( 20));
            childNameLl.gravity = Gravity.CENTER;
            childNameView.setGravity(Gravity.CENTER);
            childNameView.setLayoutParams(childNameLl);
            nastenka.addView(childNameView);
        }

        // Address card, built only when tags has entries; its nesting is a vertical rounded box, a
        // horizontal row inside it, a 70-size icon on the left and a vertical text column on the
        // right, and the phone and email cards repeat this shape.
        if (!NasemsUtils.isEmptyList(NasemsUtils.selectedChild.tags)) {
            LinearLayout adr = new LinearLayout(this);
            adr.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams adrl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            adr.setLayoutParams(adrl);
            adr.setBackgroundResource(R.drawable.ovalkontakty);
            // These margins are set after setLayoutParams and still take effect because the params
            // object is shared by reference; the minimum height keeps a one-line card as tall as
            // its icon plus margins.
            adrl.setMargins(NasemsUtils.toPx(15), NasemsUtils.toPx(5), NasemsUtils.toPx(15), NasemsUtils.toPx(5));
            adr.setMinimumHeight(NasemsUtils.toPx(100));

            LinearLayout adr2 = new LinearLayout(this);
            LinearLayout.LayoutParams adr2l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            adr2.setLayoutParams(adr2l);
            adr2.setOrientation(LinearLayout.HORIZONTAL);
            adr.addView(adr2);

            ImageView obrazek = new ImageView(this);
            LinearLayout.LayoutParams obrll = new LinearLayout.LayoutParams(NasemsUtils.toPx(70), NasemsUtils.toPx(70));
            obrll.setMargins(NasemsUtils.toPx(15), NasemsUtils.toPx(15), NasemsUtils.toPx(15), NasemsUtils.toPx(15));
            obrll.gravity = Gravity.CENTER_VERTICAL;
            obrazek.setBackgroundResource(R.drawable.iconkontaktyadresa);
            obrazek.setLayoutParams(obrll);
            adr2.addView(obrazek);

            LinearLayout adr4 = new LinearLayout(this);
            LinearLayout.LayoutParams adr4l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            adr4l.setMargins(NasemsUtils.toPx(10), NasemsUtils.toPx(10), NasemsUtils.toPx(10), NasemsUtils.toPx(10));
            adr4.setOrientation(LinearLayout.VERTICAL);
            adr4l.gravity = Gravity.CENTER_VERTICAL;
            adr4.setLayoutParams(adr4l);
            adr2.addView(adr4);

            // Joins the tags with a newline between entries and none after the last, so ["A", "B",
            // "C"] becomes "A\nB\nC" in a single TextView.
            String sum = "";
            for (int j = 0; j< NasemsUtils.selectedChild.tags.size(); j++) {
                sum += NasemsUtils.selectedChild.tags.get(j);
                if ((j+1)<  NasemsUtils.selectedChild.tags.size())
                    sum += "\n";
            }

            TextView adlbl = new TextView(this);
            adlbl.setText(sum);
            NasemsUtils.applyTextStyle(adlbl, 16,0, true, "#ffffff");
            adlbl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            adr4.addView(adlbl);

            // Selectable text lets the user copy the address; Linkify with MAP_ADDRESSES turns
            // text it recognises as a postal address into a tappable map link.
            adlbl.setTextIsSelectable(true);
            Linkify.addLinks(adlbl, Linkify.MAP_ADDRESSES);
            nastenka.addView(adr);
        }

        // Scans for any non-blank phone entry across all groups; a list whose groups hold only
        // blank strings leaves hasTelephones false, so no empty phone card is drawn.
        boolean hasTelephones = false;
        if (!NasemsUtils.isEmptyList(NasemsUtils.selectedChild.primaryItems)) {
            for (ItemList dept : NasemsUtils.selectedChild.primaryItems) {
                for (String tel : dept.items) {
                    if (!NasemsUtils.isBlank(tel)) {
                        hasTelephones = true;
                        break;
                    }
                }
                // The inner break only leaves the loop over items, so this second check ends the
                // scan over groups once one phone is found.
                if (hasTelephones)
                    break;
            }
        }

        // Same presence check for email addresses over secondaryItems, deciding whether the email
        // card is drawn at all.
        boolean hasEmails = false;
        if (!NasemsUtils.isEmptyList(NasemsUtils.selectedChild.secondaryItems)) {
            for (ItemList dept : NasemsUtils.selectedChild.secondaryItems) {
                for (String email : dept.items) {
                    if (!NasemsUtils.isBlank(email)) {
                        hasEmails = true;
                        break;
                    }
                }
                if (hasEmails)
                    break;
            }
        }

        // Phone card with the same box, row, icon and text-column nesting as the address card,
        // filled group by group below.
        if (hasTelephones) {
            LinearLayout tel = new LinearLayout(this);
            tel.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams telParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            tel.setLayoutParams(telParams);
            tel.setBackgroundResource(R.drawable.ovalkontakty);
            telParams.setMargins(NasemsUtils.toPx(15), NasemsUtils.toPx(5), NasemsUtils.toPx(15), NasemsUtils.toPx(5));
            tel.setMinimumHeight(NasemsUtils.toPx(100));

            LinearLayout tel2 = new LinearLayout(this);
            LinearLayout.LayoutParams tel2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            tel2.setLayoutParams(tel2Params);
            tel2.setOrientation(LinearLayout.HORIZONTAL);
            tel.addView(tel2);

            ImageView loga2 = new ImageView(this);
            LinearLayout.LayoutParams loga2Params = new LinearLayout.LayoutParams(NasemsUtils.toPx(70), NasemsUtils.toPx(70));
            loga2Params.setMargins(NasemsUtils.toPx(15), NasemsUtils.toPx(15), NasemsUtils.toPx(15), NasemsUtils.toPx(15));
            loga2Params.gravity = Gravity.CENTER_VERTICAL;
            loga2.setBackgroundResource(R.drawable.iconkontaktytel);
            loga2.setLayoutParams(loga2Params);
            tel2.addView(loga2);

            LinearLayout tel4 = new LinearLayout(this);
            LinearLayout.LayoutParams tel4Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            tel4Params.setMargins(NasemsUtils.toPx(10), NasemsUtils.toPx(10), NasemsUtils.toPx(10), NasemsUtils.toPx(10));
            tel4.setOrientation(LinearLayout.VERTICAL);
            tel4Params.gravity = Gravity.CENTER_VERTICAL;
            tel4.setLayoutParams(tel4Params);
            tel2.addView(tel4);

            // Each ItemList group becomes a block with an optional bold heading from first
            // followed by its numbers, and groups are split by dotted lines.
            for (int i = 0; i< NasemsUtils.selectedChild.primaryItems.size(); i++) {
                ItemList chunk = NasemsUtils.selectedChild.primaryItems.get(i);

                LinearLayout tel5 = new LinearLayout(this);
                tel5.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams tel5Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                tel5Params.setMargins(0, NasemsUtils.toPx(2), NasemsUtils.toPx(10), NasemsUtils.toPx(2));
                tel5.setLayoutParams(tel5Params);
                tel4.addView(tel5);

                // A blank heading is skipped, so a group with no name shows its numbers alone
                // without an empty bold line.
                if (!NasemsUtils.isBlank(chunk.first)) {
                    TextView dept = new TextView(this);
                    dept.setText(chunk.first);
                    NasemsUtils.applyTextStyle(dept, 16,0, true, "#ffffff");
                    LinearLayout.LayoutParams deptParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    deptParams.setMargins(0, 0, NasemsUtils.toPx(10), 0);
                    deptParams.weight = 1;
                    dept.setLayoutParams(deptParams);
                    tel5.addView(dept);
                }

                LinearLayout tel6 = new LinearLayout(this);
                tel6.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams tel6Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                tel6Params.gravity = Gravity.CENTER_VERTICAL;
                tel6.setLayoutParams(tel6Params);
                tel5.addView(tel6);

                // This loop renders every entry of the group, blank ones included; the earlier
                // presence check only decides whether the card appears.
                for (String telstr : chunk.items) {
                    TextView tel3 = new TextView(this);
                    NasemsUtils.applyTextStyle(tel3, 16, 0, false, "#ffffff");
                    LinearLayout.LayoutParams tel3Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tel3Params.gravity = Gravity.CENTER_VERTICAL;
                    tel3.setLayoutParams(tel3Params);

                    tel6.addView(tel3);
                    tel3.setText(telstr);
                    // stripLinks returns the text as a Spannable with any URLSpan removed, so the
                    // only links left are those added by the phone pattern below.
                    tel3.setText(stripLinks(telstr));

                    LinkifyCompat.addLinks(tel3, Pattern.compile("([\\d|\\(][\\t\\p{Zs}|\\(\\d{3}\\)|\\.|\\-|\\d]{4,}\\d)", Pattern.CASE_INSENSITIVE), "tel://", null, null, null);
                    tel3.setLinksClickable(true);
                    tel3.setLinkTextColor(Color.WHITE);
                    // Must run after addLinks, since it only rewrites spans that already exist in
                    // the text; done before, there would be nothing to replace and the links would
                    // keep their underline.
                    wrapLinks(tel3);
                    // setBreakStrategy exists only from API 23, so older devices keep the default
                    // line breaking; phone numbers use balanced breaking, email addresses use
                    // simple.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tel3.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_BALANCED );
                    }
                }

                // A separator goes only between groups: with three groups, lines follow the first
                // and second but not the third.
                if ((i+1) <  NasemsUtils.selectedChild.primaryItems.size()) {
                    // The separator is created with NasemsUtils.currentActivity, which onCreate
                    // sets to this activity before showContacts runs.
                    ImageView imageView = new ImageView(NasemsUtils.currentActivity);
                    LinearLayout.LayoutParams linel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linel.setMargins(NasemsUtils.toPx(5), NasemsUtils.toPx(5), NasemsUtils.toPx(15), NasemsUtils.toPx(5));
                    imageView.setLayoutParams(linel);
                    imageView.setAlpha(0.5f);
                    imageView.setBackgroundResource(R.drawable.dottedlinegrayhsmall);
                    imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    tel4.addView(imageView);
                }
            }

            nastenka.addView(tel);
        }

        // Email card, shaped like the phone card, with one link per address in each group.
        if (hasEmails) {
            LinearLayout email = new LinearLayout(this);
            email.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            email.setLayoutParams(emailParams);
            email.setBackgroundResource(R.drawable.ovalkontakty);
            emailParams.setMargins(NasemsUtils.toPx(15), NasemsUtils.toPx(5), NasemsUtils.toPx(15), NasemsUtils.toPx(5));
            email.setMinimumHeight(NasemsUtils.toPx(100));

            LinearLayout email2 = new LinearLayout(this);
            LinearLayout.LayoutParams email2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            email2.setLayoutParams(email2Params);
            email2.setOrientation(LinearLayout.HORIZONTAL);
            email.addView(email2);

            ImageView obrazek = new ImageView(this);
            LinearLayout.LayoutParams obrll = new LinearLayout.LayoutParams(NasemsUtils.toPx(70), NasemsUtils.toPx(70));
            obrll.setMargins(NasemsUtils.toPx(15), NasemsUtils.toPx(15), NasemsUtils.toPx(15), NasemsUtils.toPx(15));
            obrll.gravity = Gravity.CENTER_VERTICAL;
            obrazek.setBackgroundResource(R.drawable.iconkontaktyemail);
            obrazek.setLayoutParams(obrll);
            email2.addView(obrazek);

            LinearLayout email4 = new LinearLayout(this);
            LinearLayout.LayoutParams email4Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            email4Params.setMargins(NasemsUtils.toPx(10), NasemsUtils.toPx(10), NasemsUtils.toPx(10), NasemsUtils.toPx(10));
            email4.setOrientation(LinearLayout.VERTICAL);
            email4Params.gravity = Gravity.CENTER_VERTICAL;
            email4.setLayoutParams(email4Params);
            email2.addView(email4);

            for (int i = 0; i< NasemsUtils.selectedChild.secondaryItems.size(); i++) {
                ItemList chunk = NasemsUtils.selectedChild.secondaryItems.get(i);

                LinearLayout email5 = new LinearLayout(this);
                email5.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams email5Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                email5Params.setMargins(0, NasemsUtils.toPx(2), NasemsUtils.toPx(10), NasemsUtils.toPx(2));
                email5.setLayoutParams(email5Params);
                email4.addView(email5);

                // As for phones, a blank group name produces no heading.
                if (!NasemsUtils.isBlank(chunk.first)) {
                    TextView department = new TextView(this);
                    department.setText(chunk.first);
                    NasemsUtils.applyTextStyle(department, 16,0,true, "#ffffff");
                    LinearLayout.LayoutParams departmentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    departmentParams.setMargins(0, 0, NasemsUtils.toPx(10), 0);
                    departmentParams.weight = 1;
                    department.setLayoutParams(departmentParams);
                    email5.addView(department);
                }

                LinearLayout email6 = new LinearLayout(this);
                email6.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams email6Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                email6Params.gravity = Gravity.CENTER_VERTICAL;
                email6.setLayoutParams(email6Params);
                email5.addView(email6);

                for (String emailstr : chunk.items) {
                    TextView email3 = new TextView(this);
                    email3.setText(emailstr);
                    NasemsUtils.applyTextStyle(email3, 16,0,false, "#ffffff");
                    email3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Simple breaking applies only on API 23 and later, like the balanced strategy
                    // for phones.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        email3.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE );
                    }
                    // Sets the colour that NoUnderlineUrlSpan's parent drawing uses for the link
                    // text, so links stay white like the rest of the card.
                    email3.setLinkTextColor(Color.WHITE);
                    // escape the address so it cannot inject markup into the link
                    String safeEmail = TextUtils.htmlEncode(String.valueOf(emailstr));
                    email3.setText(Html.fromHtml("<a href=\"mailto:"+safeEmail+"?subject=\" >"+safeEmail+"</a>"));
                    // No Linkify call is made for emails, so the movement method is set here to
                    // make taps on the span open the link.
                    email3.setMovementMethod(LinkMovementMethod.getInstance());
                    // Runs after the HTML text is set, because it reads the URLSpans from the
                    // view's current text.
                    wrapLinks(email3);
                    email6.addView(email3);
                }

                // Dotted separator between email groups, again skipped after the last group.
                if ((i+1) <  NasemsUtils.selectedChild.secondaryItems.size()) {
                    ImageView imageView = new ImageView(NasemsUtils.currentActivity);
                    LinearLayout.LayoutParams linel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linel.setMargins(NasemsUtils.toPx(5), NasemsUtils.toPx(5), NasemsUtils.toPx(15), NasemsUtils.toPx(5));
                    imageView.setLayoutParams(linel);
                    imageView.setAlpha(0.5f);
                    imageView.setBackgroundResource(R.drawable.dottedlinegrayhsmall);
                    imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    email4.addView(imageView);
                }
            }
            // The email card is added last, so the order on screen is address, phones, emails.
            nastenka.addView(email);
        }
    }

    /**
     * Removes all URL spans from the given text.
     *
     * @param source   The text to remove links from
     * @return text without links
     */
    public final Spannable stripLinks(String source) {
        // Copies the text into a SpannableString, then finds every URLSpan across its full length
        // and removes each, returning the copy with the text unchanged.
        Spannable s = new SpannableString(source);
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan u : spans) {
            s.removeSpan(u);
        }
        return s;
    }

    /**
     * Replaces the URL spans of the text view with ones drawn without underline.
     *
     * @param tel   The text view whose links are replaced
     */
    public final void wrapLinks(TextView tel) {
        // Copies the view's text, swaps each URLSpan for a NoUnderlineUrlSpan with the same URL
        // over the same character range, and sets the copy back on the view.
        Spannable spannable = new SpannableString(tel.getText());
        URLSpan[] spans = spannable.getSpans( 0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            // Start and end are read before removeSpan, because a span that has been removed no
            // longer reports a position.
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            // The new span keeps the URL of the old one, so tapping still opens the same tel or
            // mailto target.
            span = new NoUnderlineUrlSpan(span.getURL());
            spannable.setSpan(span, start, end, 0);
        }
        // Setting the text again is what makes the replaced spans visible; the view does not see
        // changes made to the copy otherwise.
        tel.setText(spannable);
    }

    /**
     * URL span drawn without underline.
     */
    public class NoUnderlineUrlSpan extends URLSpan {
        public NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The parent call sets the link colour and the underline first; turning the underline
            // off afterwards keeps the colour and drops only the line.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NasemsUtils.logDebug("on create kontakty");
        // setContentView comes before any findViewById below, which would otherwise return null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kontakty);
        NasemsUtils.applyDarkTheme(this);

        // Resets the shared image-cache counters when this screen starts: no active loads and
        // downloads not paused.
        FotoImageCache.activeLoads = 0;
        FotoImageCache.downloadPaused = false;
        // Must be set before showContacts, whose separator images are created with
        // NasemsUtils.currentActivity.
        NasemsUtils.currentActivity = this;
        NasemsUtils.reloadState();
        NasemsUtils.showTitleSafely("KONTAKTY", R.id.activity_kontakty, "#009E9C");
        NasemsUtils.setMargins( findViewById(R.id.line1), 20, 5, 20, 0);
        NasemsUtils.setMargins( findViewById(R.id.spinnerlayout), 10, 60, 10, 0);
        NasemsUtils.setViewSize( findViewById(R.id.spinner7), 0, 45);
        NasemsUtils.setViewSize( findViewById(R.id.imageView2), 45, 45);
        NasemsUtils.setViewSize( findViewById(R.id.imageView), 45, 45);
        NasemsUtils.setMargins( findViewById(R.id.bottomobrazky), 10, 0, 10, 0);

        // The back icon leaves through returnToMenu, the same path as the back key.
        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMenu();
            }
        });

        // Called last, after the layout exists and the shared state has been reloaded.
        showContacts();
    }

    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy kontakty");
        // Calls startUpload with 0 and clears the menu-open flag when this screen is destroyed.
        NasemsUtils.startUpload(0);
        NasemsUtils.isMenuOpen=false;
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause kontakty");
        // Paused here and un-paused in onResume, so downloads stop while this screen is not in
        // front.
        FotoImageCache.downloadPaused = true;
    }

    @Override
    public void onResume() {
        NasemsUtils.logDebug("on resume kontakty");
        super.onResume();
        FotoImageCache.downloadPaused = false;
    }
}
