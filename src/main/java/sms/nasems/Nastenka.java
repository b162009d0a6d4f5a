/*
 * Activity that shows the posts in NasemsUtils.selectedChild.profiles as cards. Each card has an
 * HTML title, a date badge, a body clamped by TextClamp, a photo grid and, when there are several
 * slots, a line naming the slots the post targets. onCreate picks the child state and selects
 * every slot. rebuildList then keeps the posts matching selectedIds in nastenkajavadata, and
 * applyFilter narrows those by the search text into shownnastenka. LoadFrom turns shownnastenka
 * into views page by page, tracked by i, limit and updating. Tiles are kept in photos, and their
 * images load only once refreshVisibleImages finds them on screen.
 */
package sms.nasems;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.model.ImageState;
import app.model.SavedState;
import app.model.SavedState2;
import app.model.SessionRegistry;
import app.model.ShadowUtils;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;

public class Nastenka extends AppCompatActivity {

    public ScrollView scrollView;

    /**
     * True while the clear button (R.id.imageView) is hidden. applyFilter flips it only on a
     * change between empty and non-empty search text, and the button's click handler ignores taps
     * while it is true.
     */
    public boolean hideclear = true;
    /**
     * Starts true and is only ever set to true here. It is read by rebuildList, which drops posts
     * that name other slots, and by LoadFrom, which adds the "Zobrazeno pro" line.
     */
    public boolean showforchild = true;
    /**
     * Card whose post subtitle equals toscroll. LoadFrom sets it, and onCreate scrolls to it after
     * a short delay.
     */
    public LinearLayout target = null;
    /**
     * Post id from the NastenkaID extra; blank means no scroll target.
     */
    public String toscroll = "";
    /**
     * offsetX values of the slots currently picked. onCreate fills it with every slot, and the
     * picker toggles single entries.
     */
    public List<Integer> selectedIds = new ArrayList<>();

    /**
     * Tile widths in pixels, worked out again for each post that has photos in LoadFrom and reset
     * to 0 in rebuildList.
     */
    public int foto_Width = 0;
    public int foto_Width_2_spin = 0;
    public int foto_Width_3_spin = 0;

    // number of text lines shown before the "zobrazit více" link
    public int collapsedLines = 8;


    /**
     * Overload without a hidden-photos section, so this tile never gets the "+N" overlay.
     */
    public final void addPhoto(String addr, String id, LinearLayout b, int width, int height, int countportall) {
        addPhoto(addr, id, b, width, height, null, countportall);
    }

