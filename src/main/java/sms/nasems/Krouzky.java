/*
 * Builds the course list screen for one child of the selected state. loadCourses keeps the logs
 * that belong to the chosen child and orders them. For each one, addCourseRow builds a card header
 * and addDetailSection builds its collapsible detail panel with action buttons. Row index i is
 * shared by courses, rows, arrowLayouts, the view tags and the child order inside linearkrouzky,
 * so toggleDetail, the search filter and the click handlers all find a course by that index.
 * Pending or failed requests live in NasemsUtils.selectedChild.oldLogs, matched by non-empty title
 * plus maxItems, and every action rewrites them and rebuilds the whole list through loadCourses.
 */
package sms.nasems;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.model.DocumentMeta;
import app.model.ImageState;
import app.model.InfoDialog;
import app.model.InfoItem;
import app.model.ItemHolder;
import app.model.SavedState2;
import app.model.SessionRegistry;
import app.model.ShadowUtils;
import androidx.appcompat.app.AppCompatActivity;

public class Krouzky extends AppCompatActivity {

    /**
     * Mirrors whether the search box was empty the last time the filter ran, so the clear icon's
     * visibility is changed only when that state flips.
     */
    public boolean searchEmpty = true;

    /**
     * One holder per built row, in row order; loadCourses clears it and addCourseRow appends, so
     * it always matches the rows currently shown.
     */
    public List<ItemHolder> rows = new ArrayList<>();

    public final float primaryWeight = 0.64F;

    public final float secondaryWeight = 0.36F;

    public boolean firstLoad = true;

