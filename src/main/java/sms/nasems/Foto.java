/*
 * Shows the photo albums of the selected child as a scrolling list of image cards, built a page of
 * 12 at a time as the user scrolls. onCreate picks NasemsUtils.selectedChild by the "SkolkaID"
 * extra, resets the shared FotoImageCache download state, registers a network receiver and calls
 * rebuildGallery. rebuildGallery clears the list, adds an optional aggregate card for records
 * carrying tags, sorts the records whose parentId is "0" into galleries and hands them to
 * loadGalleries, which appends one card per record and records its MyImageView in imageViews. A
 * scroll listener loads further pages near the bottom and calls checkPendingImages, which asks
 * FotoImageCache for better images of views in the scroll range. Tapping a card pushes the scroll
 * position onto NasemsUtils.selectedIds and opens FotoView; onCreate later reads the last entry of
 * that list back to restore the scroll position.
 */
package sms.nasems;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import app.model.AlbumEntry;
import app.model.ChoiceDialog;
import app.model.RibbonView;
import app.model.SavedState2;
import app.model.SessionRegistry;
import app.model.ShadowUtils;
import app.model.ViewRow;

public class Foto extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Created and registered in onCreate and unregistered in onDestroy; its enabled flag is set
     * only from a runnable posted after the first rebuild.
     */
    public RefreshReceiver networkReceiver;

    /**
     * The fotolayout view that holds every card, the warning card and the empty-list bubble;
     * rebuildGallery removes all of its children first.
     */
    public LinearLayout container;

    /**
     * Every card image in creation order, the aggregate card's image included; checkPendingImages
     * and showLoadingBars walk it, and rebuildGallery clears it.
     */
    public List<MyImageView> imageViews = new ArrayList<>();

    /**
     * True only while rebuildGallery is running.
     */
    public boolean refreshing = false;

    /**
     * Root records sorted by latest date; loadGalleries reads cards from it by index.
     */
    public List<AlbumEntry> galleries = new ArrayList<>();

    /**
     * Guards against loadGalleries being entered again while a page is still being built.
     */
    public boolean loadingPage = false;
    /**
     * Number of cards built from galleries since the last rebuild, which is also the index of the
     * next record to show.
     */
    public int loadedCount = 0;
    /**
     * End index the current page aims for; for example, with loadedCount 12 and toLoad 12 it
     * becomes 24, and the scroll listener loads more only once loadedCount reaches it.
     */
    public int loadEnd = 0;

    public int bufferSize = 2;
    /**
     * Incremented once per album card and reset by rebuildGallery.
     */
    public int createdCount = 0;

    /**
     * Cover image of the aggregate card; empty means none chosen yet, so the random pick happens
     * once per activity instance.
     */
    public String coverPath = "";

    /**
     * Appends a rounded white card to parent with a red warning icon on the left and a red text
     * message; rebuildGallery calls it only in June to August, when the child has records.
     */
    public final void addWarningCard(LinearLayout parent) {
        LinearLayout cardLayout = new LinearLayout(this);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        cardParams.setMargins(
                NasemsUtils.dpToPxMid(10),
                0,
                NasemsUtils.dpToPxMid(10),
                NasemsUtils.dpToPxMid(10));

        cardLayout.setOrientation(LinearLayout.HORIZONTAL);
        cardLayout.setLayoutParams(cardParams);
        // The shadow is applied before the rounded white background is set on the same card.
        ShadowUtils.applyDefaultShadow(cardLayout);

        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                NasemsUtils.dpToPxMid(35),
                NasemsUtils.dpToPxMid(35));

        imageParams.gravity = Gravity.CENTER_VERTICAL;
        imageParams.setMargins(NasemsUtils.dpToPxMid(10), 0, 0, 0);

        imageView.setLayoutParams(imageParams);

        imageView.setImageResource(R.drawable.iconplatbywarning);
        imageView.setColorFilter(Color.parseColor("#f51a4f"));
        cardLayout.addView(imageView);

        GradientDrawable drawable = new GradientDrawable();

        drawable.setColor(Color.parseColor("#ffffff"));
        drawable.setCornerRadius(NasemsUtils.dpToPxMid(20));
        cardLayout.setBackground(drawable);

        TextView textView = new TextView(this);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        textParams.setMargins(
                NasemsUtils.dpToPxMid(10),
                NasemsUtils.dpToPxMid(10),
                NasemsUtils.dpToPxMid(10),
                NasemsUtils.dpToPxMid(10));
        // Weight 1 lets the text take the width left over beside the 35 dp icon.
        textParams.weight = 1;
        textParams.gravity = Gravity.CENTER_VERTICAL;

        textView.setLayoutParams(textParams);

        textView.setText("Blíží se konec školního roku. Uložete si prosím fotografie z fotogalerie včas, po skončení roku mohou být odstraněny nebo znepřístupněny.");
        NasemsUtils.applyTextStyle(textView, 14, 0, false, "#f51a4f");

        cardLayout.addView(textView);

        parent.addView(cardLayout);
    }

    /**
     * Posts a full rebuild followed by showLoadingBars to the UI thread, so it can be called from
     * any thread.
     */
    public void refreshOnUi() {
        NasemsUtils.logDebug("BUFFERREFRESH FOTO");
        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If another activity has become current by the time the runnable runs, nothing is
                // rebuilt.
                if (NasemsUtils.isSameNonEmptyText(NasemsUtils.currentActivity.getClass().getSimpleName(), "Foto")) {
                    rebuildGallery();
                    showLoadingBars();
                }
            }
        });

    }

    /**
     * Static so it is shared across instances; set before posting and cleared at the end of the
     * runnable, so a burst of scroll events queues at most one pass.
     */
    public static boolean loading;

    /**
     * Walks imageViews in layout order and asks FotoImageCache for the best image of each
     * cache-enabled view with a file suffix, according to its scroll state.
     */
    public void checkPendingImages() {
        if (loading) {
            return;
        }

        loading = true;
        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (MyImageView imageview : imageViews) {
                    if (imageview.cacheEnabled && !NasemsUtils.isBlank(imageview.fileSuffix)) {
                        // State 0 requests the image, state 1 ends the walk so later views are not
                        // checked, and any other state skips the view and goes on.
                        int visibleStat = NasemsUtils.getViewScrollState(imageview);
                        if (visibleStat == 0) {
                            FotoImageCache.setBestImage(imageview);
                        } else if (visibleStat == 1) {
                            break;
                        }
                    }
                }
                loading = false;
            }
        });

    }

    /**
     * Back goes to the menu page, the same as tapping the header icon.
     */
    @Override
    public void onBackPressed(){
        openMenu();
    }

    /**
     * Tints the header icon, then switches to the menu page.
     */
    public void openMenu() {
        ImageView currentView = (ImageView) findViewById(R.id.imageView2);
        currentView.setColorFilter(Color.argb(255, 245, 28, 80));
        NasemsUtils.switchToPage(menu.class);
    }

    /**
     * Appends cards for galleries[loadFrom, loadFrom + toLoad), stopping early at the end of the
     * list. Every caller passes loadedCount, or 0 right after a reset, as loadFrom, so loadEnd
     * marks the end of this page. With 30 records, three calls build 0–11, 12–23 and 24–29; the
     * third sets loadEnd to 36 but ends with loadedCount 30, which the scroll listener treats as
     * nothing left to load.
     */
    public void loadGalleries(int loadFrom, int toLoad) {
        if (loadingPage) {
            NasemsUtils.logDebug("LoadFrom loading");
            return;
        }

        loadEnd = loadedCount + toLoad;

        loadingPage = true;

        for (int i = loadFrom; i < loadFrom + toLoad; i++) {
            if (i >= galleries.size()) {
                break;
            }
            createdCount++;

            AlbumEntry entry = galleries.get(i);
            LinearLayout mainP = new LinearLayout(this);
            mainP.setOrientation(LinearLayout.VERTICAL);
            // The row is tagged with its id; the click handler reads that tag back to find
            // the record and to pass it to FotoView as "GalleryID".
            mainP.setTag(entry.id);
            // The card joins the container first, and its image area is added at the end once it
            // is filled.
            container.addView(mainP);

            LinearLayout.LayoutParams cntPr = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            cntPr.setMargins(NasemsUtils.dpToPxMid(10), NasemsUtils.dpToPxMid(0), NasemsUtils.dpToPxMid(10), NasemsUtils.dpToPxMid(10));
            mainP.setLayoutParams(cntPr);

            RelativeLayout topLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    NasemsUtils.dpToPxMid(190));
            topLayout.setLayoutParams(topLayoutParams);

            MyImageView imageView1 = new MyImageView(this);

            imageView1.cornerStyle = 1;
            imageView1.cornerRadius = NasemsUtils.dpToPxMid(20);

            imageViews.add(imageView1);

            RelativeLayout.LayoutParams imageParams1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    NasemsUtils.dpToPxMid(190));
            // The shadow goes on the outer card rather than the image.
            ShadowUtils.applyShadow(mainP, 3,1, 20);

            imageView1.setLayoutParams(imageParams1);
            topLayout.addView(imageView1);

            // The spinner starts hidden in the middle of the image area; it uses the progressfoto
            // drawable with the old drawable's bounds, and showLoadingBars makes it visible while
            // a matching download is queued.
            ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyle);

            Drawable d = androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.progressfoto);

            Rect bounds = progress.getIndeterminateDrawable().getBounds();
            progress.setIndeterminateDrawable(d);
            progress.getIndeterminateDrawable().setBounds(bounds);
            progress.setVisibility(View.GONE);
            topLayout.addView(progress);
            RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progress.getLayoutParams();

            // -1 is RelativeLayout.TRUE, so the rule is switched on.
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            progress.setLayoutParams(progressParams);

            // A 60 dp ribbon, scaled by screen density, sits in the top-end corner of albums that
            // report unseen content.
            if (entry.hasUnseen()) {
                RibbonView badge = new RibbonView(this, false);

                RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                        (int) (60 * getResources().getDisplayMetrics().density),
                        (int) (60 * getResources().getDisplayMetrics().density));

                overlayParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                overlayParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                topLayout.addView(badge, overlayParams);
            }

            imageView1.progressBar = progress;

            // Cover preference: the thumbnail, else the first photo, else the placeholder
            // drawable.
            if (entry.thumbnail != null && !entry.thumbnail.isEmpty()) {
                FotoImageCache.LoadImage(imageView1, NasemsUtils.selectedChild.name, entry.thumbnail,true);
            } else if (entry.photos.size() > 0) {
                FotoImageCache.LoadImage(imageView1, NasemsUtils.selectedChild.name, entry.photos.get(0), true);
            } else {
                imageView1.setImageResource(R.drawable.onkd);
            }

            imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);

            LinearLayout textLayout = new LinearLayout(this);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams textllp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            textllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textLayout.setLayoutParams(textllp);

            // A 90 dp bottom shade behind the title and summary.
            View ok = new View(this);

            RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    NasemsUtils.dpToPxMid(90));
            overlayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            ok.setBackgroundResource(R.drawable.shading_bottom);
            ok.setLayoutParams(overlayParams);
            topLayout.addView(ok);

            TextView title = new TextView(this);
            title.setText(entry.name);
            NasemsUtils.applyTextStyle(title, 18, 0, true, "#ffffff");
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            titleParams.setMargins(NasemsUtils.dpToPxMid(15), NasemsUtils.dpToPxMid(4), NasemsUtils.dpToPxMid(10), NasemsUtils.dpToPxMid(2));
            title.setLayoutParams(titleParams);

            titleParams.weight = 1;
            textLayout.addView(title);

            TextView desc = new TextView(this);

            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            descParams.setMargins(NasemsUtils.dpToPxMid(15), 0, NasemsUtils.dpToPxMid(10), NasemsUtils.dpToPxMid(10));
            desc.setLayoutParams(descParams);

            // A blank summary is replaced by a fixed empty-folder label.
            String text = entry.getSummary();
            if (NasemsUtils.isBlank(text)) {
                text = "složka je prázdná";
            }
            desc.setText(text);

            NasemsUtils.applyTextStyle(desc, 16, 0, false, "#ffffff");

            textLayout.addView(desc);

            mainP.addView(topLayout);
            // The text block is added last, so it is drawn above the image, spinner, badge and
            // shade in the relative layout.
            topLayout.addView(textLayout);

            mainP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the record id set when the card was built.
                    String tag = view.getTag().toString();

                    // Only the record whose id matches the tag is inspected; a folder with
                    // no photos and no child folders shows a toast and stays on this screen
                    // instead of opening.
                    for (AlbumEntry entry : NasemsUtils.selectedChild.records) {
                        if (NasemsUtils.isSameNonEmptyText(entry.id, tag)) {

                            //CLEAR EMPTY
                            int photoSize = entry.getPhotos().size();
                            // Empty photo paths are removed back to front so each removal leaves
                            // the unvisited indexes unchanged; the preview at the same index goes
                            // too, so both lists stay aligned. This changes the shared record
                            // itself.
                            for (int i = photoSize - 1; i >= 0; i--) {
                                if (entry.getPhotos().get(i).isEmpty()) {
                                    entry.getPhotos().remove(i);
                                    entry.getPreviews().remove(i);
                                }
                            }

                            boolean hasChilds = false;
                            // A child folder is any record whose parentId equals this record's id.
                            for (int i = 0; i < NasemsUtils.selectedChild.records.size(); i++) {
                                if (NasemsUtils.isSameNonEmptyText(NasemsUtils.selectedChild.records.get(i).parentId, entry.id)) {
                                    hasChilds = true;
                                    break;
                                }
                            }

                            if (!hasChilds && entry.getPhotos().size() == 0) {
                                NasemsUtils.showToast("Složka neobsahuje fotografie");
                                return;
                            }
                        }
                    }

                    // The current scroll offset and then -1 are pushed onto the shared selectedIds
                    // list before leaving.
                    ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
                    NasemsUtils.selectedIds.add(sv.getScrollY());
                    NasemsUtils.selectedIds.add(-1);

                    // Views are cleared before FotoView starts, and this activity finishes, so
                    // returning creates a new instance.
                    NasemsUtils.clearViews();
                    Intent myIntent = new Intent(getApplicationContext(), FotoView.class);
                    myIntent.putExtra("GalleryID", tag);
                    startActivity(myIntent);
                    finish();
                }
            });

            loadedCount++;
        }
        loadingPage = false;
    }

    /**
     * Rebuilds the whole list from NasemsUtils.selectedChild.records: it clears views and paging
     * state, adds the warning and aggregate cards when they apply, sorts the root records into
     * galleries, then loads enough pages to cover the scroll position saved in selectedIds.
     */
    public void rebuildGallery() {
        NasemsUtils.logDebug("REFRESH FOTO");
        refreshing = true;
        NasemsUtils.markMessagesRead("Fotogalerie","Fotogalerie");
        container.removeAllViews();

        if(NasemsUtils.selectedChild.title.contains("fotogalerie")){
            if(NasemsUtils.selectedChild.records.size()>0){
                // June to August: remind to save photos before the school year ends
                int month = NasemsUtils.getCzechCalendar().get(Calendar.MONTH) + 1;
                if (month >= 6 && month <= 8) {
                    addWarningCard(container);
                }
            }
        }

        // Paging state must be reset before loadGalleries runs, or the first page would start from
        // the old loadedCount.
        loadingPage = false;
        loadEnd = 0;
        loadedCount = 0;
        galleries.clear();
        createdCount = 0;
        imageViews.clear();

        List<AlbumEntry> tempList = new ArrayList<>();

        boolean rootIsAdded = false;

        // One pass sets rootIsAdded when any record has tags and collects the records whose
        // parentId is "0", which are the only ones that get their own card.
        for (int i = 0; i < NasemsUtils.selectedChild.records.size(); i++) {
            AlbumEntry child = NasemsUtils.selectedChild.records.get(i);
            if (child.tags.size() > 0) {
                rootIsAdded = true;
            }

            if (NasemsUtils.isSameNonEmptyText(child.parentId, "0")) {
                tempList.add(child);
            }
        }

        // Reset on each rebuild and then reused to hold the cover path; it stays empty when no
        // record has tags.
        NasemsUtils.currentDateText = "";

        // The aggregate card is added before the sorted albums, so it appears just after the
        // warning card, if any.
        if (rootIsAdded) {
            LinearLayout mainP = new LinearLayout(this);
            mainP.setOrientation(LinearLayout.VERTICAL);
            container.addView(mainP);

            LinearLayout.LayoutParams cntPr = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            cntPr.setMargins(NasemsUtils.dpToPxMid(10), 0, NasemsUtils.dpToPxMid(10), NasemsUtils.dpToPxMid(10));
            mainP.setLayoutParams(cntPr);

            RelativeLayout topLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    NasemsUtils.dpToPxMid(190));
            topLayout.setLayoutParams(topLayoutParams);

            MyImageView imageView1 = new MyImageView(this);

            imageView1.cornerStyle = 1;
            imageView1.cornerRadius = NasemsUtils.dpToPxMid(20);

            imageViews.add(imageView1);

            RelativeLayout.LayoutParams imageParams1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    NasemsUtils.dpToPxMid(190));

            imageView1.setLayoutParams(imageParams1);
            topLayout.addView(imageView1);

            ShadowUtils.applyShadow(mainP,3,1, 20);

            ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyle);

            Drawable d = androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.progressfoto);

            Rect bounds = progress.getIndeterminateDrawable().getBounds();
            progress.setIndeterminateDrawable(d);
            progress.getIndeterminateDrawable().setBounds(bounds);
            progress.setVisibility(View.GONE);
            topLayout.addView(progress);
            RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progress.getLayoutParams();

            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            progress.setLayoutParams(progressParams);

            imageView1.progressBar = progress;

            int total = 0;
            int allCount = 0;

            List<String> allImages = new ArrayList<>();

            // total counts records that contribute at least one id and allCount counts all ids;
            // for example, three albums with 2, 0 and 5 ids give total 2 and allCount 7, which
            // describeCounts turns into the subtitle.
            for (int i = 0; i < NasemsUtils.selectedChild.records.size(); i++) {
                allImages.addAll(NasemsUtils.selectedChild.records.get(i).tags);

                if (NasemsUtils.selectedChild.records.get(i).tags.size() > 0) {
                    total++;
                }
            }
            allCount = allImages.size();

            // allImages is non-empty exactly when allCount is greater than zero.
            if (!allImages.isEmpty()) {
                // Pick a random cover once and reuse it on later refreshes
                if (NasemsUtils.isBlank(coverPath)) {
                    int index = new Random().nextInt(allImages.size());
                    coverPath = allImages.get(index);
                }
                NasemsUtils.currentDateText = coverPath;
            }

            if (!NasemsUtils.currentDateText.isEmpty()) {
                FotoImageCache.LoadImage(imageView1, NasemsUtils.selectedChild.name, NasemsUtils.currentDateText,true);
            } else {
                imageView1.setImageResource(R.drawable.onkd);
            }

            imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);

            View ok = new View(this);

            RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    NasemsUtils.dpToPxMid(90));
            overlayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            ok.setBackgroundResource(R.drawable.shading_bottom);
            ok.setLayoutParams(overlayParams);
            topLayout.addView(ok);

            LinearLayout textLayout = new LinearLayout(this);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams textllp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            textllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textLayout.setLayoutParams(textllp);

            TextView title = new TextView(this);
            title.setText("Oblíbené");
            NasemsUtils.applyTextStyle(title, 18, 0, true, "#ffffff");
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            titleParams.setMargins(NasemsUtils.dpToPxMid(15), NasemsUtils.dpToPxMid(4), NasemsUtils.dpToPxMid(10), NasemsUtils.dpToPxMid(2));
            title.setLayoutParams(titleParams);

            titleParams.weight = 1;
            textLayout.addView(title);

            TextView desc = new TextView(this);

            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            descParams.setMargins(NasemsUtils.dpToPxMid(15), 0, NasemsUtils.dpToPxMid(10), NasemsUtils.dpToPxMid(10));
            desc.setLayoutParams(descParams);

            // This icon is created with NasemsUtils.currentActivity as its context; it is 30 dp,
            // in the bottom-right corner, inset 8 dp.
            ImageView likeIcon = new ImageView(NasemsUtils.currentActivity);
            topLayout.addView(likeIcon);

            RelativeLayout.LayoutParams likeParams = new RelativeLayout.LayoutParams(
                    NasemsUtils.dpToPxMid(30),
                    NasemsUtils.dpToPxMid(30));

            likeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            likeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            likeParams.setMargins(0, 0, NasemsUtils.dpToPxMid(8), NasemsUtils.dpToPxMid(8));

            likeIcon.setLayoutParams(likeParams);
            likeIcon.setImageResource(R.drawable.likefull3new);

            String formattedText = AlbumEntry.describeCounts(total, allCount);
            desc.setText(formattedText);

            NasemsUtils.applyTextStyle(desc, 16, 0, false, "#ffffff");
            textLayout.addView(desc);

            topLayout.addView(textLayout);
            mainP.addView(topLayout);

            // Unlike album cards, this card opens FotoView without first checking for photos.
            mainP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
                    NasemsUtils.selectedIds.add(sv.getScrollY());
                    NasemsUtils.selectedIds.add(-1);

                    NasemsUtils.clearViews();
                    Intent myIntent = new Intent(getApplicationContext(), FotoView.class);
                    // "-999" opens the favourites album
                    myIntent.putExtra("GalleryID", "-999");
                    startActivity(myIntent);
                    finish();
                }
            });

        }

        try {
            // counterK 1 sorts by getLatestDate ascending, any other value descending; a failing
            // comparison leaves tempList in its unsorted order because the exception is swallowed.
            Collections.sort(tempList, new Comparator<AlbumEntry>() {
                @Override
                public int compare(AlbumEntry lhs, AlbumEntry rhs) {
                    if (NasemsUtils.counterK == 1) {
                        return lhs.getLatestDate().compareTo(rhs.getLatestDate());
                    } else {
                        return rhs.getLatestDate().compareTo(lhs.getLatestDate());
                    }
                }
            });

        } catch (Exception e) {

        }

        // With no root albums the scroll view fills the viewport and shows an info bubble, even if
        // the aggregate card was added above.
        ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
        if (tempList.size() == 0) {
            sv.setFillViewport(true);

            NasemsUtils.addInfoBubble(container, NasemsUtils.formatHtmlTags("Škola ještě nemá\n<2>přidaná alba ve Fotogalerii</2>".toUpperCase()));
        } else {
            sv.setFillViewport(false);
        }

        // galleries is filled only after sorting, so card order follows the chosen sort.
        galleries.addAll(tempList);

        // The last selectedIds entry, if greater than zero, is the scroll offset to reach. end is
        // the viewport height, read once before the loop, so while it stays below maxy pages of 12
        // are appended until every record has a card; for example, maxy 3000 with a 1500 px
        // viewport builds them all. A last entry of zero or less, such as the -1 marker, loads one
        // page.
        if (NasemsUtils.selectedIds.size() > 0) {
            ScrollView sv2 = (ScrollView) findViewById(R.id.scrollview);
            int end = sv2.getHeight();

            int maxy = NasemsUtils.selectedIds.get(NasemsUtils.selectedIds.size() - 1);

            if (maxy > 0) {
                while (end < maxy && loadedCount < galleries.size()) {
                    loadGalleries(loadedCount, 12);
                    NasemsUtils.logDebug("loadfromloop");
                }
            } else {
                loadGalleries(loadedCount, 12);
            }

        } else {
            loadGalleries(0, 12);
        }

        refreshing = false;
    }

    /**
     * For each cache-enabled image with a spinner, shows the spinner when
     * FotoImageCache.downloadBuffer holds a row whose key matches the image's fileSuffix and whose
     * label matches its filePrefix. count is shared across all images, so at most 6 spinners are
     * shown per call. Any exception ends the pass silently and leaves the spinners already shown.
     */
    public void showLoadingBars() {
        try {
            int count = 0;
            for (MyImageView image : imageViews) {

                if (image != null && image.progressBar != null && image.cacheEnabled) {

                    for (int i = 0; i < FotoImageCache.downloadBuffer.size(); i++) {
                        if (count >= 6) {
                            break;
                        }

                        ViewRow row = FotoImageCache.downloadBuffer.get(i);
                        if (NasemsUtils.isSameNonEmptyText(row.key, image.fileSuffix) && NasemsUtils.isSameNonEmptyText(row.label, image.filePrefix)) {
                            count++;
                            if (image.progressBar != null) {
                                image.progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                }

            }
        } catch (Exception e) {

        }
    }

    /**
     * Registration happens only on API 23 and above; on older systems the receiver is never
     * registered, and unregisterNetworkReceiver's catch covers the exception that results.
     */
    public final void registerNetworkReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

    }

    /**
     * Catches the IllegalArgumentException thrown when the receiver is not registered.
     */
    public void unregisterNetworkReceiver() {
        try {
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the header, selects the child, resets the shared download state and builds the list;
     * if no child is selected it returns after the header setup, with no list and no receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foto);

        NasemsUtils.applyDarkTheme(Foto.this);

        // The static load counter and pause flag are reset because FotoImageCache state outlives
        // earlier screens.
        FotoImageCache.activeLoads = 0;

        FotoImageCache.downloadPaused = false;

        // Set early because refreshOnUi, checkPendingImages and the aggregate card's icon all go
        // through NasemsUtils.currentActivity.
        NasemsUtils.currentActivity = Foto.this;
        NasemsUtils.reloadState();
        NasemsUtils.pendingLogs.clear();

        NasemsUtils.ignore("Fotogalerie");

        NasemsUtils.showTitleSafely("FOTOGALERIE", R.id.activity_foto, "#5CAD00");

        try {
            // Matches the "SkolkaID" extra against the saved states by name; with no match, or if
            // an exception is swallowed, selectedChild keeps its previous value.
            String name = getIntent().getStringExtra("SkolkaID");

            for (SavedState2 child : SessionRegistry.states) {
                if (NasemsUtils.isSameNonEmptyText(child.name, name)) {
                    NasemsUtils.selectedChild = child;
                    break;
                }
            }
        } catch (Exception f) {
        }

        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });

        ShadowUtils.applyShadow(findViewById(R.id.spinnerlayout),10,0.4,12);

        NasemsUtils.setMargins(findViewById(R.id.spinnerlayout),10,60,10,0);

        NasemsUtils.setViewSize(findViewById(R.id.spinnerdochazka), 0,45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView2), 45,45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView), 45,45);

        NasemsUtils.setMargins(findViewById(R.id.bottomobrazky),10,0,10,0);

        if(NasemsUtils.selectedChild == null){
            return;
        }

        // Filled once per child: each record that has previews maps its id to maxSize().
        if (NasemsUtils.selectedChild.counts.isEmpty()) {

            for (AlbumEntry entry : NasemsUtils.selectedChild.records) {
                if (entry.previews.size() > 0) {
                    NasemsUtils.selectedChild.counts.put(entry.id, entry.maxSize());
                }
            }
        }

        container = (LinearLayout) findViewById(R.id.fotolayout);

        // Any running download task is cancelled and the buffer and current view are cleared, so
        // no queued download from earlier state remains when the new cards are created.
        try {
            if (FotoImageCache.fotoDataTask != null) {
                FotoImageCache.fotoDataTask.cancel(true);
                FotoImageCache.fotoDataTask = null;
                FotoImageCache.downloadRunning = false;
            }
            FotoImageCache.currentView = null;
            FotoImageCache.downloadBuffer.clear();
        } catch (Exception e) {
        }

        if (!NasemsUtils.isNetworkAvailable()) {
            NasemsUtils.showToast("Nejste připojeni k internetu");
        }

        // The receiver must exist before registration; its enabled flag stays false until the
        // runnable posted below runs after the initial rebuild.
        networkReceiver = new RefreshReceiver();
        registerNetworkReceiver();

        rebuildGallery();

        container.post(new Runnable() {
            @Override
            public void run() {
                networkReceiver.enabled = true;
            }
        });

        // Option index is stored in counterK; index 1 makes the sort ascending by latest date and
        // index 0 descending, matching the two labels.
        List<String> list = new ArrayList<>();
        list.add("Nejnovější nahoře");
        list.add("Nejnovější dole");

        final ChoiceDialog dialog = new ChoiceDialog(NasemsUtils.counterK, null, list, null, "Vyberte řazení složek:", "#f02754", 240, 39, 84) {
            @Override
            public void onSelectionChanged(int position) {
                // Picking the current option again does nothing; a new choice reloads data and
                // rebuilds the list with the new order.
                if (position != NasemsUtils.counterK) {
                    NasemsUtils.counterK = position;
                    NasemsUtils.logDebug("request save galerie sort foto");
                    NasemsUtils.reloadData();
                    rebuildGallery();
                }
            }

        };

        findViewById(R.id.spinnerdochazka).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });

        final ScrollView scrollview = (ScrollView) findViewById(R.id.scrollview);
        // Posted so that scrolling happens after layout; the last selectedIds entry is used as the
        // target offset and then removed.
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                NasemsUtils.logDebug("LastScrollPosFS = " + NasemsUtils.countP);

                if (NasemsUtils.selectedIds.size() > 0) {
                    int lastpos = NasemsUtils.selectedIds.get(NasemsUtils.selectedIds.size() - 1);

                    ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
                    sv.scrollTo(0, lastpos);
                    NasemsUtils.selectedIds.remove(NasemsUtils.selectedIds.size() - 1);
                }

                for (int scrollYv : NasemsUtils.selectedIds) {
                    NasemsUtils.logDebug("pozice : " + scrollYv);
                }

                scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {

                        // Loads more only after a page has been built since the rebuild, the last
                        // page ran to its end, and records remain.
                        if (loadEnd > 0 && loadedCount >= loadEnd && galleries.size() > 0 && loadedCount < galleries.size()) {

                            // Load the next page when the bottom is within 400 px
                            boolean diff = (scrollview.getChildAt(0).getBottom() - 400
                                    <= scrollview.getHeight() + scrollview.getScrollY());
                            if (diff) {
                                loadGalleries(loadedCount, 12);
                            }
                        }
                        // Runs on every scroll event; the static loading flag limits this to one
                        // pending pass.
                        checkPendingImages();

                    }
                });

            }
        });

        // The sort trigger shows a fixed centred bold label instead of the chosen option.
        TextView view = (TextView) findViewById(R.id.spinnerdochazka);
        view.setText("Řazení složek");
        view.setGravity(Gravity.CENTER);
        NasemsUtils.styleTextBoldFlag(view,true);
    }

    /**
     * Flushes uploads and clears the menu-open flag, then unregisters the receiver after
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy foto");
        NasemsUtils.startUpload(0);
        NasemsUtils.isMenuOpen = false;
        super.onDestroy();

        unregisterNetworkReceiver();
    }

    /**
     * Image downloads are paused while the screen is not in front and resumed in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        NasemsUtils.startUpload(0);
        FotoImageCache.downloadPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        FotoImageCache.downloadPaused = false;
    }



}