    /**
     * Adds one photo tile to b. The tile is a weighted LinearLayout holding a RelativeLayout,
     * which holds a MyImageView and a centred progress bar that starts hidden. A width or height
     * of 0 makes that side MATCH_PARENT. When logs is given and the post is not yet expanded, a
     * translucent overlay reading "+countportall" covers the tile, and tapping it reveals logs.
     * Tapping the photo opens FotoFS at this tile's order index and finishes this activity.
     */
    public final void addPhoto(String addr, String id, LinearLayout b, int width, int height, final LinearLayout logs, final int countportall) {
        LinearLayout parent = new LinearLayout(this);
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams((width == 0 ? LinearLayout.LayoutParams.MATCH_PARENT : width), (height == 0 ? LinearLayout.LayoutParams.MATCH_PARENT : height));
        parentParams.weight = 1f;
        // spin is a field set by LoadFrom before it adds any tile of a post; after rebuildList it
        // is 0 until then.
        parentParams.setMargins(spin, spin, spin, spin);
        parent.setLayoutParams(parentParams);
        parent.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout r1 = new RelativeLayout(this);
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        r1.setLayoutParams(p1);


        final MyImageView b1 = new MyImageView(this);
        b1.cornerStyle = 1;
        b1.cornerRadius = NasemsUtils.dpToPxRounded(10);
        r1.addView(b1);

        final ProgressBar progress = new ProgressBar(NasemsUtils.currentActivity, null, android.R.attr.progressBarStyle);
        Drawable draw = ContextCompat.getDrawable(getApplicationContext(), R.drawable.progressnastenka);
        // Keeps the bounds of the default indeterminate drawable, so the custom drawable is drawn
        // at the same size.
        Rect bounds = progress.getIndeterminateDrawable().getBounds();
        progress.setIndeterminateDrawable(draw);
        progress.getIndeterminateDrawable().setBounds(bounds);
        progress.setVisibility(View.GONE);
        r1.addView(progress);
        // The view was added to r1 first, so getLayoutParams returns the RelativeLayout params
        // that r1 generated, and the cast and addRule work.
        RelativeLayout.LayoutParams layout_spinner_par = (RelativeLayout.LayoutParams) progress.getLayoutParams();
        layout_spinner_par.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progress.setLayoutParams(layout_spinner_par);
        b1.progressBar = progress;

        parent.addView(r1);
        b.addView(parent);


        // The suffix and prefix are the file parts that FotoImageCache.LoadImageFull receives, and
        // reloadPhotos matches the suffix against downloaded file names.
        b1.fileSuffix = addr;
        b1.enabled = true;
        b1.filePrefix = NasemsUtils.selectedChild.name;
        if (logs != null) {
            // pendingLogs lives in NasemsUtils, so a post expanded once stays expanded with no
            // overlay when the list is rebuilt.
            if (!NasemsUtils.pendingLogs.contains(id)) {

                RelativeLayout rel = new RelativeLayout(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rel.setLayoutParams(params);

                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.parseColor("#ccebb800"));
                shape.setCornerRadius(NasemsUtils.dpToPxRounded(10)); // zakulacené rohy

                rel.setBackground(shape);
                r1.addView(rel);

                LinearLayout newparent = new LinearLayout(this);
                RelativeLayout.LayoutParams sppyparams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                sppyparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                newparent.setOrientation(LinearLayout.VERTICAL);
                newparent.setLayoutParams(sppyparams);
                rel.addView(newparent);
                ImageView sippov = new ImageView(this);
                LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(NasemsUtils.dpToPxRounded(30), NasemsUtils.dpToPxRounded(30));
                sparams.gravity = Gravity.CENTER_HORIZONTAL;
                sippov.setLayoutParams(sparams);
                sippov.setImageResource(R.drawable.iconnastenkanew3);
                newparent.addView(sippov);


                // countportall is the number of photos beyond the first three. For example, 7
                // photos give "+4" followed by the plural form that pickPluralForm chooses for 4.
                String text = "+" + countportall + " " + NasemsUtils.pickPluralForm(countportall, "fotka", "fotky", "fotek");
                TextView pytext = new TextView(this);
                LinearLayout.LayoutParams pyparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                pyparams.setMargins(0, NasemsUtils.dpToPxRounded(5), 0, 0);
                pytext.setLayoutParams(pyparams);
                pytext.setText(text);
                NasemsUtils.styleTextWithColor(pytext, "#ffffff");
                newparent.addView(pytext);


                rel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Only the overlay is hidden; the photo under it stays, and the rest of
                        // the post's photos become visible in logs.
                        rel.setVisibility(View.INVISIBLE);
                        logs.setVisibility(View.VISIBLE);
                        // Recording the id makes the hidden section start visible on later
                        // rebuilds (see LoadFrom).
                        NasemsUtils.pendingLogs.add(id);


                        // Posted so the visibility check runs after the newly shown rows have been
                        // laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                NasemsUtils.logDebug("scrollview post run");
                                refreshVisibleImages();
                            }
                        });


                    }
                });
            }
        }

        // Placeholder image that stays until refreshVisibleImages requests the real one.
        b1.setImageResource(R.drawable.onkd);
        b1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Registers the tile for the lazy loading in refreshVisibleImages and the refresh in
        // reloadPhotos.
        photos.add(b1);

        if (width > 0)
            b1.setMinimumWidth(width);
        if (height > 0)
            b1.setMinimumHeight(height);

        if (width > 0)
            b1.setMaxWidth(width);
        if (height > 0)
            b1.setMaxHeight(height);

        // The fields photoid and nastenkaid change with every later tile and post, so the values
        // for this tile are copied now. Without the copy, every click would send the last values.
        final int obrazkid = photoid;
        final String nastenkaidfull = nastenkaid;
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears the shared download buffer, the tile list and the views before this
                // activity finishes.
                FotoImageCache.downloadBuffer.clear();
                photos.clear();
                NasemsUtils.clearViews();

                Intent nastenka1 = new Intent(getApplicationContext(), FotoFS.class);
                Bundle nastenka1bundle = new Bundle();
                nastenka1bundle.putString("NastenkaID", nastenkaidfull);
                nastenka1bundle.putString("PhotoOrder", "" + obrazkid);
                nastenka1.putExtras(nastenka1bundle);
                startActivity(nastenka1);
                finish();
            }
        });


        // LoadFrom resets photoid to 0 for each post, so a post's tiles are numbered 0, 1, 2 and
        // so on, in the order addPhoto is called.
        photoid++;
    }


    /**
     * Rebuilds the list on the UI thread, but only while the current activity is a Nastenka. After
     * rebuildList, shownnastenka holds the unfiltered posts. With empty search text, applyFilter
     * then finds the same list and returns without loading anything a second time.
     */
    public void reloadif() {


        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!NasemsUtils.isSameNonEmptyText(NasemsUtils.currentActivity.getClass().getSimpleName(), "Nastenka"))
                    return;


                rebuildList();
                applyFilter();

            }
        });

    }

    /**
     * Rebuilds the slot picker from scratch: one equally wide, single-line label per slot, filled
     * with color when its offsetX is in selectedIds. A tap toggles that id, rebuilds the picker to
     * restyle it, scrolls to the top and rebuilds the post list.
     */
    public void buildChildPicker(String color) {

        final LinearLayout picker = (LinearLayout) findViewById(R.id.detipickernew);
        // The picker rebuilds itself after every tap, so old labels must be removed first or they
        // would pile up.
        picker.removeAllViews();

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(NasemsUtils.dpToPxRounded(20));
        picker.setBackground(background);
        // setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            picker.setElevation(NasemsUtils.dpToPxRounded(2));
        }





        for (int i = 0; i < NasemsUtils.selectedChild.slots.size(); i++) {

            final ImageState item = NasemsUtils.selectedChild.slots.get(i);
            TextView option = new TextView(this);
            option.setText(item.tag.toUpperCase());
            option.setGravity(Gravity.CENTER);
            option.setSingleLine(true);
            option.setEllipsize(TextUtils.TruncateAt.END);
            NasemsUtils.styleTextBold(option, 13, true);
            int paddingHorizontal = NasemsUtils.dpToPxRounded(10);
            int paddingVertical = NasemsUtils.dpToPxRounded(5);
            option.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

            // Nastavení layoutu
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            int margin = NasemsUtils.dpToPxRounded(3.5f);
            params.setMargins(margin, margin, margin, margin);
            option.setLayoutParams(params);

            // Stav zaškrtnutí

            if (selectedIds.contains(item.offsetX)) {

                // Style for a selected slot: a rounded fill in the given colour with white text.
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(Color.parseColor(color));
                shape.setCornerRadius(NasemsUtils.dpToPxRounded(20)); // zakulacené rohy

                option.setBackground(shape);

                option.setTextColor(Color.WHITE);
            } else {
                option.setBackgroundResource(R.drawable.bg_picker_normal);
                option.setTextColor(Color.rgb(70, 70, 70));
            }

            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedIds.contains(item.offsetX)) {
                        // Integer.valueOf makes this remove(Object), which removes the id itself;
                        // passing the plain int would call remove(int) and remove by index.
                        selectedIds.remove(Integer.valueOf(item.offsetX));
                    } else {
                        selectedIds.add(item.offsetX);
                    }

                    buildChildPicker(color); // aktualizuj celý picker

                    final ScrollView scroll = (ScrollView) findViewById(R.id.scrollnastenka);
                    // Posted so the scroll to the top happens after the picker and list have been
                    // laid out again.
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll.fullScroll(View.FOCUS_UP); // scrollne na vrchol
                        }
                    });

                    // rebuildList applies the new slot selection, then applyFilter applies the
                    // current search text to it.
                    rebuildList();
                    applyFilter();
                }
            });

            picker.addView(option);
        }
    }


    /**
     * Posts matching the slot selection before search filtering; rebuildList fills it.
     */
    public List<SavedState> nastenkajavadata = new ArrayList<>();

    /**
     * Filters nastenkajavadata by the search field. A post is kept when the normalised search text
     * is empty or occurs in the normalised note or tag. When the result differs from
     * shownnastenka, the cards are rebuilt from the first ten, and the old scroll offset is
     * restored, clamped to the new content height.
     */
    public void applyFilter() {

        final EditText searchField = (EditText) findViewById(R.id.spinner7);
        String text = NasemsUtils.normalizeText(searchField.getText().toString().toLowerCase());


        // Saves the raw text so that onCreate can put it back into the field the next time the
        // activity opens.
        NasemsUtils.boardSearchText = searchField.getText().toString();

        // Shows or hides the clear button only when the emptiness of the text changes, and keeps
        // hideclear in step with it.
        if (text.isEmpty() && !hideclear) {
            hideclear = true;
            findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
        } else if (!text.isEmpty() && hideclear) {
            hideclear = false;
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
        }

        List<SavedState> newlist = new ArrayList<>();
        for (SavedState st : nastenkajavadata) {
            if (text.isEmpty() || (NasemsUtils.normalizeText(st.note).contains(text) || NasemsUtils.normalizeText(st.tag).contains(text))) {
                newlist.add(st);
            }
        }

        // sameItems compares by reference and order. If typing keeps the same posts in the same
        // order, views, scroll position and loaded images are all left as they are.
        if (sameItems(shownnastenka, newlist))
            return;

        shownnastenka.clear();
        shownnastenka.addAll(newlist);

        // Paging starts over. updating is cleared so that the LoadFrom call below is not refused.
        i = 0;
        limit = 0;
        updating = false;

        LinearLayout linear = (LinearLayout) findViewById(R.id.linearnastenka);
        linear.removeAllViews();
        photos.clear();
        final ScrollView scroll = (ScrollView) findViewById(R.id.scrollnastenka);


        LoadFrom(0, 10);

        // Read before the new views are laid out, so it is still the old offset. For example, an
        // offset of 3000 with a new scroll range of 1200 is restored as 1200.
        final int savedY = scroll.getScrollY();

        scroll.post(new Runnable() {
            @Override
            public void run() {

                final int scrollRange = scrollRange(scroll);
                final int safeY = Math.min(savedY, scrollRange);
                scroll.scrollTo(0, safeY);

                refreshVisibleImages();

            }


        });


    }

    /**
     * Runs on the UI thread. Every tile whose fileSuffix occurs in filename gets visible reset to
     * false, which lets refreshVisibleImages request it again. Every cache-enabled tile that is on
     * screen gets setBestImage. A null filename resets no tile and only does the on-screen pass.
     */
    public void reloadPhotos(final String filename) {

        NasemsUtils.logDebug("foto refresh = " + filename);
        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final MyImageView img : photos) {

                    NasemsUtils.logDebug("check  = " + img.fileSuffix);


                    if (filename != null && filename.contains(img.fileSuffix)) {
                        NasemsUtils.logDebug("remove loading = " + img.fileSuffix);
                        img.visible = false;
                    }

                    if (!img.cacheEnabled)
                        continue;

                    if (NasemsUtils.getViewScrollState(img) == View.VISIBLE) {
                        NasemsUtils.logDebug("shown = " + img.fileSuffix);
                        FotoImageCache.setBestImage(img);
                    } else {
                        NasemsUtils.logDebug("not shown = " + img.fileSuffix);
                    }

                }
            }
        });
    }

    /**
     * Tints the menu icon and switches to the menu page. The back key does the same.
     */
    public void manuopen() {
        ImageView manu = (ImageView) findViewById(R.id.imageView2);
        manu.setColorFilter(Color.argb(255, 235, 184, 00));
        NasemsUtils.switchToPage(menu.class);
    }


    /**
     * Calls startUpload(0) and clears the menu-open flag before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy nastenka");
        NasemsUtils.startUpload(0);
        NasemsUtils.isMenuOpen = false;
        super.onDestroy();
    }

    /**
     * Pauses photo downloads while the activity is not in the foreground; onResume lifts the
     * pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        NasemsUtils.startUpload(0);

        NasemsUtils.logDebug("on pause nastenka");
        FotoImageCache.downloadPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();


        FotoImageCache.downloadPaused = false;
    }


    @Override
    public void onBackPressed() {
        manuopen();

    }


    /**
     * Sets up the page and resets the shared FotoImageCache state. currentActivity is set before
     * the other helpers run, because addPhoto, reloadif and reloadPhotos use it. The order of the
     * steps below matters: child selection, slot ids and picker, list, search listener and
     * restored search, scroll target, then lazy loading and paging on scroll.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_nastenka);


        FotoImageCache.activeLoads = 0;
        FotoImageCache.downloadPaused = false;
        NasemsUtils.currentActivity = this;
        NasemsUtils.reloadState();

        FotoImageCache.currentView = null;


        NasemsUtils.showTitleSafely("NÁSTĚNKA", R.id.activity_nastenka, "#009E9C");

        NasemsUtils.ignore("Nástěnka");


        try {

            // Picks the child state whose name equals SkolkaID. If none matches, selectedChild
            // keeps whatever value it had before, and any exception is swallowed.
            String name = getIntent().getStringExtra("SkolkaID");

            for (SavedState2 s : SessionRegistry.states) {
                if (NasemsUtils.isSameNonEmptyText(s.name, name)) {
                    NasemsUtils.selectedChild = s;
                    break;
                }
            }
        } catch (Exception e) {
        }

        ShadowUtils.applyShadow(findViewById(R.id.spinnerlayout), 10f, 0.4, 12f);
        NasemsUtils.setScaledPadding(findViewById(R.id.spinner7), 45, 0, 45, 0);
        NasemsUtils.styleTextSize((TextView) findViewById(R.id.spinner7), 14);
        NasemsUtils.setMargins(findViewById(R.id.line1), 20, 5, 20, 0);
        NasemsUtils.setMargins(findViewById(R.id.spinnerlayout), 10, 60, 10, 0);
        NasemsUtils.setViewSize(findViewById(R.id.spinner7), 0, 45);


        NasemsUtils.setViewSize(findViewById(R.id.imageView2), 45, 45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView), 45, 45);

        NasemsUtils.setMargins(findViewById(R.id.bottomobrazky), 10, 0, 10, 0);


        NasemsUtils.setScaledPadding(findViewById(R.id.imageView), 13, 13, 13, 13);

        View v = findViewById(R.id.imageView2);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manuopen();
            }
        });


        // Without a child state, nothing below runs: no list, no search listener and no scroll
        // handling.
        if (NasemsUtils.selectedChild == null) {
            return;
        }

        try {

            toscroll = getIntent().getStringExtra("NastenkaID");
        } catch (Exception e) {
        }


        // All slots start selected, so every post is listed at first.
        for (ImageState s : NasemsUtils.selectedChild.slots)
            selectedIds.add(s.offsetX);


        // With one slot there is nothing to pick. With several, allIds is the full set of slot ids
        // as strings, used to see whether any post targets only some slots.
        if (NasemsUtils.selectedChild.slots.size() > 1) {

            List<String> otherIds = new ArrayList<>();
            for (ImageState s : NasemsUtils.selectedChild.slots)
                otherIds.add("" + s.offsetX);

            Set<String> allIds = new HashSet<>(otherIds);

            for (SavedState d : NasemsUtils.selectedChild.profiles) {

                // A post with a non-empty archivedItems whose set differs from allIds targets only
                // some slots. For example, with slots 3 and 7, ["3"] matches this test, while
                // ["7","3"] and [] do not.
                if (d.archivedItems.size() > 0 && !allIds.equals(new HashSet<>(d.archivedItems))) {
                    showforchild = true;
                    break;
                }
            }

            if (showforchild) {
                LinearLayout d = (LinearLayout) findViewById(R.id.detipickernew);
                String color = "#ebb80d";
                buildChildPicker(color);


                ShadowUtils.applyShadow(d, 10f, 0.4, 12f);
                NasemsUtils.setMargins(d, 10, 10, 10, 0);
            }
        }


        // Builds the list before the search listener is attached, so this first load is not
        // filtered yet.
        rebuildList();

        // Captured before any applyFilter runs, because applyFilter overwrites boardSearchText
        // with the field's current text.
        final String savedSearch = NasemsUtils.boardSearchText;

        final EditText searchField = (EditText) findViewById(R.id.spinner7);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                applyFilter();
            }
        });


        if (savedSearch != null && !savedSearch.isEmpty()) {

            // setText already fires afterTextChanged, which calls applyFilter. The explicit call
            // below then finds the same list and returns early.
            searchField.setText(savedSearch);

            applyFilter();
        }


        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Ignored while the button is hidden. Clearing the text fires the watcher, which
                // hides the button again.
                if (hideclear)
                    return;

                final EditText searchField = (EditText) findViewById(R.id.spinner7);
                searchField.setText("");

            }
        });


        // refreshVisibleImages skips every tile while scrollView is null, so images start loading
        // only after this assignment.
        scrollView = (ScrollView) findViewById(R.id.scrollnastenka);

        if (!NasemsUtils.isBlank(toscroll)) {

            // target is set only if the NastenkaID post was among the first ten loaded by
            // rebuildList; for a later post no scroll happens.
            if (target != null) {


                // The 100 ms delay lets the cards be laid out so that target.getTop() is
                // meaningful; the view scrolls to 10 px above the card.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Rect rect = new Rect();
                        // Get the rectangle coordinates of the target view
                        target.getDrawingRect(rect);
                        // Offset the rectangle by the target view's top position
                        scrollView.offsetDescendantRectToMyCoords(target, rect);
                        // Smoothly scroll to the target view
                        scrollView.smoothScrollTo(0, target.getTop() - 10);

                    }
                }, 100);

            }


        }



        // Posted so that the first visibility pass runs after layout. After that, every scroll
        // change checks visibility again and may load more posts.
        scrollView.post(new Runnable() {
            @Override
            public void run() {

                refreshVisibleImages();

                scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        NasemsUtils.logDebug("scrollView.Y = " + scrollView.getScrollY());
                        refreshVisibleImages();
                        // Loads more only when the previous page finished in full (i reached
                        // limit) and posts remain. With 12 posts, the first page gives i=10,
                        // limit=10; the next gives i=12, limit=15, and loading then stops.
                        if (limit > 0 && i >= limit && shownnastenka.size() > 0 && i < shownnastenka.size()) {
                            View scrollViewChild = scrollView.getChildAt(0);

                            // Loads the next five posts when the bottom of the content is within
                            // 200 px of the viewport's bottom edge.
                            if ((scrollViewChild.getBottom() - 200) <= (scrollView.getHeight() + scrollView.getScrollY())) {

                                // if i close to bottom , get more items
                                LoadFrom(i, 5);
                            }

                        }
                    }
                });
            }
        });

    }


    /**
     * Hook called at the end of each refreshVisibleImages pass.
     */
    public void onPhotosLoaded() {


    }

    /**
     * Every tile built since the last list reset, in creation order.
     */
    public List<MyImageView> photos = new ArrayList<>();

    /**
     * Requests the full image for each cache-enabled tile that is on screen and not yet requested,
     * then sets visible so the tile is asked for only once. reloadPhotos clears that flag to allow
     * another request.
     */
    public final void refreshVisibleImages() {
        for (MyImageView img : photos) {
            if (!img.cacheEnabled || img.visible || scrollView == null)
                continue;

            if (NasemsUtils.getViewScrollState(img) == View.VISIBLE) {
                FotoImageCache.LoadImageFull(img, img.filePrefix, img.fileSuffix, img.enabled, false, true);
                img.visible = true;
            }

        }
        onPhotosLoaded();

    }


    /**
     * The posts being paged into the view; i is the number of them turned into cards so far.
     */
    public List<SavedState> shownnastenka = new ArrayList<>();

    /**
     * True while LoadFrom is building cards; a LoadFrom call made while it is set returns at once
     * without loading.
     */
    public boolean updating = false;
    // number of posts added to the list so far
    public int i = 0;
    // count of posts the current load should reach
    public int limit = 0;

    /**
     * The loop's local i shadows the paging field i, which this method leaves untouched.
     */
    public final boolean sameItems(List<SavedState> a, List<SavedState> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) return false;
        }
        return true;
    }

    /**
     * How far the ScrollView can scroll: child height minus viewport height, clamped at 0. For
     * example, a child of 2400 in a 1800 viewport gives 600, and a child of 1000 gives 0.
     */
    public final int scrollRange(ScrollView sv) {
        if (sv.getChildCount() == 0) return 0;
        int diff = sv.getChildAt(0).getHeight() - sv.getHeight();
        return Math.max(0, diff);
    }

    /**
     * Builds cards for shownnastenka from index from, up to count posts, and appends them to the
     * list. Callers pass from equal to i. limit becomes i + count even when fewer posts remain, so
     * i then stays below limit and the scroll listener stops asking for more.
     */
    public void LoadFrom(int from, int count) {
        if (updating) {
            NasemsUtils.logDebug("LoadFrom loading");
            return;
        }

        LinearLayout lin = (LinearLayout) findViewById(R.id.linearnastenka);


        limit = i + count;
        updating = true;


        // The slot ids as strings, used below to decide whether a post counts as addressed to all
        // slots.
        List<String> otherIds = new ArrayList<>();
        for (ImageState s : NasemsUtils.selectedChild.slots)
            otherIds.add("" + s.offsetX);

        Set<String> allIds = new HashSet<>(otherIds);


        for (int i2 = from; i2 < from + count && i2 < shownnastenka.size(); i2++) {

            // i counts every card added since the last reset and drives the paging check in
            // onCreate.
            i++;
            final SavedState s = shownnastenka.get(i2);


            LinearLayout a = new LinearLayout(this);

            // Marks this card as the scroll target when its subtitle equals the NastenkaID extra.
            if (!NasemsUtils.isBlank(toscroll) && NasemsUtils.isSameNonEmptyText(toscroll, s.subtitle)) {
                target = a;
                NasemsUtils.logDebug("toscroll set = " + toscroll);
            }
            a.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams adetailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            adetailParams.setMargins(NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10));
            a.setLayoutParams(adetailParams);


            a.setBackgroundResource(R.drawable.ovalbottom);


            LinearLayout b = new LinearLayout(this);
            LinearLayout.LayoutParams bdetailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bdetailParams.setMargins(NasemsUtils.dpToPxRounded(15), NasemsUtils.dpToPxRounded(15), NasemsUtils.dpToPxRounded(15), NasemsUtils.dpToPxRounded(5));
            b.setLayoutParams(bdetailParams);

            b.setOrientation(LinearLayout.HORIZONTAL);


            ImageView image = new ImageView(this);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(NasemsUtils.dpToPxRounded(40), NasemsUtils.dpToPxRounded(40));
            image.setPadding(NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10));
            image.setLayoutParams(imageParams);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.parseColor("#ebb80d"));
            // Nastavení zakulacení rohů
            shape.setCornerRadius(NasemsUtils.dpToPxRounded(50));
            ShadowUtils.applyDefaultShadow(a);
            image.setBackground(shape);
            // The header icon depends on whether the post has photos.
            if (s.primaryItems.size() > 0) {
                image.setImageResource(R.drawable.iconnastenkanew1);
            } else {
                image.setImageResource(R.drawable.iconnastenkanew2);
            }

            b.addView(image);


            ShadowUtils.applyDefaultShadow(image);

            // Clipping is turned off so that what these views draw outside their bounds, such as
            // the shadows applied here, is not cut off.
            b.setClipChildren(false);
            b.setClipToPadding(false);
            a.setClipChildren(false);
            a.setClipToPadding(false);


            TextView title = new TextView(this);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(NasemsUtils.dpToPxRounded(20), 0, NasemsUtils.dpToPxRounded(10), 0);
            titleParams.gravity = Gravity.CENTER_VERTICAL;
            titleParams.weight = 1;
            title.setLayoutParams(titleParams);
            title.setTextIsSelectable(true);

            title.setText(Html.fromHtml(s.note));
            title.setLineSpacing(5, 1f);
            NasemsUtils.styleTextBold(title, NasemsUtils.baseTextSize + 3, true);
            b.addView(title);

            TextView time = new TextView(this);
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            timeParams.gravity = Gravity.CENTER_VERTICAL;
            time.setLayoutParams(timeParams);
            // Date as day.month.year and time as hour:minutes, without a leading zero on the day,
            // month or hour.
            String t = NasemsUtils.formatDate(s.createdAt, "d.M.yyyy") + " v " + NasemsUtils.formatDate(s.createdAt, "H:mm");
            time.setText(t);
            time.setPadding(NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(5));
            GradientDrawable timeborder = new GradientDrawable();
            timeborder.setColor(Color.parseColor("#fef0d1"));
            // Nastavení zakulacení rohů
            timeborder.setCornerRadius(NasemsUtils.dpToPxRounded(10));
            time.setBackground(timeborder);
            NasemsUtils.applyTextStyle(time, 14, Typeface.NORMAL, false, "#d48f06");
            b.addView(time);
            ShadowUtils.applyShadow(time, 6f, 0.6f, 10f);


            a.addView(b);

            TextView text = new TextView(this);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(NasemsUtils.dpToPxRounded(15), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(15), NasemsUtils.dpToPxRounded(10));
            text.setLayoutParams(textParams);
            // br tags are stripped first and the newlines converted to breaks, then the result is
            // parsed as HTML and web URLs are linkified.
            text.setText(Html.fromHtml(NasemsUtils.convertNewlinesToBr(NasemsUtils.stripBrTags(s.tag))));
            text.setTextIsSelectable(true);
            NasemsUtils.styleBodyText(text);
            text.setLineSpacing(25, 1f);
            Linkify.addLinks(text, Linkify.WEB_URLS);
            a.addView(text);
            // Posted so that the TextView has been laid out and its line count is known when
            // TextClamp decides whether to shorten it.
            text.post(new TextClamp(this, text, s));

            if (s.primaryItems.size() > 0) {
                // These fields are read by addPhoto, so they are reset for each post. nastenkaid
                // becomes the post id that is passed to FotoFS.
                columncontrol = 0;
                photoid = 0;
                nastenkaid = s.subtitle;


                // Margin around each tile in pixels: 4 dp, but never under 10 px.
                spin = NasemsUtils.dpToPxRounded(2 * 2);
                if (spin < 10)
                    spin = 10;

                LinearLayout newparent = new LinearLayout(this);
                newparent.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams newparentdetailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                newparentdetailParams.setMargins(spin, spin, spin, spin);
                newparent.setLayoutParams(newparentdetailParams);


                // Available width is the screen minus the card's 10 dp margins on each side. On a
                // 1080 px screen with 3 px per dp and spin 12, iupx is 1020, foto_Width is 972 and
                // foto_Width_2_spin is 474.
                int iupx = NasemsUtils.getScreenWidth() - NasemsUtils.dpToPxRounded(10 * 2);
                foto_Width = iupx - spin * 4;
                foto_Width_2_spin = (iupx - spin * 3 * 2) / 2;
                foto_Width_3_spin = (iupx - spin * 4 * 2) / 3;


                LinearLayout c = new LinearLayout(this);
                c.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams cdetailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cdetailParams.setMargins(NasemsUtils.dpToPxRounded(5), 0, NasemsUtils.dpToPxRounded(5), 0);
                c.setLayoutParams(cdetailParams);
                newparent.addView(c);


                // The large first tile takes the remainder. With iupx 1020: first_width 392,
                // first_width_spin 628, first_height 565, and foto_Height_2 = 565/2 - 12 = 270 for
                // each of the two stacked tiles.
                int first_width = (int) ((iupx) / 2.6f);
                int first_width_spin = iupx - first_width;
                int first_height = (int) (first_width_spin * 0.9f);

                int foto_Height_2 = first_height / 2 - spin;

                // photos not shown in the first three tiles
                int portallcount = s.primaryItems.size() - 3;

                // One photo fills the row at full width, with no overlay.
                if (s.primaryItems.size() == 1) {
                    addPhoto(s.primaryItems.get(0), s.subtitle, c, foto_Width, first_height, null, 1);
                } else if (s.primaryItems.size() == 2) {

                    // Two photos sit side by side at half width. No logs are passed, so no overlay
                    // is drawn.
                    addPhoto(s.primaryItems.get(0), s.subtitle, c, foto_Width_2_spin, first_height, portallcount);

                    addPhoto(s.primaryItems.get(1), s.subtitle, c, foto_Width_2_spin, first_height, portallcount);
                } else if (s.primaryItems.size() >= 3) {

                    // Three or more photos: the large tile goes on the left, and a vertical column
                    // c2 on its right holds photos 1 and 2.
                    addPhoto(s.primaryItems.get(0), s.subtitle, c, first_width_spin, first_height, portallcount);


                    cdetailParams.weight = 1;


                    LinearLayout c2 = new LinearLayout(this);
                    c2.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    c2.setLayoutParams(d);
                    c.addView(c2);

                    // hidden section with the remaining photos, opened by the "+N" overlay
                    LinearLayout logs = new LinearLayout(this);

                    // The hidden section is set up lazily, on the first photo after index 2.
                    boolean logssetup = false;


                    for (int portcount = 1; portcount < s.primaryItems.size(); portcount++) {

                        if (portcount < 3) {

                            LinearLayout foto = null;

                            // With more than three photos, the third tile gets the "+N" overlay
                            // that opens logs.
                            if (s.primaryItems.size() > 3 && portcount == 2) {
                                foto = logs;
                            }

                            addPhoto(s.primaryItems.get(portcount), s.subtitle, c2, first_width, foto_Height_2, foto, portallcount);
                        } else {

                            // Adds logs below the first row with one empty row in it. Unless the
                            // post was expanded before, logs starts hidden.
                            if (!logssetup) {

                                logs.setOrientation(LinearLayout.VERTICAL);
                                LinearLayout.LayoutParams newsecondparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                logs.setLayoutParams(newsecondparams);

                                newparent.addView(logs);

                                c = new LinearLayout(this);
                                c.setOrientation(LinearLayout.HORIZONTAL);
                                LinearLayout.LayoutParams ddetailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                c.setLayoutParams(ddetailParams);

                                logs.addView(c);

                                if (!NasemsUtils.pendingLogs.contains(s.subtitle))
                                    logs.setVisibility(View.GONE);

                                logssetup = true;
                            }

                            // photosPerRow is 2, so a new row starts after every two extra photos;
                            // columncontrol was reset to 0 for this post.
                            if (columncontrol >= photosPerRow) {
                                c = new LinearLayout(this);
                                c.setOrientation(LinearLayout.HORIZONTAL);
                                c.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                columncontrol = 0;
                                logs.addView(c);
                            }

                            // With an odd number of extra photos, the last one spans the full
                            // width. For example, 6 photos give extras 3, 4 and 5; index 5 has 1+5
                            // >= 6 and is drawn alone at foto_Width, while 3 and 4 share a row.
                            int odd = (s.primaryItems.size() - 3) % 2;
                            if (odd == 1 && odd + portcount >= s.primaryItems.size()) {
                                addPhoto(s.primaryItems.get(portcount), s.subtitle, c, foto_Width, first_width_spin / 2 - spin, portallcount);
                            } else {
                                addPhoto(s.primaryItems.get(portcount), s.subtitle, c, foto_Width_2_spin, first_width_spin / 2 - spin, portallcount);
                            }
                            columncontrol++;
                        }
                    }


                }
                a.addView(newparent);
            }

            // The slot line is shown only when there are several slots to tell apart.
            if (showforchild && NasemsUtils.selectedChild.slots.size() > 1) {


                List<String> usedIds = new ArrayList<>();

                // A post with no slot ids, or with exactly the full set, is labelled "všechny
                // děti".
                if ((allIds.equals(new HashSet<>(s.archivedItems)) || s.archivedItems.size() == 0)) {
                    usedIds = otherIds;
                }
                else{
                    usedIds = s.archivedItems;
                }

                String childresult = "";
                if ((allIds.equals(new HashSet<>(s.archivedItems)) || s.archivedItems.size() == 0)) {
                    childresult = "všechny děti";
                } else {

                    List<String> chlist = new ArrayList<>();

                    // Otherwise the slot tags are listed in archivedItems order, and ids without a
                    // matching slot are skipped. For example, ["7","3"] with slot 3 tagged A and
                    // slot 7 tagged B gives "B, A".
                    for (String t2 : usedIds) {

                        for (ImageState st : NasemsUtils.selectedChild.slots) {
                            if (NasemsUtils.isSameNonEmptyText(t2, st.offsetX + "")) {
                                chlist.add(st.tag);
                            }

                        }

                    }


                    for (int cc = 0; cc < chlist.size(); cc++) {
                        childresult += chlist.get(cc);

                        if ((cc + 1) < chlist.size()) {
                            childresult += ", ";
                        }
                    }
                }


                // If none of the post's ids matched a slot, the result is empty and no line is
                // added.
                if (!NasemsUtils.isBlank(childresult)) {

                    LinearLayout childview = new LinearLayout(this);
                    LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    childParams.setMargins(NasemsUtils.dpToPxRounded(15), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(15), NasemsUtils.dpToPxRounded(10));
                    childview.setOrientation(LinearLayout.HORIZONTAL);
                    childview.setLayoutParams(childParams);
                    a.addView(childview);

                    ImageView image2 = new ImageView(this);
                    LinearLayout.LayoutParams image2Params = new LinearLayout.LayoutParams(NasemsUtils.dpToPxRounded(30), NasemsUtils.dpToPxRounded(30));
                    image2.setLayoutParams(image2Params);
                    image2.setImageResource(R.drawable.iconnastenkanew4);
                    image2.setColorFilter(Color.argb(255, 235, 184, 13));
                    image2.setPadding(NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(5));
                    GradientDrawable shapeImg = new GradientDrawable();
                    shapeImg.setColor(Color.parseColor("#fef6e1"));
                    shapeImg.setCornerRadius(NasemsUtils.dpToPxRounded(20));
                    image2.setBackground(shapeImg);


                    childview.addView(image2);

                    TextView childtext = new TextView(this);
                    LinearLayout.LayoutParams childtextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    childtextParams.setMargins(NasemsUtils.dpToPxRounded(10), 0, 0, 0);
                    childtextParams.gravity = Gravity.CENTER_VERTICAL;
                    childtext.setLayoutParams(childtextParams);
                    childtext.setText("Zobrazeno pro: " + childresult);
                    NasemsUtils.styleBodyText(childtext);
                    childtext.setTypeface(null, Typeface.ITALIC);

                    childview.addView(childtext);
                }
            }

            lin.addView(a);

        }
        // Cleared only after all cards of this call are added.
        updating = false;

    }


    /**
     * Marks the messages as read and clears the views, the tiles, the paging counters and the grid
     * fields. It then refills nastenkajavadata from the child's profiles and shows the first ten
     * posts unfiltered. A post is kept if its archivedItems contains any selected id. Otherwise it
     * is kept only when showforchild is false or its archivedItems is empty.
     */
    public final void rebuildList() {

        NasemsUtils.markMessagesRead("Nástěnka", "Nastenka");

        LinearLayout lin = (LinearLayout) findViewById(R.id.linearnastenka);
        lin.removeAllViews();
        photos.clear();

        shownnastenka.clear();
        i = 0;
        limit = 0;

        spin = 0;
        photoid = 0;
        nastenkaid = "";
        columncontrol = 0;
        adaptcontrol = 0;

        foto_Width = 0;
        foto_Width_2_spin = 0;
        foto_Width_3_spin = 0;

        nastenkajavadata.clear();


        for (SavedState n : NasemsUtils.selectedChild.profiles) {
            boolean in = false;

            for (Integer s : selectedIds) {
                // archivedItems holds strings, so each selected id is compared as text.
                if (n.archivedItems.contains("" + s)) {
                    in = true;
                    break;
                }
            }

            if (!in) {
                if (!showforchild)
                    nastenkajavadata.add(n);
                else {
                    if (NasemsUtils.isEmptyList(n.archivedItems))
                        nastenkajavadata.add(n);
                }
            } else
                nastenkajavadata.add(n);
        }


        final ScrollView scroll = (ScrollView) findViewById(R.id.scrollnastenka);
        // With nothing to show, the scroll view fills the viewport and an info bubble is added.
        // The first message is used when no slot is selected, the second when slots are selected
        // but no post matches.
        if (nastenkajavadata.size() == 0) {

            scroll.setFillViewport(true);
            String text = "Nejsou vybrány\n<2>žádné děti</2>";
            if (selectedIds.size() != 0)
                text = "Škola ještě nemá\n<2>příspěvek na Nástěnce</2>";


            text = NasemsUtils.formatHtmlTags(text.toUpperCase());
            NasemsUtils.addInfoBubble(lin, text);


        } else
            scroll.setFillViewport(false);

        // Filled unfiltered here; applyFilter applies the search text afterwards.
        shownnastenka.addAll(nastenkajavadata);
        LoadFrom(i, 10);
        final ScrollView scroll4 = (ScrollView) findViewById(R.id.scrollnastenka);
        scroll4.smoothScrollTo(0, 0);

        // Null on the first call from onCreate, which starts its own visibility pass later.
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    refreshVisibleImages();

                }
            });

        }

    }


    /**
     * Subtitle of the post whose photos are being built; addPhoto copies it into each tile's click
     * handler.
     */
    public String nastenkaid = "";

    /**
     * Tile margin in pixels, set per post in LoadFrom.
     */
    public int spin = 0;
    /**
     * Order index of the next tile within the current post.
     */
    public int photoid = 0;
    public int photosPerRow = 2;
    /**
     * Tiles placed in the current row of the hidden section.
     */
    public int columncontrol = 0;
    public int adaptcontrol = 0;


}