    /**
     * Shows a row when any of its searchable strings contains the filter text, and hides it with
     * GONE otherwise. An empty filter shows every row. The filter is lower-cased and then passed
     * through normalizeText, while the row strings were only passed through normalizeText when the
     * row was built.
     */
    public void applySearchFilter() {
        EditText etFilter = findViewById(R.id.spinner7);
        final String filter = NasemsUtils.normalizeText(etFilter.getText().toString().toLowerCase());

        // Toggles the clear icon only on a change of state. For example, typing "a" into an empty
        // box sets searchEmpty to false and shows the icon, and deleting it again hides the icon.
        if (filter.isEmpty() && !searchEmpty) {
            searchEmpty = true;
            findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
        } else if (!filter.isEmpty() && searchEmpty) {
            searchEmpty = false;
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
        }

        for (ItemHolder holder : rows) {
            boolean show = true;

            // With a non-empty filter a row starts hidden and is shown by the first matching
            // string; the break stops checking once one string matches.
            if (!filter.isEmpty()) {
                show = false;

                for (String value : holder.items) {
                    if (value.contains(filter)) {
                        show = true;
                        break;
                    }
                }
            }

            // GONE rather than INVISIBLE, so filtered-out cards take no space in the list.
            holder.container.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Index into NasemsUtils.selectedChild.slots for the child whose courses are shown, with -1
     * meaning none chosen yet. It is a different thing from NasemsUtils.selectedChild, which is
     * the whole selected state object.
     */
    public int selectedChild = -1;

    /**
     * Tints the menu icon as press feedback before switching to the menu page; the back key goes
     * through here as well.
     */
    public void openMenu() {
        ((ImageView)findViewById(R.id.imageView2)).setColorFilter(Color.argb(255, 135, 120, 185));
        NasemsUtils.switchToPage(menu.class);
    }

    /**
     * Slot of the child currently shown; its tag is the name used in the dialogs and its offsetX
     * selects which logs belong to it.
     */
    public ImageState selectedDite = null;



    /**
     * Courses of the shown child in display order; a row's id is its index here, and the sign-off
     * button handler looks courses up by that index.
     */
    public final List<DocumentMeta> courses = new ArrayList<>();

    public int margin = NasemsUtils.dpToPxInt(5F);

    @SuppressLint({"SetTextI18n", "Recycle", "ClickableViewAccessibility"})
    public void addCourseRow(final DocumentMeta course, final int id) {

        final LinearLayout linearkrouzky = findViewById(R.id.linearkrouzky);

        // Resets the request state first, so a course with no matching entry in oldLogs shows as
        // having no pending or failed request.
        course.completed = false;
        course.retryCount = 0;

        // Copies the state from the first oldLogs entry with the same non-empty title and the same
        // maxItems. retryCount holds the id the request was queued with, so a non-zero value marks
        // a request in flight, and completed marks one that failed to send.
        for (DocumentMeta item : NasemsUtils.selectedChild.oldLogs) {
            if(NasemsUtils.isSameNonEmptyText(course.title, item.title) && course.maxItems == item.maxItems) {
                course.retryCount = item.retryCount;
                course.completed = item.completed;
                break;
            }
        }

        LinearLayout.LayoutParams marginParams;

        final LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.VERTICAL);

        // The holder's strings are what applySearchFilter searches: the place, lecturer, title,
        // description, price as text and date, each passed through normalizeText once here.
        ItemHolder holder = new ItemHolder();
        holder.container = itemLayout;
        holder.items.add(NasemsUtils.normalizeText(course.mimeType));
        holder.items.add(NasemsUtils.normalizeText(course.fileName));
        holder.items.add(NasemsUtils.normalizeText(course.author));
        holder.items.add(NasemsUtils.normalizeText(course.source));
        holder.items.add(NasemsUtils.normalizeText(course.progress + ""));
        holder.items.add(NasemsUtils.normalizeText(course.url));
        rows.add(holder);

        marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        marginParams.setMargins(NasemsUtils.dpToPxInt(10), 0, NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10));
        itemLayout.setLayoutParams(marginParams);

        final LinearLayout rowWrapper = new LinearLayout(this);
        rowWrapper.setOrientation(LinearLayout.HORIZONTAL);
        // rowWrapper is the clickable header; toggleDetail later swaps this background for the
        // expanded one and back.
        rowWrapper.setBackgroundResource(R.drawable.oval);

        boolean noicon = true;

        // Picks the left icon. An enabled course with a failed request gets a warning mark, one
        // with a request in flight gets a spinner, and every other case, including disabled
        // courses, falls through to the default round icon.
        if(course.enabled) {
            if(course.completed) {
                noicon = false;

                ImageView icon = new ImageView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(30), NasemsUtils.dpToPxInt(30));
                layoutParams.setMargins(NasemsUtils.dpToPxInt(15), NasemsUtils.dpToPxInt(30), NasemsUtils.dpToPxInt(15), NasemsUtils.dpToPxInt(30));
                icon.setImageResource(R.drawable.cervenyvykricnik2);
                icon.setLayoutParams(layoutParams);
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                rowWrapper.addView(icon);
            } else if(course.retryCount == 0) {
                noicon = true;
            } else {
                noicon = false;

                ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
                // The replacement spinner drawable takes over the bounds of the built-in one, so
                // it keeps the size the ProgressBar already laid out.
                Drawable progressDrawable = getResources().getDrawable(R.drawable.progresskrouzky);
                Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
                progressBar.setIndeterminateDrawable(progressDrawable);
                progressBar.getIndeterminateDrawable().setBounds(bounds);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(30), NasemsUtils.dpToPxInt(30));
                params.gravity = Gravity.CENTER;
                params.setMargins(NasemsUtils.dpToPxInt(17.5F), NasemsUtils.dpToPxInt(17.5F), NasemsUtils.dpToPxInt(17.5F), NasemsUtils.dpToPxInt(17.5F));
                progressBar.setLayoutParams(params);

                rowWrapper.addView(progressBar);
            }
        }

        // noicon is still true for disabled courses and for enabled ones with retryCount 0, so the
        // header always starts with exactly one icon.
        if(noicon) {
            ImageView icon = new ImageView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(40), NasemsUtils.dpToPxInt(40));
            layoutParams.setMargins(NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(25), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10));
            icon.setImageResource(R.drawable.iconkrouzkyround);
            icon.setLayoutParams(layoutParams);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            rowWrapper.addView(icon);
        }

        LinearLayout innerWrapper = new LinearLayout(this);
        innerWrapper.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the text column take all width left over by the fixed-size icon, status
        // box and arrow.
        LinearLayout.LayoutParams linearlayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        linearlayout.gravity = Gravity.CENTER_VERTICAL;
        innerWrapper.setLayoutParams(linearlayout);
        rowWrapper.addView(innerWrapper);

        TextView tv = new TextView(this);

        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(course.author);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        NasemsUtils.applyTextStyle(tv, 14, 0, true, "#222222");

        innerWrapper.addView(tv);

        LinearLayout titleWrapper = new LinearLayout(this);
        titleWrapper.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams teams2Margin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        teams2Margin.setMargins(0, NasemsUtils.dpToPxInt(6), 0, 0);
        titleWrapper.setLayoutParams(teams2Margin);
        innerWrapper.addView(titleWrapper);

        ImageView addtitleimage = new ImageView(this);
        LinearLayout.LayoutParams addtitleimagelp = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(14), NasemsUtils.dpToPxInt(14));
        addtitleimagelp.setMargins(0, NasemsUtils.dpToPxInt(1), NasemsUtils.dpToPxInt(5), 0);
        addtitleimagelp.gravity = Gravity.CENTER_VERTICAL;

        addtitleimage.setLayoutParams(addtitleimagelp);
        addtitleimage.setImageResource(R.drawable.krouzkycas);
        addtitleimage.setColorFilter(Color.parseColor("#877AB9"));
        titleWrapper.addView(addtitleimage);

        TextView teamNameTextView5 = new TextView(this);
        LinearLayout.LayoutParams teams2Margin2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        teams2Margin2.gravity = Gravity.CENTER_VERTICAL;
        teamNameTextView5.setLayoutParams(teams2Margin2);
        // Shows a fixed placeholder word when the course has no date string.
        teamNameTextView5.setText(NasemsUtils.isBlank(course.url) ? "neurčeno" : course.url);
        teamNameTextView5.setSingleLine(true);
        teamNameTextView5.setEllipsize(TextUtils.TruncateAt.END);
        NasemsUtils.applyTextStyle(teamNameTextView5, 12, 0, false, "#444444");

        titleWrapper.addView(teamNameTextView5);

        // The counter shows width and height as stored. The status further down treats height as
        // the capacity and width as the places taken.
        int width = course.width;
        int height = course.height;

        float ratio = 0;

        // Division only happens for a positive height; otherwise ratio stays 0 and the course
        // counts as neither full nor almost full.
        if(height > 0)
            ratio = (float)width / (float)height;

        // Clamped to 0..1 because it drives the fill bar width. For example, 15 over 12 gives 1.25
        // and is clamped to 1, and a negative width gives 0.
        ratio = Math.min(1, ratio);
        ratio = Math.max(0, ratio);

        // Full means width reaches height. Almost full means at least two thirds taken: 8/12 is
        // about 0.667 and counts, while 7/12 is about 0.583 and does not. Red, orange or purple is
        // chosen from these two flags.
        boolean isFull = height > 0 && width >= height;
        boolean almostFull = !isFull && ratio >= 0.66f;

        String color = "#877AB9";

        if(isFull)
            color = "#E6312E";
        else if(almostFull)
            color = "#EF7D00";

        LinearLayout infoLayout = new LinearLayout(this);

        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setGravity(Gravity.CENTER_VERTICAL);

        marginParams = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(150), ViewGroup.LayoutParams.WRAP_CONTENT);
        marginParams.setMargins(0, NasemsUtils.dpToPxInt(3), NasemsUtils.dpToPxInt(5), 0);
        marginParams.gravity = Gravity.CENTER_VERTICAL;
        infoLayout.setLayoutParams(marginParams);

        innerWrapper.addView(infoLayout);

        // Copied into a final local so the posted runnable below can read the ratio.
        final float visibleWidth = ratio;
        final FrameLayout progressFrame;

        LinearLayout titleWrapper2 = new LinearLayout(this);
        titleWrapper2.setOrientation(LinearLayout.HORIZONTAL);
        titleWrapper2.setGravity(Gravity.CENTER_VERTICAL);
        titleWrapper2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        infoLayout.addView(titleWrapper2);

        TextView textView = new TextView(this);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setText(width + " / " + height);
        NasemsUtils.applyTextStyle(textView, 12, 0, true, color);
        titleWrapper2.addView(textView);

        ImageView imgView = new ImageView(this);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(14), NasemsUtils.dpToPxInt(14));
        layoutParams2.setMargins(NasemsUtils.dpToPxInt(5), 0, 0, 0);
        imgView.setLayoutParams(layoutParams2);
        imgView.setImageResource(R.drawable.krouzkykapacita);
        imgView.setColorFilter(Color.parseColor(color));
        titleWrapper2.addView(imgView);

        progressFrame = new FrameLayout(this);
        LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(150), NasemsUtils.dpToPxInt(6));
        frameLayoutParams.setMargins(0, NasemsUtils.dpToPxInt(5), 0, NasemsUtils.dpToPxInt(5));
        progressFrame.setLayoutParams(frameLayoutParams);

        infoLayout.addView(progressFrame);

        final View backgroundView = new View(this);
        backgroundView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        backgroundView.setBackground(NasemsUtils.createRoundedBackground("#EEEEEE", NasemsUtils.dpToPxInt(4)));
        progressFrame.addView(backgroundView);

        final View fillView = new View(this);
        // The fill starts 1 px wide; its real width is known only once the frame has been
        // measured.
        fillView.setLayoutParams(new FrameLayout.LayoutParams(1, FrameLayout.LayoutParams.MATCH_PARENT));
        fillView.setBackground(NasemsUtils.createRoundedBackground(color, NasemsUtils.dpToPxInt(4)));
        progressFrame.addView(fillView);

        // The fill width depends on the measured frame width, so it is set after layout
        progressFrame.post(new Runnable() {
            @Override
            public void run() {
                // Fill is the frame width times the ratio. A non-zero ratio is raised to at least
                // 6 dp so a small share stays visible; for example, a 450 px frame at ratio 0.01
                // gives 4 px, which is raised to 6 dp. A ratio of 0 leaves the fill at 0 px.
                int fillWidth = (int)(progressFrame.getWidth() * visibleWidth);

                if(fillWidth < NasemsUtils.dpToPxInt(6) && visibleWidth > 0)
                    fillWidth = NasemsUtils.dpToPxInt(6);

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)fillView.getLayoutParams();
                layoutParams.width = fillWidth;
                fillView.setLayoutParams(layoutParams);
            }
        });

        LinearLayout statusLine = new LinearLayout(this);
        statusLine.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams stateParam = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(120), NasemsUtils.dpToPxInt(70));
        stateParam.setMargins(NasemsUtils.dpToPxInt(5), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(5), NasemsUtils.dpToPxInt(10));
        statusLine.setLayoutParams(stateParam);

        rowWrapper.addView(statusLine);

        LinearLayout statuslayoutvertical = new LinearLayout(this);

        LinearLayout.LayoutParams statuslayoutverticalpm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statuslayoutvertical.setOrientation(LinearLayout.VERTICAL);
        statuslayoutverticalpm.gravity = Gravity.CENTER_VERTICAL;
        statuslayoutvertical.setLayoutParams(statuslayoutverticalpm);

        statusLine.addView(statuslayoutvertical);

        ImageView stateIcon = new ImageView(this);
        LinearLayout.LayoutParams pparam = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(15), NasemsUtils.dpToPxInt(15));
        pparam.setMargins(0, NasemsUtils.dpToPxInt(5), 0, 0);
        pparam.gravity = Gravity.CENTER_HORIZONTAL;

        stateIcon.setLayoutParams(pparam);

        statuslayoutvertical.addView(stateIcon);

        TextView stateHeaderText = new TextView(this);
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NasemsUtils.dpToPxInt(15));
        textParam.gravity = Gravity.CENTER_HORIZONTAL;
        textParam.setMargins(NasemsUtils.dpToPxInt(8), 0, NasemsUtils.dpToPxInt(8), 0);
        stateHeaderText.setLayoutParams(textParam);
        stateHeaderText.setSingleLine(true);

        statuslayoutvertical.addView(stateHeaderText);

        TextView stateTextView = new TextView(this);
        LinearLayout.LayoutParams rsParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rsParam.setMargins(0, NasemsUtils.dpToPxInt(3), 0, NasemsUtils.dpToPxInt(2));

        stateTextView.setLayoutParams(rsParam);
        stateTextView.setGravity(Gravity.CENTER);
        stateTextView.setMaxLines(2);

        statuslayoutvertical.addView(stateTextView);

        // The status box checks in a fixed order: a positive rating (child already signed up) wins
        // over a closed course, then closed wins over full, and full wins over almost full. Only
        // an enabled, unregistered course with free places reaches the last branch.
        if(course.rating > 0) {
            stateIcon.setBackgroundResource(R.drawable.ovalomluvenkygreen2);
            NasemsUtils.applyTextStyle(stateHeaderText, 12, 12, true, "#35A844");
            NasemsUtils.applyTextStyle(stateTextView, 10, 10, false, "#444444");

            stateHeaderText.setText("PŘIHLÁŠENO");
            stateTextView.setText("Vaše dítě je\npřihlášeno");
            statusLine.setBackground(NasemsUtils.createRoundedBackground("#F1F6EF", NasemsUtils.dpToPxInt(10)));
            stateIcon.setImageResource(R.drawable.omluvenkystavgreen);
        } else if(!course.enabled) {
            stateIcon.setBackgroundResource(R.drawable.ovalkrouzkyfuzavreno);
            NasemsUtils.styleTextSpacing(stateHeaderText, 12, 12, true);
            NasemsUtils.styleTextSpacing(stateTextView, 10, 10, false);

            stateHeaderText.setText("UZAVŘENO");
            stateTextView.setText("Přihlašování bylo\nukončeno");
            statusLine.setBackground(NasemsUtils.createRoundedBackground("#F1F1F1", NasemsUtils.dpToPxInt(10)));
            stateIcon.setImageResource(R.drawable.krizek);
        } else if(isFull) {
            stateIcon.setBackgroundResource(R.drawable.ovalomluvenkyred2);
            NasemsUtils.applyTextStyle(stateHeaderText, 12, 12, true, "#E6312E");
            NasemsUtils.applyTextStyle(stateTextView, 10, 10, false, "#444444");

            stateHeaderText.setText("PLNO");
            stateTextView.setText("Nelze se\npřihlásit");
            statusLine.setBackground(NasemsUtils.createRoundedBackground("#fbeef0", NasemsUtils.dpToPxInt(10)));
            stateIcon.setImageResource(R.drawable.krizek);
        } else if(almostFull) {
            stateIcon.setBackgroundResource(R.drawable.ovalomluvenkyorange2);
            NasemsUtils.applyTextStyle(stateHeaderText, 12, 12, true, "#EF7D00");
            NasemsUtils.applyTextStyle(stateTextView, 10, 10, false, "#444444");

            stateHeaderText.setText("POSLEDNÍ MÍSTA");

            // Remaining places are height minus width. For example, 8/12 gives 4, and
            // pickPluralForm picks the Czech word forms that fit that count.
            int rz = height - width;
            stateTextView.setText(NasemsUtils.pickPluralForm(rz, "Zbývá", "Zbývají", "Zbývá") + " " + rz + " " + NasemsUtils.pickPluralForm(rz, "místo", "místa", "míst"));
            statusLine.setBackground(NasemsUtils.createRoundedBackground("#fdf4ed", NasemsUtils.dpToPxInt(10)));
            stateIcon.setImageResource(R.drawable.cervenyvykricnik3);
            stateIcon.setColorFilter(Color.parseColor("#ffffff"));

        } else {
            NasemsUtils.applyTextStyle(stateHeaderText, 12, 12, true, "#877ab9");
            NasemsUtils.applyTextStyle(stateTextView, 10, 10, false, "#444444");

            stateHeaderText.setText("VOLNÁ MÍSTA");

            stateTextView.setText("Můžete přihlásit\nVaše dítě");
            statusLine.setBackground(NasemsUtils.createRoundedBackground("#f5f3f9", NasemsUtils.dpToPxInt(10)));
            stateIcon.setImageResource(R.drawable.krouzkykapacita);
        }

        final ImageView arrowIcon = new ImageView(this);
        LinearLayout.LayoutParams paramsarr = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(18), NasemsUtils.dpToPxInt(18));
        paramsarr.gravity = Gravity.CENTER_VERTICAL;
        paramsarr.setMargins(NasemsUtils.dpToPxInt(5), 0, NasemsUtils.dpToPxInt(10), 0);
        arrowIcon.setLayoutParams(paramsarr);
        arrowIcon.setImageResource(R.drawable.dropdownright);
        arrowIcon.setColorFilter(Color.parseColor("#333333"));

        rowWrapper.addView(arrowIcon);

        // The header goes into the card first, so addDetailSection can add the detail panel under
        // it in the same vertical card.
        itemLayout.addView(rowWrapper);

        addDetailSection(itemLayout, rowWrapper, course, id, arrowIcon);
        // The card is added to the list last, after its detail panel exists. The card's index
        // among linearkrouzky's children then equals id, which toggleDetail relies on when it
        // scrolls.
        linearkrouzky.addView(itemLayout);
    }

    /**
     * Index of the course whose detail panel is open, or -1. It survives loadCourses, so after a
     * rebuild the panel at the same index opens again.
     */
    public int expandedIndex = -1;

    @SuppressLint({"SetTextI18n", "Recycle", "ClickableViewAccessibility"})
    public void addDetailSection(final LinearLayout linearlayout2, final LinearLayout teamDetailLayout, final DocumentMeta course, final int id, final ImageView arrowIcon) {
        LinearLayout.LayoutParams marginParams;
        final ImageView finalarrowIcon = arrowIcon;

        // The tag carries the row index that toggleDetail reads to find the matching panel in
        // arrowLayouts.
        teamDetailLayout.setTag(id);

        teamDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDetail(teamDetailLayout, finalarrowIcon);
            }
        });

        final LinearLayout teamDetailLayoutacc = new LinearLayout(this);

        teamDetailLayoutacc.setOrientation(LinearLayout.VERTICAL);

        // Panels start collapsed; only toggleDetail makes one visible.
        teamDetailLayoutacc.setVisibility(View.GONE);

        {
            teamDetailLayoutacc.setBackgroundColor(Color.WHITE);
            teamDetailLayoutacc.setBackgroundResource(R.drawable.ovalbottomakce);

            ImageView helpImg = new ImageView(NasemsUtils.currentActivity);

            marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            marginParams.setMargins(NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(5), NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(5));
            helpImg.setLayoutParams(marginParams);
            helpImg.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
            helpImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            teamDetailLayoutacc.addView(helpImg);

            final TextView lastteam2 = new TextView(this);
            LinearLayout.LayoutParams width = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            width.setMargins(NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(5));
            lastteam2.setLineSpacing(10, 1);
            lastteam2.setLayoutParams(width);
            NasemsUtils.styleTextBold(lastteam2, 14, true);

            teamDetailLayoutacc.addView(lastteam2);

            final ImageView helpImg2 = new ImageView(NasemsUtils.currentActivity);

            marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            marginParams.setMargins(NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(5), NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(5));
            helpImg2.setLayoutParams(marginParams);
            helpImg2.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
            helpImg2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            teamDetailLayoutacc.addView(helpImg2);

            // The description is set in a posted runnable, after the view is attached. It is
            // rendered as HTML, selectable and linkified. A blank description hides the text and
            // makes the following separator INVISIBLE, so that separator still keeps its space.
            lastteam2.post(new Runnable() {

                @Override
                public void run() {
                    String sum = course.source;

                    lastteam2.setText(Html.fromHtml(sum));
                    lastteam2.setTextIsSelectable(true);

                    if(NasemsUtils.isBlank(sum)) {
                        lastteam2.setVisibility(View.GONE);
                        helpImg2.setVisibility(View.INVISIBLE);
                    } else {
                        Linkify.addLinks(lastteam2, Linkify.WEB_URLS);
                    }
                }
            });

            // Only non-blank or positive fields get a label/value line. Capacity appears when
            // either number is positive, and the final line about the child's status is always
            // added, showing the place in the queue when rating is positive.
            List<InfoItem> items = new ArrayList<>();

            if(!NasemsUtils.isBlank(course.mimeType))
                items.add(new InfoItem("kde:", course.mimeType));

            if(!NasemsUtils.isBlank(course.path))
                items.add(new InfoItem("počet lekcí:", course.path));

            if(!NasemsUtils.isBlank(course.fileName))
                items.add(new InfoItem("lektor:", course.fileName));

            if(course.width > 0 || course.height > 0)
                items.add(new InfoItem("kapacita:", course.width + "/" + course.height));

            if(!NasemsUtils.isBlank(course.url))
                items.add(new InfoItem("termín:", course.url));

            if(course.progress > 0)
                items.add(new InfoItem("cena:", NasemsUtils.formatNumber(course.progress) + " Kč"));

            if(course.rating > 0) {
                items.add(new InfoItem("Vaše dítě", "již bylo přihlášeno jako " + course.rating + ". v pořadí", 100));
            } else {
                items.add(new InfoItem("Vaše dítě", "NENÍ PŘIHLÁŠENO", 100));
            }

            // InfoItem.buildLayout appends the rows for these items to the panel, after the
            // description and its separators.
            InfoItem.buildLayout(teamDetailLayoutacc, items, "#b1a3dd", false);

            // A positive rating larger than the capacity means the child's place in the queue is
            // beyond the capacity, so an extra note about waiting is shown.
            if(course.rating > 0 && course.rating > course.height) {
                marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                marginParams.setMargins(NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(10));

                final TextView bottomtext = new TextView(this);

                bottomtext.setText("Vzhledem k tomu, že kapacita kroužku je nižší, než pořadí ve kterém se dítě umístilo, budete muset vyčkat, zda se některé z dětí před Vámi z kroužku neodhlásí.");
                bottomtext.setLineSpacing(10, 1);
                bottomtext.setLayoutParams(marginParams);

                NasemsUtils.styleTextSpacing(bottomtext, 14, 0, false);
                teamDetailLayoutacc.addView(bottomtext);
            }

            // Action area: a closed course gets only a notice. An enabled one gets the failed-send
            // block with delete and resend, a "sending" label while retryCount is non-zero, or
            // otherwise a sign-up or sign-off button chosen by rating.
            if(!course.enabled) {
                final TextView errorText = new TextView(this);

                errorText.setText("Přihlašování na kroužek již bylo ukončeno");

                NasemsUtils.styleTextBold(errorText, 16, true);

                marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                marginParams.setMargins(NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(10));
                errorText.setGravity(Gravity.CENTER_HORIZONTAL);
                errorText.setLayoutParams(marginParams);
                teamDetailLayoutacc.addView(errorText);
            } else {
                // Failed send: a warning row with a message that depends on whether a sign-off
                // (positive rating) or a sign-up failed, followed by the SMAZAT and ODESLAT
                // buttons side by side.
                if(course.completed) {
                    ImageView separatorImg = new ImageView(NasemsUtils.currentActivity);

                    marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    marginParams.setMargins(NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(5), NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(5));
                    separatorImg.setLayoutParams(marginParams);
                    separatorImg.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
                    separatorImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    teamDetailLayoutacc.addView(separatorImg);

                    LinearLayout errorWrapper = new LinearLayout(this);
                    errorWrapper.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams topLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    topLayout.setMargins(0, 0, NasemsUtils.dpToPxInt(5), NasemsUtils.dpToPxInt(10));
                    errorWrapper.setLayoutParams(topLayout);
                    teamDetailLayoutacc.addView(errorWrapper);

                    ImageView errorImage = new ImageView(this);
                    LinearLayout.LayoutParams erorrImgParams = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(30), NasemsUtils.dpToPxInt(30));
                    erorrImgParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                    erorrImgParams.setMargins(NasemsUtils.dpToPxInt(10), 0, NasemsUtils.dpToPxInt(10), 0);
                    errorImage.setLayoutParams(erorrImgParams);
                    errorImage.setImageResource(R.drawable.cervenyvykricnik);

                    errorWrapper.addView(errorImage);

                    LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    deleteParams.weight = 1.0f;

                    TextView errorTextView = new TextView(this);
                    errorTextView.setMinHeight(NasemsUtils.dpToPxInt(30));
                    errorTextView.setLayoutParams(deleteParams);
                    errorTextView.setGravity(Gravity.CENTER);

                    if (course.rating > 0)
                        errorTextView.setText("ODHLÁŠENÍ SE NEPODAŘILO ODESLAT");
                    else
                        errorTextView.setText("PŘIHLÁŠENÍ SE NEPODAŘILO ODESLAT");

                    NasemsUtils.styleTextBoldColor(errorTextView, true, "#f58a54");
                    errorWrapper.addView(errorTextView);

                    ImageView errorImage2 = new ImageView(this);
                    LinearLayout.LayoutParams erorrImgParams2 = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(30), NasemsUtils.dpToPxInt(30));
                    erorrImgParams2.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                    erorrImgParams2.setMargins(NasemsUtils.dpToPxInt(10), 0, NasemsUtils.dpToPxInt(10), 0);
                    errorImage2.setLayoutParams(erorrImgParams2);
                    errorImage2.setImageResource(R.drawable.cervenyvykricnik);

                    errorWrapper.addView(errorImage2);

                    LinearLayout buttonsRow = new LinearLayout(this);
                    LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
                    buttonsRow.setLayoutParams(tempParams);
                    teamDetailLayoutacc.addView(buttonsRow);

                    final TextView deleteLog = new TextView(this);
                    deleteLog.setGravity(Gravity.CENTER);
                    // Both buttons use MATCH_PARENT with weight 1. The weight is set on the params
                    // after they are assigned, which still applies because it is the same object,
                    // so the row is split evenly between them.
                    marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxInt(50));
                    marginParams.setMargins(NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10), 0, NasemsUtils.dpToPxInt(10));
                    deleteLog.setLayoutParams(marginParams);

                    marginParams.weight = 1.0f;
                    deleteLog.setTag(id);

                    deleteLog.setText("SMAZAT");

                    NasemsUtils.styleTextBoldColor(deleteLog, true, "#404040");
                    buttonsRow.addView(deleteLog);

                    final TextView std = new TextView(this);
                    std.setGravity(Gravity.CENTER);
                    tempParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxInt(50));
                    tempParams.setMargins(0, NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10));
                    std.setLayoutParams(tempParams);

                    tempParams.weight = 1.0f;
                    std.setTag(id);

                    std.setText("ODESLAT");

                    NasemsUtils.styleTextBoldColor(std, true, "#ffffff");
                    buttonsRow.addView(std);

                    deleteLog.setBackgroundResource(R.drawable.ovallightgreyleft);
                    std.setBackgroundResource(R.drawable.ovaldarkgreyright);

                    deleteLog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds an InfoDialog whose onCancel override drops the failed
                            // request. The array passes the title, colours and backgrounds for the
                            // dialog's header and its two buttons.
                            InfoDialog dialog = new InfoDialog("Přejete si vymazat neodeslané " + (course.rating > 0 ? "odhlášení" : "přihlášení") + "?", new Object[]{"Zrušit " + (course.rating > 0 ? "odhlášení" : "přihlášení"),
                                    "#ffffff", R.drawable.ovaltopkrouzky, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright}) {
                                @Override
                                public void onCancel() {
                                    // Walks oldLogs backwards so removing an entry does not shift
                                    // the ones still to be checked; every entry matching this
                                    // course is removed. The list is then rebuilt without calling
                                    // reloadData, unlike the send paths.
                                    for(int a=NasemsUtils.selectedChild.oldLogs.size() - 1;a>=0;a--) {
                                        DocumentMeta l2 = NasemsUtils.selectedChild.oldLogs.get(a);

                                        if(l2.maxItems == course.maxItems && NasemsUtils.isSameNonEmptyText(l2.title, course.title)) {
                                            NasemsUtils.selectedChild.oldLogs.remove(a);
                                        }
                                    }

                                    loadCourses(selectedChild);
                                }
                            };

                            dialog.show();
                        }
                    });

                    std.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Confirmation text names the child and the course and says whether a
                            // sign-off or a sign-up is being sent again.
                            InfoDialog dialog = new InfoDialog("Přejete si znovu odeslat " + (course.rating > 0 ? "odhlášení" : "přihlášení") + " dítěte <b>" + selectedDite.tag + "</b> " + (course.rating > 0 ? "z kroužku" : "na kroužek") + " <b>" + course.author + "</b>", new Object[]{"Odeslat " + (course.rating > 0 ? "odhlášení" : "přihlášení"),
                                    "#ffffff", R.drawable.ovaltopkrouzky, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright}) {
                                @Override
                                public void onCancel() {

                                    // Removes the old entries for this course and takes their
                                    // checksum. Because the loop runs backwards, the value kept is
                                    // from the matching entry nearest the start of the list. For a
                                    // sign-off this field holds the reason text saved when it was
                                    // first sent.
                                    for(int a=NasemsUtils.selectedChild.oldLogs.size() - 1;a>=0;a--) {
                                        DocumentMeta l2 = NasemsUtils.selectedChild.oldLogs.get(a);

                                        if(l2.maxItems == course.maxItems && NasemsUtils.isSameNonEmptyText(l2.title, course.title)) {
                                            NasemsUtils.selectedChild.oldLogs.remove(a);

                                            course.checksum = l2.checksum;
                                        }
                                    }

                                    // A fresh id is queued with the request and stored as
                                    // retryCount, which makes the rebuilt row show the spinner and
                                    // the "sending" label.
                                    int uniqueId = NasemsUtils.generateUniqueId();
                                    course.retryCount = uniqueId;

                                    String query;

                                    DocumentMeta myLog = new DocumentMeta();

                                    // The request is a "{|}"-separated string of action, state
                                    // name, course title and maxItems. The sign-off variant
                                    // appends the saved reason, and hidden is set to true only for
                                    // sign-ups.
                                    if(course.rating > 0) {
                                        myLog.hidden = false;
                                        query = "krouzek_odhlasit" + "{|}" + NasemsUtils.selectedChild.name + "{|}" + course.title + "{|}" + course.maxItems + "{|}" + course.checksum;
                                    } else {
                                        myLog.hidden = true;
                                        query = "krouzek_prihlasit" + "{|}" + NasemsUtils.selectedChild.name + "{|}" + course.title  + "{|}" + course.maxItems;
                                    }

                                    NasemsUtils.queueSimpleRequest(query, uniqueId);

                                    myLog.title = course.title;
                                    myLog.maxItems = course.maxItems;
                                    myLog.rating = course.rating;
                                    myLog.retryCount = course.retryCount;
                                    myLog.checksum = course.checksum;

                                    // The new entry replaces the removed ones, so oldLogs keeps
                                    // one entry for this course. reloadData runs before the list
                                    // is rebuilt from the updated state.
                                    NasemsUtils.selectedChild.oldLogs.add(myLog);
                                    NasemsUtils.reloadData();

                                    loadCourses(selectedChild);
                                }
                            };

                            dialog.show();
                        }
                    });
                } else {
                    // A non-zero retryCount without a failure means a request is queued, so a
                    // plain status label is shown instead of an action button.
                    if(course.retryCount != 0) {
                        final TextView finalStatus = new TextView(this);
                        finalStatus.setGravity(Gravity.CENTER);
                        marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxInt(50));
                        marginParams.setMargins(NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10));
                        finalStatus.setLayoutParams(marginParams);
                        finalStatus.setTag(id);
                        finalStatus.setBackgroundResource(R.drawable.ovallightgrey);
                        NasemsUtils.styleTextBoldColor(finalStatus, true, "#404040");

                        teamDetailLayoutacc.addView(finalStatus);

                        finalStatus.setText("ODESÍLÁ SE");
                    } else {
                        final TextView lgBtn = new TextView(this);
                        lgBtn.setGravity(Gravity.CENTER);
                        marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxInt(50));
                        marginParams.setMargins(NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10));
                        lgBtn.setLayoutParams(marginParams);
                        lgBtn.setTag(id);
                        lgBtn.setBackgroundResource(R.drawable.ovalgreydark);
                        NasemsUtils.styleTextBoldColor(lgBtn, true, "#FFFFFF");

                        teamDetailLayoutacc.addView(lgBtn);

                        // A positive rating means the child is already signed up, so the button
                        // offers sign-off through a custom dialog with a reason field. Otherwise
                        // it offers sign-up through an InfoDialog.
                        if(course.rating > 0) {
                            lgBtn.setText("ODHLÁSIT DÍTĚ");

                            lgBtn.setOnClickListener(new View.OnClickListener() {
                                @SuppressLint("Recycle")
                                @Override
                                public void onClick(View v) {
                                    // The course is found again by the button's tag index in
                                    // courses, not through the captured course. pendingIndex keeps
                                    // that index for the confirm button, which runs later.
                                    int ID = NasemsUtils.parseIntSafe(v.getTag().toString());

                                    DocumentMeta course2 = courses.get(ID);

                                    pendingIndex = ID;

                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NasemsUtils.currentActivity);

                                    LinearLayout layout2 = new LinearLayout(NasemsUtils.currentActivity);
                                    layout2.setOrientation(LinearLayout.VERTICAL);

                                    LinearLayout.LayoutParams wrapContent = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                    LinearLayout layout3 = new LinearLayout(NasemsUtils.currentActivity);
                                    layout3.setOrientation(LinearLayout.HORIZONTAL);
                                    layout3.setBackgroundResource(R.drawable.ovaltopkrouzky);
                                    layout3.setLayoutParams(wrapContent);

                                    LinearLayout.LayoutParams dio = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    final TextView dioloxt = new TextView(NasemsUtils.currentActivity);

                                    dio.weight = 1.0f;

                                    dioloxt.setLayoutParams(dio);
                                    dioloxt.setText("Odhlášení dítěte:");

                                    NasemsUtils.applyTextStyle(dioloxt, NasemsUtils.baseTextSize, 16, true, "#ffffff");
                                    dioloxt.setPadding(NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(15), 0, NasemsUtils.dpToPxInt(15));
                                    dioloxt.setGravity(Gravity.CENTER_VERTICAL);
                                    layout3.addView(dioloxt);

                                    ImageButton imgbtn = new ImageButton(NasemsUtils.currentActivity);
                                    imgbtn.setBackgroundResource(R.drawable.krizek);

                                    LinearLayout.LayoutParams imglp = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(25), NasemsUtils.dpToPxInt(25));
                                    // The right margin uses dpToPxScaled while the neighbouring
                                    // sizes use dpToPxInt.
                                    imglp.setMargins(0, 0, NasemsUtils.dpToPxScaled(20), 0);
                                    imglp.gravity = Gravity.CENTER_VERTICAL;

                                    imgbtn.setLayoutParams(imglp);

                                    layout3.addView(imgbtn);

                                    layout2.addView(layout3);

                                    layout2.setLayoutParams(new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    final TextView dio1 = new TextView(NasemsUtils.currentActivity);
                                    dio1.setText(Html.fromHtml("Opravdu chcete zrušit žádost o přihlášení dítěte <b>" + selectedDite.tag + "</b> do kroužku <b>" + course2.author + "</b>?"));
                                    dio1.setPadding(NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10), 0);
                                    layout2.addView(dio1);
                                    NasemsUtils.styleBodyText(dio1);

                                    final EditText dio2 = new EditText(NasemsUtils.currentActivity);
                                    dio2.setPadding(NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(10));
                                    dio2.setMaxLines(6);
                                    dio2.setHint("Důvod k odhlášení");

                                    LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    margin.setMargins(NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(20), NasemsUtils.dpToPxInt(10));
                                    dio2.setLayoutParams(margin);
                                    // Stored in a field so the confirm handler reads whatever
                                    // reason was typed at the moment it is pressed.
                                    reasonInput = dio2;

                                    layout2.addView(dio2);

                                    LinearLayout bar2 = new LinearLayout(NasemsUtils.currentActivity);
                                    LinearLayout.LayoutParams wrapContent22 = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    bar2.setOrientation(LinearLayout.HORIZONTAL);
                                    bar2.setLayoutParams(wrapContent22);

                                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    param.weight = 1;

                                    Button btn12 = new Button(NasemsUtils.currentActivity);
                                    Button btn22 = new Button(NasemsUtils.currentActivity);

                                    btn12.setLayoutParams(param);
                                    btn22.setLayoutParams(param);

                                    btn12.setText("Zavřít");
                                    btn22.setText("Odhlásit dítě");

                                    btn12.setBackgroundResource(R.drawable.ovalbottomlightgreyleft);
                                    btn22.setBackgroundResource(R.drawable.ovalbottomdarkgreyright);

                                    NasemsUtils.styleTextBoldColor(btn12, true, "#404040");
                                    NasemsUtils.styleTextBoldColor(btn22, true, "#ffffff");

                                    bar2.addView(btn12);
                                    bar2.addView(btn22);


                                    // Both buttons close the dialog through the dialog field,
                                    // which is set to this dialog just before it is shown; the
                                    // null check covers a click before that assignment.
                                    btn12.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if(dialog != null)
                                                dialog.cancel();
                                        }
                                    });
                                    btn22.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if(dialog != null)
                                                dialog.cancel();

                                            // Reads the course through pendingIndex set when the
                                            // dialog opened. The reason is passed through
                                            // stripMarkup and sent as the last "{|}" field.
                                            DocumentMeta course2 = courses.get(pendingIndex);

                                            int uniqueId = NasemsUtils.generateUniqueId();
                                            course2.retryCount = uniqueId;

                                            String request = "krouzek_odhlasit{|}" + NasemsUtils.selectedChild.name + "{|}" + course2.title + "{|}" +  course2.maxItems + "{|}" + NasemsUtils.stripMarkup(reasonInput.getText().toString());

                                            NasemsUtils.queueSimpleRequest(request, uniqueId);

                                            DocumentMeta myLog = new DocumentMeta();

                                            myLog.title = course2.title;
                                            myLog.maxItems = course2.maxItems;
                                            myLog.rating = course2.rating;
                                            myLog.retryCount = course2.retryCount;
                                            myLog.hidden = false;
                                            // The reason is also kept in the log's checksum, which
                                            // lets a later resend of a failed sign-off send the
                                            // same reason again.
                                            myLog.checksum = NasemsUtils.stripMarkup(reasonInput.getText().toString());

                                            // Unlike the resend path, existing oldLogs entries for
                                            // this course are not removed before the new one is
                                            // appended.
                                            NasemsUtils.selectedChild.oldLogs.add(myLog);
                                            NasemsUtils.reloadData();

                                            loadCourses(selectedChild);
                                        }
                                    });

                                    layout2.addView(bar2);

                                    dialogBuilder.setView(layout2);

                                    // The close icon in the header cancels this dialog directly,
                                    // without going through the dialog field.
                                    final AlertDialog dialog2 = dialogBuilder.create();

                                    // if button is clicked, close the custom dialog
                                    imgbtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog2.cancel();
                                        }
                                    });

                                    // getWindow can return null before the dialog is shown, hence
                                    // the check before setting the rounded background.
                                    if(dialog2.getWindow() != null)
                                        dialog2.getWindow().setBackgroundDrawableResource(R.drawable.ovalbottom);

                                    // Published to the field before show, so the two bottom
                                    // buttons can close this dialog.
                                    dialog = dialog2;

                                    dialog2.show();
                                }
                            });
                        } else {
                            lgBtn.setText("PŘIHLÁSIT DÍTĚ");

                            lgBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    InfoDialog dialog = new InfoDialog("Přejete si přihlásit dítě <b>" + selectedDite.tag + " </b> na kroužek <b>" + course.author + "</b>?", new Object[]{"Přihlásit dítě",
                                            "#ffffff", R.drawable.ovaltopkrouzky, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright}) {
                                        @Override
                                        public void onCancel() {
                                            // Confirming sign-up first drops any oldLogs entries
                                            // for this course, then queues the request under a
                                            // fresh id and logs it with hidden set to true. rating
                                            // is left unset on the new entry.
                                            for(int a=NasemsUtils.selectedChild.oldLogs.size() - 1;a>=0;a--) {
                                                DocumentMeta l2 = NasemsUtils.selectedChild.oldLogs.get(a);

                                                if(l2.maxItems == course.maxItems && NasemsUtils.isSameNonEmptyText(l2.title, course.title)) {
                                                    NasemsUtils.selectedChild.oldLogs.remove(a);
                                                }
                                            }

                                            int uniqueId = NasemsUtils.generateUniqueId();
                                            course.retryCount = uniqueId;

                                            String request = "krouzek_prihlasit" + "{|}" + NasemsUtils.selectedChild.name + "{|}" + course.title  + "{|}" + course.maxItems;

                                            NasemsUtils.queueSimpleRequest(request, uniqueId);

                                            DocumentMeta myLog = new DocumentMeta();

                                            myLog.title = course.title;
                                            myLog.maxItems = course.maxItems;
                                            myLog.retryCount = course.retryCount;
                                            myLog.hidden = true;

                                            NasemsUtils.selectedChild.oldLogs.add(myLog);
                                            NasemsUtils.reloadData();

                                            loadCourses(selectedChild);
                                        }
                                    };

                                    dialog.show();
                                }
                            });
                        }
                    }
                }
            }

            linearlayout2.addView(teamDetailLayoutacc);
        }

        // Appended once per row in build order, so arrowLayouts.get(id) is this row's panel.
        arrowLayouts.add(teamDetailLayoutacc);

        // Reopens the panel that was open before a rebuild, or the first one on a fresh screen. At
        // this point expandLayout is still null from loadCourses, so toggleDetail goes straight to
        // opening it.
        if(expandedIndex == id) {
            toggleDetail(teamDetailLayout, arrowIcon);
        }
    }

    /**
     * The currently shown sign-off dialog, shared with its two bottom buttons.
     */
    public AlertDialog dialog = null;

    public EditText reasonInput = null;

    /**
     * Row index of the course whose sign-off dialog is open.
     */
    public int pendingIndex = 0;

    @SuppressLint("CutPasteId")
    public void loadCourses(int id) {
        firstLoad = false;

        NasemsUtils.markMessagesRead("Kroužky", "Krouzky");

        LinearLayout linearkrouzky = findViewById(R.id.linearkrouzky);

        linearkrouzky.removeAllViews();
        courses.clear();

        // expandLayout is reset because it points at a header that removeAllViews just dropped;
        // expandedIndex is kept on purpose so the same index reopens.
        expandLayout = null;
        arrowLayouts.clear();
        rows.clear();

        if(id < 0 || id >= NasemsUtils.selectedChild.slots.size()) return;
        selectedDite = NasemsUtils.selectedChild.slots.get(id);
        selectedChild = id;

        List<DocumentMeta> list1 = new ArrayList<>();
        List<DocumentMeta> list2 = new ArrayList<>();

        for (int i = 0; i < NasemsUtils.selectedChild.logs.size(); i++) {
            DocumentMeta course = NasemsUtils.selectedChild.logs.get(i);
            if (course.maxItems != selectedDite.offsetX) continue;

            // Only the failure flag is copied here, because it decides the ordering; addCourseRow
            // copies it again together with retryCount.
            for(DocumentMeta course2 : NasemsUtils.selectedChild.oldLogs) {
                if (NasemsUtils.isSameNonEmptyText(course.title, course2.title) && course.maxItems == course2.maxItems) {
                    course.completed = course2.completed;
                    break;
                }
            }

            if(course.completed) {
                list1.add(course);
            } else {
                list2.add(course);
            }
        }

        // Courses with an unsent request are listed first
        courses.addAll(list1);
        courses.addAll(list2);

        final ScrollView sv = findViewById(R.id.scrollviewkrouzky);

        // With no courses, the scroll view fills the viewport so the info bubble can sit in the
        // full height; that bubble is then the only child of the list.
        if(courses.size() == 0) {
            sv.setFillViewport(true);

            NasemsUtils.addInfoBubble(linearkrouzky, NasemsUtils.formatHtmlTags("Pro toto dítě nejsou\n<2>k dispozici Kroužky</2>".toUpperCase()));
        } else {
            sv.setFillViewport(false);
        }

        // A single course is always shown expanded.
        if(courses.size() == 1) {
            expandedIndex = 0;
        }

        for(int i = 0;i < courses.size();i++) {
            DocumentMeta course = courses.get(i);
            addCourseRow(course, i);
        }

        applySearchFilter();
    }

    /**
     * Header row of the open card, or null when none is open.
     */
    public LinearLayout expandLayout = null;

    /**
     * Arrow of the open card, rotated back when another card opens or this one closes.
     */
    public ImageView arrowIcon;

    /**
     * Detail panels indexed by row id, filled by addDetailSection.
     */
    public List<LinearLayout> arrowLayouts = new ArrayList<LinearLayout>();

    @SuppressLint("ClickableViewAccessibility")
    public void toggleDetail(LinearLayout view, ImageView f) {
        if (view == expandLayout && expandedIndex == -1) return;

        if(expandLayout != null) {
            expandLayout.setBackgroundResource(R.drawable.oval);
            arrowIcon.animate().rotation(0).setDuration(200).start();
        }

        // expandedIndex can outlive a rebuild that produced fewer rows; an index past the end is
        // reset to -1 so get() below cannot go out of range.
        if(expandedIndex >= arrowLayouts.size()) expandedIndex = -1;

        if(expandedIndex >= 0) {
            arrowLayouts.get(expandedIndex).setVisibility(View.GONE);

            // Clicking the header that is already open only collapses it. For example, with row 2
            // open, a second click on row 2 hides panel 2 and sets both markers to none.
            if(view == expandLayout) {
                expandLayout = null;
                expandedIndex = -1;

                return;
            }
        }

        final int id = (Integer)view.getTag();

        if(id >= 0) {
            view.setBackgroundResource(R.drawable.ovalt);
        }

        arrowLayouts.get(id).setVisibility(View.VISIBLE);
        expandLayout = view;
        arrowIcon = f;
        arrowIcon.animate().rotation(-90).setDuration(200).start();
        expandedIndex = id;

        // Posted so the check runs after the newly shown panel has been laid out. The row's index
        // in linearkrouzky equals its id, and the scroll view moves to the row's top only when
        // that top is above the visible area or its bottom is below it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                LinearLayout sv2 = (LinearLayout) findViewById(R.id.linearkrouzky);
                ScrollView sv = (ScrollView) findViewById(R.id.scrollviewkrouzky);
                int at = sv2.getChildAt(id).getTop();
                int bot = sv2.getChildAt(id).getBottom();

                if (at < sv.getScrollY() || bot > (sv.getScrollY() + sv.getHeight()))
                    sv.smoothScrollTo(0, at);
            }
        });
    }

    @Override
    public void onBackPressed() {
        openMenu();
    }

    /**
     * Lets code on any thread ask for a rebuild. It runs on the UI thread and rebuilds only when
     * the current activity's class name is still Krouzky, using the shown child index.
     */
    public void refreshOnUiThread() {
        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(NasemsUtils.isSameNonEmptyText(NasemsUtils.currentActivity.getClass().getSimpleName(), "Krouzky"))
                    loadCourses(selectedChild);
            }
        });
    }

    /**
     * Builds one tab per child slot, labelled with the upper-cased tag and styled bold at size 13,
     * with the current index highlighted. Picking a different tab switches the child, scrolls back
     * to the top and rebuilds the list; picking the current tab does nothing.
     */
    public void setupPicker(String color) {
        LinearLayout detipicker = findViewById(R.id.detipickernew);
        SegmentedTabs.createTabs(this, detipicker, NasemsUtils.selectedChild.slots, selectedChild, color, R.drawable.bg_picker_normal, new SegmentedTabs.LabelProvider<ImageState>() {
            @Override
            public String getLabel(ImageState item) {
                return item.tag.toUpperCase();
            }
        }, new SegmentedTabs.TabDecorator() {
            @Override
            public void decorate(TextView tv) {
                NasemsUtils.styleTextBold(tv, 13, true);
            }
        }, new SegmentedTabs.OnTabSelectedListener() {
            @Override
            public void onSelected(final int position) {
                if(selectedChild == position) return;

                selectedChild = position;

                final ScrollView sv = (ScrollView)findViewById(R.id.scrollviewkrouzky);

                // Posted so the scroll to the top happens after loadCourses has replaced the rows.
                sv.post(new Runnable() {
                    @Override
                    public void run() {
                        sv.fullScroll(ScrollView.FOCUS_UP);
                    }
                });

                loadCourses(position);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_krouzky);

        NasemsUtils.applyDarkTheme(this);

        // Several helpers and this class use currentActivity as their Context, including the
        // detail panels and dialogs, so it must be set before loadCourses runs.
        NasemsUtils.currentActivity = this;

        NasemsUtils.reloadState();

        try {
            // The state whose name equals the extra becomes NasemsUtils.selectedChild. Any
            // exception is swallowed, so without a match the state already stored there stays in
            // use.
            String id = getIntent().getStringExtra("SkolkaID");

            for(SavedState2 st2 : SessionRegistry.states) {
                if(NasemsUtils.isSameNonEmptyText(st2.name, id)) {
                    NasemsUtils.selectedChild = st2;
                    break;
                }
            }
        } catch (Exception ex) {

        }

        NasemsUtils.ignore("Kroužky");
        NasemsUtils.showTitleSafely("KROUŽKY", R.id.activity_krouzky, "#990845");

        ShadowUtils.applyShadow(findViewById(R.id.spinnerlayout), 10, 0.4, 12);

        NasemsUtils.setScaledPadding(findViewById(R.id.spinner7), 45, 0, 45, 0);

        NasemsUtils.styleTextSize((TextView)findViewById(R.id.spinner7), 14);

        NasemsUtils.setMargins(findViewById(R.id.bottomobrazky), 10, 0, 10, 0);
        NasemsUtils.setMargins(findViewById(R.id.spinnerlayout), 10, 60, 10, 0);

        NasemsUtils.setViewSize(findViewById(R.id.spinner7), 0, 45);

        NasemsUtils.setViewSize(findViewById(R.id.imageView2), 45, 45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView), 45, 45);

        NasemsUtils.setScaledPadding(findViewById(R.id.imageView), 5, 5, 5, 5);
        NasemsUtils.setMargins(findViewById(R.id.line1), 20, 5, 20, 5);
        NasemsUtils.setScaledPadding(findViewById(R.id.imageView), 13, 13, 13, 13);

        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });

        // Without a selected state there are no slots to show, so the list and picker are never
        // built.
        if(NasemsUtils.selectedChild == null) return;

        try {
            // A child index at or past the end is reset to 0 when slots exist. A missing or
            // non-numeric extra throws, which is ignored, so the index stays -1 and becomes 0
            // below.
            selectedChild = Integer.parseInt(getIntent().getStringExtra("DiteID"));

            if(selectedChild >= NasemsUtils.selectedChild.slots.size() && NasemsUtils.selectedChild.slots.size() > 0)
                selectedChild = 0;
        } catch (Exception ex) {

        }

        if(NasemsUtils.selectedChild.slots.size() == 0) {
            NasemsUtils.showToast("V této škole nemáte zatím přiřazené děti");
        }

        if(selectedChild == -1) selectedChild = 0;

        // The first course's panel starts open on entry.
        expandedIndex = 0;
        loadCourses(selectedChild);

        // The child picker is set up only when there is more than one child to choose from.
        if(NasemsUtils.selectedChild.slots.size() > 1) {
            LinearLayout bg = (LinearLayout)findViewById(R.id.detipickernew);

            setupPicker("#877ab9");

            ShadowUtils.applyShadow(bg, 10, 0.4, 12);

            NasemsUtils.setMargins(bg, 10, 10, 10, 0);
        }

        String search2 = "";

        try {
            search2 = getIntent().getStringExtra("Search");
        } catch (Exception ignored) { }

        EditText et = findViewById(R.id.spinner7);
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                Krouzky.this.applySearchFilter();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {


            }

        });

        // setText already triggers the watcher; the extra applySearchFilter call repeats the same
        // filtering on the just-built rows.
        if(search2 != null && !search2.isEmpty()) {
            et.setText(search2);
            applySearchFilter();
        }

        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear icon only acts when there is text to clear; clearing it goes through
                // the watcher, which shows every row again.
                if(!Krouzky.this.searchEmpty)
                    ((EditText)findViewById(R.id.spinner7)).setText("");
            }
        });
    }

    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy krouzky");

        NasemsUtils.startUpload(0);
        NasemsUtils.isMenuOpen = false;

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause krouzky");
    }
}
