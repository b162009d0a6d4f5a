/*
 * Shows one photo-album folder: a header, cards for its subfolders, and a three-column grid of its
 * own photos. For the id "-999" it shows instead the liked photos of every folder, grouped under
 * their folder paths. onCreate reads the GalleryID extra, finds the album in
 * NasemsUtils.selectedChild.records and calls rebuildView, which goes either to populateFolder and
 * renderCurrent or to buildFolderTree; posted runnables then restore the scroll position and start
 * loading on-screen tiles through FotoImageCache. Every tile is a MyImageView kept in imageViews,
 * and three behaviours share them: plain taps open FotoFS, like mode toggles hearts, and selection
 * mode queues full-size downloads in pendingShares before saving or sharing. Moving between
 * folders starts a new FotoView with another GalleryID and finishes this one, passing scroll
 * offsets through NasemsUtils.selectedIds and lastScrollPos.
 */
package sms.nasems;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import app.model.AlbumEntry;
import app.model.ChoiceDialog;
import app.model.RibbonView;
import app.model.ShadowUtils;
import app.model.ViewRow;

public class FotoView extends AppCompatActivity {

    /**
     * Layout from the XML that rebuildView empties and refills on every rebuild; all content built
     * at runtime hangs under the single wrapper stored in contentLayout.
     */
    public LinearLayout rootLayout;
    /**
     * Scroll container whose offset is saved before leaving for a subfolder or FotoFS and restored
     * in onCreate; its scroll listener drives lazy loading of tiles and folder cards.
     */
    public ScrollView scrollView;
    public RefreshReceiver connectivityReceiver;
    public LinearLayout contentLayout;

    /**
     * Album being shown. For the liked view onCreate creates a blank AlbumEntry with id "-999";
     * otherwise it is the record of selectedChild.records whose id equals galleryId. rebuildView,
     * goBack and the like toggle all read it.
     */
    public AlbumEntry currentFolder = null;
    /**
     * True while the selection bar is open. Photo taps then add the photo to the selection or
     * remove it, instead of opening FotoFS. The like button, the cancel text, saving and an
     * emptied selection set it back to false.
     */
    public boolean selectMode = false;
    /**
     * True while the like bar (fotolike) is open. Photo taps then toggle the like through
     * FotoImageCache.togleLike; clearLikeMode resets it and hides the hearts of photos that are
     * not liked.
     */
    public boolean likeMode = false;
    /**
     * GalleryID extra from the intent; null when the extra is missing. The value "-999" selects
     * the view of liked photos from all folders. It is also the key under which loadVisibleImages
     * stores the highest photo counter seen, and the first argument of isLocallyAvailable.
     */
    public String galleryId = "";
    /**
     * Outer margin of every tile in pixels, set in onCreate to the pixel size of 4 dp but at least
     * 10; the tile width formulas subtract it two times per tile.
     */
    public int margin = 0;
    /**
     * Every MyImageView placed on screen, in the order it was added to the layout, so folder cards
     * come before the photo grid. The visible-tile scans, the selection bookkeeping and the
     * progress bars all iterate this list; rebuildView and opening FotoFS clear it.
     */
    public List<MyImageView> imageViews = new ArrayList<>();
    public int columnsPerRow = 3;
    /**
     * Column the next grid tile goes into. It carries over between calls of renderAlbum: the
     * normal grid starts a new row once it reaches columnsPerRow, and the liked layout resets it
     * to 0 for each folder.
     */
    public int columnIndex = 0;
    /**
     * Running tag given to each tile of the liked view by addPhotoTileWithOverlay. buildFolderTree
     * resets it to 0, so a tile's tag is its position among all liked tiles, and a tap passes that
     * tag to FotoFS as PhotoOrder.
     */
    public int tagCounter = 0;

    /**
     * Cell widths for the rows of the liked layout, recomputed by renderAlbum for each folder:
     * wideWidth for a lone photo in the last row, twoColumnWidth for a last row of two,
     * threeColumnWidth for folders with three or fewer liked photos.
     */
    public int wideWidth = 0;
    public int twoColumnWidth = 0;
    public int threeColumnWidth = 0;
    public boolean pendingRefresh = false;
    /**
     * Set by populateFolder when the folder has subfolder cards; renderAlbum then draws one dotted
     * divider between the cards and the photo grid and clears the flag.
     */
    public boolean showDivider = false;
    /**
     * Full-size downloads requested for selected photos that were not yet cached, with at most one
     * entry per folder name and photo id. Save and share stay blocked until every entry has loaded
     * set, and updateSelectionBar reports how many have.
     */
    public List<FotoImageCache.FotoItem> pendingShares = new ArrayList<>();
    public List<PhotoEntry> listItems = new ArrayList<>();
    /**
     * Dotted divider added after the most recently rendered folder of the liked view;
     * buildFolderTree hides it once all folders are drawn, so no divider trails the last group.
     */
    public View spinnerView = null;
    /**
     * Offset added to the photo tags of the normal grid. rebuildView sets it to 0, and
     * renderFolderTree adds the number of liked photos of each folder it draws.
     */
    public int loadedCount = 0;
    /**
     * Guard that makes a nested call of loadPhotos return at once while a batch of cards is being
     * built.
     */
    public boolean loading = false;
    /**
     * Sorted subfolders of the current folder, filled by populateFolder; loadPhotos turns them
     * into cards in batches.
     */
    public List<AlbumEntry> currentItems = new ArrayList<>();
    /**
     * Index in currentItems of the next subfolder that has no card yet. loadPhotos increments it
     * for every card it adds.
     */
    public int loadOffset = 0;
    /**
     * Value of loadOffset plus count at the start of the last loadPhotos call. The scroll listener
     * asks for more cards only when loadEnd is above 0 and loadOffset has reached it.
     */
    public int loadEnd = 0;
    public LinearLayout lastRow = null;
    public int sortMode = 1;
    public int pageIndex = 0;

    /**
     * Sets up the screen in one pass. It sizes and styles the static bars, resets the shared
     * download state of FotoImageCache, and wires the selection and like bars. It then resolves
     * the album from GalleryID and builds the content, and finally posts the scroll restore and
     * the first load of visible tiles.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foto_view);
        NasemsUtils.applyDarkTheme(this);

        // Assignment inside the test: margin becomes the pixel size of 4 dp and is raised to 10 if
        // smaller. At density 2.0, 4 dp is 8 px, so margin ends at 10; at density 3.0 it stays 12.
        if ((margin = NasemsUtils.dpToPxInt(4.0F)) < 10) {
            margin = 10;
        }

        NasemsUtils.setMargins(findViewById(R.id.bottomobrazky), 10, 0, 10, 0);

        // The current activity is published early because the download code and refreshIfVisible
        // reach this screen through NasemsUtils.currentActivity, including its runOnUiThread
        // calls.
        NasemsUtils.currentActivity = this;
        NasemsUtils.reloadState();
        // FotoImageCache keeps these counters in static fields that outlive a previous screen, so
        // the active load count and the pause flag are reset for this instance.
        FotoImageCache.activeLoads = 0;
        FotoImageCache.downloadPaused = false;

        int buttonSize = 45;
        NasemsUtils.setViewSize(findViewById(R.id.imageView), buttonSize, buttonSize);

        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            /**
             * Handles click events for {@code imageView2} to navigate back.
             *
             * @param view The view that was clicked.
             */
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        // Only a warning: without a connection the screen is still built from the stored album
        // records.
        if (!NasemsUtils.isNetworkAvailable()) {
            NasemsUtils.showToast("Nejste připojeni k internetu");
        }

        NasemsUtils.showTitleSafely("FOTOGALERIE", R.id.activity_fotoview, "#5CAD00");
        // Clears the tile that togleLike acts on and drops queued downloads from the previous
        // screen; a running fotoDataTask is cancelled and its running flag lowered, so later loads
        // start afresh.
        FotoImageCache.currentView = null;
        FotoImageCache.downloadBuffer.clear();

        if (FotoImageCache.fotoDataTask != null) {
            FotoImageCache.fotoDataTask.cancel(true);
            FotoImageCache.fotoDataTask = null;
            FotoImageCache.downloadRunning = false;
        }

        // The receiver is registered now, but its enabled flag is set only in the second posted
        // runnable below, after the first layout pass.
        connectivityReceiver = new RefreshReceiver();
        registerConnectivityReceiver();

        // Starts empty. getStringExtra returns null when the extra is missing, and both cases end
        // onCreate early at the check that precedes the album lookup.
        galleryId = "";
        try {
            Intent intent = getIntent();
            galleryId = intent.getStringExtra("GalleryID");
        } catch (Exception ignored) {
        }
        // the album in front, by which the photo downloads know which served thumbnails it shows
        NasemsUtils.lastTitle = galleryId;

        // Opening the liked view first applies pending unlikes: every id in dislikedIds is removed
        // from the tags list of every album, then dislikedIds is emptied, so those photos drop out
        // of the liked view.
        if (NasemsUtils.isSameNonEmptyText(galleryId, "-999") && FotoImageCache.dislikedIds.size() > 0) {
            for (AlbumEntry gal2 : NasemsUtils.selectedChild.records) {
                // Walks each tags list from the end so that removing an entry does not shift
                // entries still to be checked; a forward loop with remove would skip the element
                // after each removal.
                for (int i = gal2.tags.size() - 1; i >= 0; i--) {
                    if (FotoImageCache.dislikedIds.contains(gal2.tags.get(i))) {
                        gal2.tags.remove(i);
                    }
                }
            }
            FotoImageCache.dislikedIds.clear();
        }
        // the hearts follow the albums' liked lists as the server sent them
        FotoImageCache.rebuildLikedKeys();

        scrollView = (ScrollView) findViewById(R.id.fotoviewscroll);
        rootLayout = (LinearLayout) findViewById(R.id.linearfotoview);
        NasemsUtils.setMargins(rootLayout, 10, 0, 10, 0);
        NasemsUtils.setMargins(scrollView, 0, 10, 0, 0);
        NasemsUtils.setMargins(findViewById(R.id.spinnerlayout), 10, 60, 10, 0);
        NasemsUtils.setViewSize(findViewById(R.id.spinnerdochazka), 0, 45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView2), buttonSize, buttonSize);
        NasemsUtils.setViewSize(findViewById(R.id.imageView), buttonSize, buttonSize);
        NasemsUtils.setScaledPadding(findViewById(R.id.imageView), 13, 13, 13, 13);
        NasemsUtils.setViewSize(findViewById(R.id.fotosdilet), 0, 50);
        NasemsUtils.setViewSize(findViewById(R.id.fotosdiletstav), 0, 50);
        NasemsUtils.setViewSize(findViewById(R.id.fotosdiletbutton), 0, 50);

        TextView textSend = (TextView) findViewById(R.id.fotosdiletodeslat);
        TextView textSave = (TextView) findViewById(R.id.fotosdiletulozit);
        TextView textCancel = (TextView) findViewById(R.id.fotosdiletzrusit);
        TextView textButton = (TextView) findViewById(R.id.fotosdiletbuttontext);
        TextView likeCancel = (TextView) findViewById(R.id.fotolikezrusit);
        TextView likeInfo = (TextView) findViewById(R.id.fotolikeinfo);

        NasemsUtils.setMargins(likeCancel, 20, 0, 10, 0);
        NasemsUtils.setMargins(likeInfo, 10, 2, 10, 2);

        NasemsUtils.styleTextBoldColor(likeCancel, true, "#ec6151");
        NasemsUtils.styleTextBoldColor(textButton, true, "#ffffff");
        NasemsUtils.styleTextBoldColor(textSend, true, "#86BA00");
        NasemsUtils.styleTextBoldColor(textSave, true, "#86BA00");
        NasemsUtils.styleTextBoldColor(textCancel, true, "#ec6151");
        NasemsUtils.styleTextBoldColor((TextView) findViewById(R.id.fotostavtext), false, "#ffffff");
        NasemsUtils.styleTextBoldColor(likeInfo, false, "#ffffff");
        // Hides the like bar and clears likeMode before showing the selection bar, so this button
        // never leaves both modes on.
        findViewById(R.id.fotosdiletbutton).setOnClickListener(new View.OnClickListener() {
            /**
             * Handles click events for {@code fotosdiletbutton} to show multiple selection mode.
             *
             * @param view The view that was clicked.
             */
            @Override
            public void onClick(View view) {
                findViewById(R.id.fotolike).setVisibility(View.GONE);
                likeMode = false;

                findViewById(R.id.fotosdilet).setVisibility(View.VISIBLE);
                findViewById(R.id.fotosdiletbutton).setVisibility(View.GONE);
                updateSelectionBar();
                selectMode = true;
            }
        });

        textSave.setOnClickListener(new View.OnClickListener() {
            /**
             * Handles click events for {@code fotosdiletulozit} to save images to the gallery.
             *
             * @param view The view that was clicked.
             */
            @Override
            public void onClick(View view) {
                NasemsUtils.logDebug("sdilet ulozit click");
                // Counts finished full-size downloads and, separately, selected tiles; on this
                // screen the hidden flag of a tile marks it as selected.
                int completed = 0;

                for (FotoImageCache.FotoItem check : pendingShares) {
                    if (check.loaded) {
                        completed++;
                    }
                }

                int selectedCount = 0;
                for (MyImageView img : imageViews) {
                    if (img.hidden) {
                        selectedCount++;
                    }
                }

                // Saving needs every queued full-size download to be done. With three queued and
                // two finished, the toast ends in "Staženo: 2/3" and nothing is saved; with all
                // finished but no tile selected, only the "no photo chosen" toast appears.
                if (completed >= pendingShares.size()) {
                    if (selectedCount != 0) {
                        List<MyImageView> selectedViews = new ArrayList<>();
                        NasemsUtils.logDebug("clicked =  " + selectedCount);

                        for (MyImageView img : imageViews) {
                            if (img.hidden) {
                                selectedViews.add(img);
                            }
                        }

                        // The selected tiles are collected before the reset below clears their
                        // hidden flags; StartSaveToGallery gets that list while the loading dialog
                        // is shown.
                        FotoImageCache.showLoadingDialog();
                        FotoImageCache.StartSaveToGallery(selectedViews);
                        selectMode = false;

                        findViewById(R.id.fotosdilet).setVisibility(View.GONE);
                        findViewById(R.id.fotosdiletstav).setVisibility(View.GONE);

                        // Once the save is handed off, selection mode ends: both bars hide, the
                        // queue empties, and every tile loses its progress bar, its check mark and
                        // its selected flag.
                        pendingShares.clear();
                        for (MyImageView img : imageViews) {
                            img.fadeOutProgress();
                            img.fadeOutCheck();
                            img.hidden = false;
                        }
                    } else {
                        NasemsUtils.showToast("Nebyla vybrána fotografie");
                    }
                } else {
                    // The previous toast is cancelled so that the updated download count replaces
                    // it at once instead of waiting behind it.
                    if (NasemsUtils.currentToast != null) {
                        NasemsUtils.currentToast.cancel();
                    }

                    NasemsUtils.showToast("Pro uložení je nutné aby se dokončilo stahování fotografií v plném rozlišení. Staženo: " + completed + "/" + pendingShares.size());
                }

            }
        });

        textSend.setOnClickListener(new View.OnClickListener() {
            /**
             * Handles click events for {@code fotosdiletodeslat} to share selected images.
             *
             * @param view The view that was clicked.
             */
            @Override
            public void onClick(View view) {
                NasemsUtils.logDebug("sdilet odeslat click");
                int selectedCount = 0;
                int completed = 0;

                for (FotoImageCache.FotoItem check : pendingShares) {
                    if (check.loaded) {
                        completed++;
                    }
                }

                for (MyImageView img : imageViews) {
                    if (img.hidden) {
                        selectedCount++;
                    }
                }

                // Same gate as saving: every queued full-size download must be finished, and at
                // least one tile must be selected.
                if (completed >= pendingShares.size()) {
                    if (selectedCount != 0) {
                        NasemsUtils.logDebug("not finished");

                        // A share task still running from an earlier tap is told to stop through
                        // its cancelled flag before the share cache is cleared and a new share
                        // starts.
                        if (FotoImageCache.shareMultiTask != null) {
                            FotoImageCache.shareMultiTask.cancelled = true;
                        }

                        NasemsUtils.contentView = textSend;
                        FotoImageCache.clearShareCache(NasemsUtils.currentActivity);
                        // startShareMultiple receives the whole imageViews list, in which the
                        // hidden flags mark the selected tiles; unlike saving, this handler leaves
                        // selection mode on.
                        FotoImageCache.startShareMultiple(imageViews);
                    } else {
                        NasemsUtils.showToast("Nebyla vybrána fotografie");
                    }
                } else {
                    if (NasemsUtils.currentToast != null) {
                        NasemsUtils.currentToast.cancel();
                    }

                    NasemsUtils.showToast("Pro sdílení je nutné aby se dokončilo stahování fotografií v plném rozlišení. Staženo: " + completed + "/" + pendingShares.size());
                }

            }
        });

        textCancel.setOnClickListener(new View.OnClickListener() {
            /**
             * Handles click events for {@code fotosdiletzrusit} to cancel selection mode.
             *
             * @param view The view that was clicked.
             */
            @Override
            public void onClick(View view) {
                // Cancelling drops the whole selection: queued full-size downloads are forgotten
                // here, and each tile's progress bar and check mark fade out.
                selectMode = false;

                findViewById(R.id.fotosdilet).setVisibility(View.GONE);
                findViewById(R.id.fotosdiletstav).setVisibility(View.GONE);

                pendingShares.clear();
                for (MyImageView img : imageViews) {
                    img.fadeOutProgress();
                    img.fadeOutCheck();
                    img.hidden = false;
                }

            }
        });

        likeCancel.setOnClickListener(new View.OnClickListener() {
            /**
             * Handles click events for {@code fotolikezrusit} to cancel like mode.
             *
             * @param view The view that was clicked.
             */
            @Override
            public void onClick(View view) {
                clearLikeMode();
            }
        });

        // Without an id the bar listeners stay wired but no album is resolved, so currentFolder
        // stays null and no content, scroll restore or scroll listener is set up.
        if (galleryId == null || galleryId.isEmpty()) {
            NasemsUtils.logDebug("MAIN ID EMPTY");
            return;
        }

        AlbumEntry currentGallery = null;
        // A regular id must match one of selectedChild.records; if none matches, onCreate stops
        // with an empty screen. The liked view needs no record and gets a blank AlbumEntry that
        // carries only the id.
        if (!NasemsUtils.isSameNonEmptyText(galleryId, "-999")) {
            for (AlbumEntry gal2 : NasemsUtils.selectedChild.records) {
                if (NasemsUtils.isSameNonEmptyText(gal2.id, galleryId)) {
                    currentGallery = gal2;
                    break;
                }
            }

            if (currentGallery == null) {
                NasemsUtils.logDebug("item not found");
                return;
            }
        } else {
            currentGallery = new AlbumEntry();
            currentGallery.id = "-999";
        }

        // currentFolder must be set before rebuildView, which reads its id, photos and
        // description.
        NasemsUtils.currentGalleryId = galleryId;
        currentFolder = currentGallery;
        // rebuildView runs before the posted runnables, so populateFolder still sees the offset
        // waiting in selectedIds and can load enough cards for it before the first runnable pops
        // it.
        rebuildView();

        // Scroll restore. lastScrollPos, set when a photo is opened in FotoFS, wins; otherwise the
        // last entry of selectedIds is popped. A folder tap pushes the parent's offset and then
        // -1. From offset 900 the stack ends in 900, -1; the child pops -1 and scrolls to 0, and
        // going back later pops 900 for the parent.
        scrollView.post(new Runnable() {
            /**
             * Restores the last scroll position.
             */
            @Override
            public void run() {
                NasemsUtils.logDebug("LastScrollPosFS = " + NasemsUtils.lastScrollPos);
                if (NasemsUtils.lastScrollPos >= 0) {
                    scrollView.scrollTo(0, NasemsUtils.lastScrollPos);
                } else {
                    NasemsUtils.logDebug("Tools.ScrollPos.size() = " + NasemsUtils.selectedIds.size());
                    if (NasemsUtils.selectedIds.size() > 0) {
                        NasemsUtils.logDebug("scrollpos = " + NasemsUtils.selectedIds.get(NasemsUtils.selectedIds.size() - 1));
                        int scroll = NasemsUtils.selectedIds.get(NasemsUtils.selectedIds.size() - 1);
                        if (scroll >= 0) {
                            scrollView.scrollTo(0, scroll);
                        } else {
                            scrollView.scrollTo(0, 0);
                        }

                        NasemsUtils.selectedIds.remove(NasemsUtils.selectedIds.size() - 1);
                    }
                }

                for (int item : NasemsUtils.selectedIds) {
                    NasemsUtils.logDebug("pozice : " + item);
                }

                // Reset so that a later onCreate does not reuse an offset that was meant for this
                // return from FotoFS.
                NasemsUtils.lastScrollPos = -1;
            }
        });

        scrollView.post(new Runnable() {
            /**
             * Starts loading the visible images and watches scrolling.
             */
            @Override
            public void run() {
                // Runs after the first layout, when tile positions are known, so the on-screen
                // check in loadVisibleImages has real positions to work with.
                connectivityReceiver.enabled = true;
                loadVisibleImages();
                scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    /**
                     * Loads visible images and, near the bottom, more folder cards.
                     */
                    @Override
                    public void onScrollChanged() {
                        // Every scroll event rechecks which tiles are on screen; loading more
                        // folder cards is a separate check below.
                        loadVisibleImages();
                        if (loadEnd > 0) {
                            int visibleHeight = scrollView.getHeight();
                            // More cards load only when the last batch is complete, some
                            // subfolders still lack a card, and the content bottom is near the
                            // viewport. With 12 subfolders, the first batch adds 10 and one such
                            // scroll adds cards 10 and 11. loadOffset then equals the size, and
                            // paging stops.
                            if (loadOffset >= loadEnd && currentItems.size() > 0 && loadOffset < currentItems.size()) {
                                // getChildAt(0) is the scrolled content; its bottom less 200 px is
                                // compared with the bottom edge of the visible area.
                                if (scrollView.getChildAt(0).getBottom() - 200 <= visibleHeight + scrollView.getScrollY()) {
                                    loadPhotos(loadOffset, 5);
                                }
                            }
                        }
                    }
                });
            }
        });

        TextView spinnerText = (TextView) findViewById(R.id.spinnerdochazka);
        // Photo ordering is offered for regular folders. Folder ordering replaces it in the liked
        // view, and in a root folder (parentId "0") when selectedChild has more than one record
        // and countPending() returns 1.
        if (!NasemsUtils.isSameNonEmptyText(galleryId, "-999") && (NasemsUtils.selectedChild.countPending() != 1 || !NasemsUtils.isSameNonEmptyText(currentFolder.parentId, "0") || NasemsUtils.selectedChild.records.size() <= 1)) {
            List<String> sortLabels = new ArrayList<>();
            sortLabels.add("Nejnovější nahoře");
            sortLabels.add("Nejnovější dole");
            spinnerText.setText("Řazení fotografií");
            spinnerText.setGravity(Gravity.CENTER);
            NasemsUtils.styleTextBoldFlag(spinnerText, true);

            final ChoiceDialog sortDialog = new ChoiceDialog(NasemsUtils.photoSortOrder, null, sortLabels, null, "Vyberte řazení fotografií:", "#f02754", 240, 39, 84) {
                /**
                 * Stores the selected photo order and rebuilds the view.
                 *
                 * @param position The position of the selected option.
                 */
                @Override
                public void onSelectionChanged(int position) {
                    // Only a changed choice is stored, saved through reloadData and followed by a
                    // rebuild; picking the current order does nothing.
                    if (position != NasemsUtils.photoSortOrder) {
                        NasemsUtils.photoSortOrder = position;
                        NasemsUtils.logDebug("request save galerie sort");
                        NasemsUtils.reloadData();
                        FotoView.this.rebuildView();
                    }

                }
            };

            spinnerText.setOnClickListener(new View.OnClickListener() {
                /**
                 * Handles click events for {@code spinnerdochazka} to show the photo sort dialog.
                 *
                 * @param view The view that was clicked.
                 */
                @Override
                public void onClick(View view) {
                    sortDialog.show();
                }
            });
        } else {
            NasemsUtils.logDebug("řazení");
            spinnerText.setText("Řazení složek");
            spinnerText.setGravity(Gravity.CENTER);
            NasemsUtils.styleTextBoldFlag(spinnerText, true);
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            List<String> folderSortLabels = new ArrayList<>();
            folderSortLabels.add("Nejnovější nahoře");
            folderSortLabels.add("Nejnovější dole");
            final ChoiceDialog folderSortDialog = new ChoiceDialog(NasemsUtils.counterK, null, folderSortLabels, null, "Vyberte řazení složek:", "#f02754", 240, 39, 84) {
                /**
                 * Stores the selected folder order, rebuilds the view and scrolls to the top.
                 *
                 * @param position The position of the selected option.
                 */
                @Override
                public void onSelectionChanged(int position) {
                    // A new folder order is stored in counterK, which the comparators in
                    // populateFolder and sortGroups read. The view is rebuilt and scrolled to the
                    // top, and a posted call then loads the tiles now on screen.
                    if (position != NasemsUtils.counterK) {
                        NasemsUtils.counterK = position;
                        NasemsUtils.logDebug("request save galerie sort");
                        NasemsUtils.reloadData();
                        FotoView.this.rebuildView();
                        FotoView.this.scrollView.smoothScrollTo(0, 0);
                        FotoView.this.scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                loadVisibleImages();
                            }
                        });
                    }

                }
            };

            findViewById(R.id.spinnerdochazka).setOnClickListener(new View.OnClickListener() {
                /**
                 * Handles click events for {@code spinnerdochazka} to show the folder sort dialog.
                 *
                 * @param view The view that was clicked.
                 */
                @Override
                public void onClick(View view) {
                    folderSortDialog.show();
                }
            });
        }

    }

    /**
     * Refreshes the progress bars if this is the current visible activity.
     */
    public void refreshIfVisible() {
        NasemsUtils.logDebug("buffer refresh foto view");
        // The refresh is posted to the UI thread of NasemsUtils.currentActivity. It runs only if
        // that activity's simple class name is "FotoView", so another screen in front is left
        // alone.
        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (NasemsUtils.isSameNonEmptyText(NasemsUtils.currentActivity.getClass().getSimpleName(), "FotoView")) {
                    refreshProgressBars();
                }

            }
        });
    }

    /**
     * Collects and sorts the subfolders of the current folder and loads their cards.
     */
    public void populateFolder() {
        // Subfolders are the records whose parentId equals the current folder's id; deeper
        // descendants are not included.
        List<AlbumEntry> filteredFolders = new ArrayList<>();
        for (int i = 0; i < NasemsUtils.selectedChild.records.size(); i++) {
            AlbumEntry todayFolder = NasemsUtils.selectedChild.records.get(i);
            if (NasemsUtils.isSameNonEmptyText(todayFolder.parentId, currentFolder.id)) {
                filteredFolders.add(todayFolder);
            }
        }

        try {
            // Orders subfolders by getLatestDate: ascending when counterK is 1, otherwise newest
            // first. Any exception thrown while sorting is swallowed, and the list is used as it
            // stands.
            Collections.sort(filteredFolders, new Comparator<AlbumEntry>() {
                @Override
                public int compare(AlbumEntry folder1, AlbumEntry folder2) {
                    if (NasemsUtils.counterK == 1) {
                        return folder1.getLatestDate().compareTo(folder2.getLatestDate());
                    } else {
                        return folder2.getLatestDate().compareTo(folder1.getLatestDate());
                    }
                }
            });
        } catch (Exception ignored) {
        }

        if (filteredFolders.size() > 0) {
            showDivider = true;
        } else {
            showDivider = false;
        }

        // Resets the paging state before the new list is loaded, so loadPhotos starts again from
        // the first subfolder.
        currentItems.clear();
        loadEnd = 0;
        loading = false;
        loadOffset = 0;
        lastRow = null;
        pageIndex = 0;
        currentItems.addAll(filteredFolders);

        // When the folder has photos, all cards load at once, since size plus 5 covers every one.
        // renderCurrent appends the photo grid to the same layout right after, so a card added
        // later would land below the photos.
        if (currentFolder.photos.size() > 0) {
            NasemsUtils.logDebug("Fotkyget2 > 0 ");
            loadPhotos(0, filteredFolders.size() + 5);
        } else if (NasemsUtils.lastScrollPos >= 0 || NasemsUtils.selectedIds.size() > 0) {
            int target = NasemsUtils.lastScrollPos;

            if (target < 0) {
                if (NasemsUtils.selectedIds.size() > 0) {
                    target = NasemsUtils.selectedIds.get(NasemsUtils.selectedIds.size() - 1);
                } else {
                    target = 0;
                }
            }

            if (target > 0) {
                // Loads every card so the saved scroll position can be restored
                while (target > 0) {
                    // target is not changed in this loop; the loop ends through this return once
                    // every card exists, each pass adding up to 10. With 23 subfolders it makes
                    // three loadPhotos calls and returns at the fourth check. The return leaves
                    // only populateFolder, and rebuildView still calls renderCurrent afterwards.
                    if (loadOffset >= currentItems.size()) {
                        return;
                    }

                    loadPhotos(loadOffset, 10);
                }

            } else {
                // A restore target of 0 or below needs only the first batch.
                loadPhotos(0, 10);
            }
        } else {
            loadPhotos(0, 10);
        }

    }

    /**
     * Shows the best available version of the visible images.
     *
     * @param availableKeys text containing the names of images whose loading has finished.
     */
    public void updateImageStates(final String availableKeys) {
        // Receives text naming images whose loading finished and posts the tile refresh to the UI
        // thread. In the liked view every tile is scanned; in a regular folder the scan stops at
        // the first tile with scroll state 1.
        if (NasemsUtils.isSameNonEmptyText(galleryId, "-999")) {
            NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MyImageView img : imageViews) {
                        // String.contains tests the whole text, so a tile matches when its name
                        // occurs anywhere in it. Clearing visible lets the next loadVisibleImages
                        // request that tile again.
                        if (availableKeys != null && availableKeys.contains(img.fileSuffix)) {
                            NasemsUtils.logDebug("remove loading = " + img.fileSuffix);
                            img.visible = false;
                        }

                        // Only tiles with cacheEnabled set are refreshed; the rest are skipped.
                        if (!img.cacheEnabled) {
                            continue;
                        }

                        // Scroll state 0 counts as on screen and gets the best image
                        // FotoImageCache has; any other state is only logged.
                        int state = NasemsUtils.getViewScrollState(img);
                        if (state == 0) {
                            NasemsUtils.logDebug("shown = " + img.fileSuffix);
                            FotoImageCache.setBestImage(img);
                        } else {
                            NasemsUtils.logDebug("not shown = " + img.fileSuffix);
                        }

                    }

                }
            });
        } else {
            NasemsUtils.logDebug("FOTOREFRESH");
            NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MyImageView img : imageViews) {
                        if (!img.cacheEnabled) {
                            continue;
                        }

                        int state = NasemsUtils.getViewScrollState(img);
                        if (state == 0) {
                            NasemsUtils.logDebug("set best image = " + img.fileSuffix);
                            FotoImageCache.setBestImage(img);
                            continue;
                        }

                        // Tiles sit in imageViews in layout order, and the first one with state 1
                        // ends the whole pass.
                        if (state == 1) {
                            return;
                        }
                    }

                }
            });
        }

    }

    /**
     * Navigates back, either to the parent folder or the previous activity.
     */
    public void goBack() {
        ((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.argb(255, 245, 28, 80));
        // The back icon is tinted as tap feedback. A folder below a root reopens this activity for
        // the parent's id. With no currentFolder or a root folder (parentId "0"), the app goes to
        // menu when countPending() is 1 and to Foto otherwise.
        NasemsUtils.clearViews();

        if (currentFolder != null && !NasemsUtils.isSameNonEmptyText(currentFolder.parentId, "0")) {
            NasemsUtils.clearViews();
            // The parent is opened as a new FotoView rather than by returning to an older one, so
            // the parent's onCreate pops its saved offset from selectedIds.
            Intent intent = new Intent(getApplicationContext(), FotoView.class);
            String parentMainId = currentFolder.parentId;
            intent.putExtra("GalleryID", parentMainId);
            startActivity(intent);
            finish();
        } else {
            Intent intent;
            if (NasemsUtils.selectedChild.countPending() == 1) {
                intent = new Intent(getApplicationContext(), menu.class);
            } else {
                intent = new Intent(getApplicationContext(), Foto.class);
            }

            startActivity(intent);
            finish();
        }

    }

    /**
     * Leaves like mode and hides the like indicators of photos that are not liked.
     */
    public void clearLikeMode() {
        // Hearts are hidden only for photos whose like is not locally available, so liked photos
        // keep a visible full heart after like mode ends.
        if (likeMode) {
            for (MyImageView img : imageViews) {
                if (img.placeholderView != null && !FotoImageCache.isLocallyAvailable(galleryId, img.fileSuffix)) {
                    img.placeholderView.setVisibility(View.INVISIBLE);
                }
            }

        }

        likeMode = false;
        findViewById(R.id.fotolike).setVisibility(View.GONE);
    }

    /**
     * Renders a group of images in the current folder.
     */
    public void renderCurrent() {
        renderAlbum(currentFolder);
    }

    /**
     * Renders a group of images in the given folder.
     *
     * @param albumData the folder data to render images for.
     */
    public void renderAlbum(AlbumEntry albumData) {
        // Tile width for the normal grid: screen width minus two margins for each of three tiles
        // and 20 dp of side space, split in three. On a 1080 px screen with margin 12 and 20 dp at
        // 60 px, this gives (1080 - 96 - 60) / 3 = 308.
        int tileSize = (NasemsUtils.getScreenWidth() - (margin * 8) - NasemsUtils.dpToPxInt(20.0F)) / 3;
        List<PhotoEntry> orderedFotky = new ArrayList<>();

        for (int i = 0; i < albumData.photos.size(); i++) {
            String entryText = albumData.getPhotos().get(i);
            // Empty names are skipped, but `i` is still their index in `photos`, so `position` and
            // the matching `sizes` entry stay aligned.
            if (!entryText.isEmpty()) {
                String counterValue = "";
                // `sizes` may be shorter than `photos`; the missing ids become "".
                if (i < albumData.sizes.size()) {
                    counterValue = albumData.getSizes().get(i);
                }

                orderedFotky.add(new PhotoEntry(entryText, i, counterValue));
            }
        }

        // One divider separates the subfolder cards from the first photos; showDivider is then
        // cleared, so later calls draw none.
        if (orderedFotky.size() > 0 && showDivider) {
            ImageView divider = new ImageView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dividerParams.setMargins(margin, 0, margin, NasemsUtils.dpToPxShort(5.0F));
            divider.setLayoutParams(dividerParams);
            divider.setBackgroundResource(R.drawable.dottedlinegrayh);
            divider.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            contentLayout.addView(divider);
            showDivider = false;
        }

        // The first row is added at once; the normal grid below keeps using it only while
        // columnIndex is below columnsPerRow.
        LinearLayout rowOfCells = new LinearLayout(this);
        rowOfCells.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(rowOfCells);

        // Liked layout. Up to three photos share one row. With more, the top row holds two tiles
        // plus a third that carries a "+N" overlay. The rest go into a container that stays hidden
        // until the overlay is tapped or pendingLogs already lists the folder.
        if (NasemsUtils.isSameNonEmptyText(albumData.id, "-999")) {
            columnIndex = 0;
            LinearLayout bigParent = new LinearLayout(this);
            bigParent.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams bigParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bigParent.setLayoutParams(bigParams);
            int availableWidth = NasemsUtils.getScreenWidth() - NasemsUtils.dpToPxInt(20.0F);
            LinearLayout topContainer = new LinearLayout(this);
            topContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            topContainer.setLayoutParams(topParams);
            bigParent.addView(topContainer);
            // With a 1080 px screen, 20 dp as 60 px and margin 12: availableWidth is 1020,
            // wideWidth 972, twoColumnWidth (1020 - 72) / 2 = 474 and threeColumnWidth (1020 - 96)
            // / 3 = 308.
            wideWidth = availableWidth - (margin * 4);
            twoColumnWidth = (availableWidth - (margin * 6)) / 2;
            threeColumnWidth = (availableWidth - (margin * 8)) / 3;
            // 1020 / 2.6 truncates to 392, so topTileSize is 1020 - 392 = 628. Top and standard
            // tiles get half of that, 314 px square.
            int topTileSize = availableWidth - (int) ((float) availableWidth / 2.6F);
            // Number of photos beyond the first three, shown by the overlay as "+N". With three or
            // fewer photos it is 0 or negative, and no overlay is made.
            int leftoverCount = orderedFotky.size() - 3;
            // Up to three liked photos share one row at threeColumnWidth with weight 0, so the
            // fixed width holds.
            if (orderedFotky.size() <= 3) {
                for (int i = 0; i < orderedFotky.size(); i++) {
                    String photoName = orderedFotky.get(i).photoName;
                    String cacheKey = albumData.sourceFolderId;
                    int cellWidth = threeColumnWidth;
                    int cellHeight = threeColumnWidth;
                    addPhotoTile(photoName, cacheKey, topContainer, cellWidth, cellHeight, leftoverCount, 0.0F);
                }

            } else {
                topParams.weight = 1.0F;
                LinearLayout topRightColumn = new LinearLayout(this);
                topRightColumn.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                topRightColumn.setLayoutParams(rightParams);
                topContainer.addView(topRightColumn);
                LinearLayout containerForOverlay = new LinearLayout(this);
                boolean containerCreated = false;

                for (int i = 0; i < orderedFotky.size(); i++) {
                    if (i < 2) {
                        String photoName = orderedFotky.get(i).photoName;
                        String cacheKey = albumData.sourceFolderId;
                        int cellWidth = topTileSize / 2;
                        int cellHeight = topTileSize / 2;
                        addPhotoTile(photoName, cacheKey, topContainer, cellWidth, cellHeight, leftoverCount, 1.0F);
                    } else if (i == 2) {
                        String photoName = orderedFotky.get(i).photoName;
                        String cacheKey = albumData.sourceFolderId;
                        int cellWidth = topTileSize / 2;
                        int cellHeight = topTileSize / 2;
                        addPhotoTileWithOverlay(photoName, cacheKey, topContainer, cellWidth, cellHeight, containerForOverlay, leftoverCount, 1.0F);
                    } else {
                        // Created once, at the fourth photo: the hidden container goes below the
                        // top row with its first inner row. It stays visible only when pendingLogs
                        // already holds this folder's sourceFolderId, which the overlay tap adds.
                        if (!containerCreated) {
                            containerForOverlay.setOrientation(LinearLayout.VERTICAL);
                            containerForOverlay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            bigParent.addView(containerForOverlay);
                            topContainer = new LinearLayout(this);
                            topContainer.setOrientation(LinearLayout.HORIZONTAL);
                            topContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            containerForOverlay.addView(topContainer);
                            if (!NasemsUtils.pendingLogs.contains(albumData.sourceFolderId)) {
                                containerForOverlay.setVisibility(View.GONE);
                            }

                            containerCreated = true;
                        }

                        // Starts a new inner row after every three photos; topContainer then
                        // refers to the row being filled.
                        if (columnIndex >= columnsPerRow) {
                            topContainer = new LinearLayout(this);
                            topContainer.setOrientation(LinearLayout.HORIZONTAL);
                            topContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            columnIndex = 0;
                            containerForOverlay.addView(topContainer);
                        }

                        // The last size % 3 photos fill a shorter final row: a single one takes
                        // wideWidth, a pair takes twoColumnWidth each. With 8 photos the remainder
                        // is 2, so i = 6 and 7 (i + 2 >= 8) form a row of two, while i = 3 to 5
                        // fill a full row.
                        int remainder = orderedFotky.size() % 3;
                        if (remainder != 0 && i + remainder >= orderedFotky.size()) {
                            if (remainder == 1) {
                                String photoName = orderedFotky.get(i).photoName;
                                String cacheKey = albumData.sourceFolderId;
                                int cellWidth = wideWidth;
                                int cellHeight = topTileSize / 2;
                                addPhotoTile(photoName, cacheKey, topContainer, cellWidth, cellHeight, leftoverCount, 1.0F);
                            } else if (remainder == 2) {
                                String photoName = orderedFotky.get(i).photoName;
                                String cacheKey = albumData.sourceFolderId;
                                int cellWidth = twoColumnWidth;
                                int cellHeight = topTileSize / 2;
                                addPhotoTile(photoName, cacheKey, topContainer, cellWidth, cellHeight, leftoverCount, 1.0F);
                            }
                        } else {
                            String photoName = orderedFotky.get(i).photoName;
                            String cacheKey = albumData.sourceFolderId;
                            int cellWidth = topTileSize / 2;
                            int cellHeight = topTileSize / 2;
                            addPhotoTile(photoName, cacheKey, topContainer, cellWidth, cellHeight, leftoverCount, 1.0F);
                        }

                        ++columnIndex;
                    }
                }
            }

            contentLayout.addView(bigParent);
        } else {
            // Regular folders: a three-column grid of tiles, each tileSize high with weight 1,
            // carrying a progress bar, an optional ribbon, a check mark and a heart, and wired for
            // opening, liking and selecting.
            for (int i = 0; i < orderedFotky.size(); i++) {
                PhotoEntry item = orderedFotky.get(i);
                String photoName = item.photoName;
                int orderOffset = item.position;
                if (columnIndex >= columnsPerRow) {
                    rowOfCells = new LinearLayout(this);
                    rowOfCells.setOrientation(LinearLayout.HORIZONTAL);
                    columnIndex = 0;
                    contentLayout.addView(rowOfCells);
                }

                LinearLayout cellWrapper = new LinearLayout(this);
                // Height is fixed at tileSize while width comes from weight 1 across three cells;
                // the min and max sizes set on the image below bound it to tileSize as well.
                LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tileSize);
                wrapperParams.weight = 1.0F;
                wrapperParams.setMargins(margin, margin, margin, margin);
                cellWrapper.setLayoutParams(wrapperParams);
                cellWrapper.setOrientation(LinearLayout.HORIZONTAL);
                RelativeLayout imageFrame = new RelativeLayout(this);
                imageFrame.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                MyImageView photo = new MyImageView(this);
                photo.cornerStyle = 1;
                photo.cornerRadius = NasemsUtils.dpToPxInt(5.0F);
                // The matching sizes entry, parsed into counter, is the number loadVisibleImages
                // compares with the saved highest counter for this folder.
                photo.counter = NasemsUtils.parseIntSafe(item.photoPath);
                ImageView selectionMark = new ImageView(this);
                photo.checkIcon = selectionMark;
                selectionMark.setVisibility(View.INVISIBLE);
                // A long press selects the photo and opens selection mode, even when the mode is
                // off. A photo not cached at full size gets a progress bar and a queue entry in
                // pendingShares; a cached one shows its check mark at once.
                photo.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Tiles with cacheEnabled set do nothing, but the press is still consumed
                        // by returning true.
                        if (!photo.cacheEnabled) {
                            photo.hidden = true;
                            if (!photo.isCached()) {
                                photo.fadeInProgress();
                                boolean alreadyPending = false;

                                // Queue entries are matched by photo id and folder name, so the
                                // same photo is queued only once however often it is pressed.
                                for (FotoImageCache.FotoItem pending : pendingShares) {
                                    if (NasemsUtils.isSameNonEmptyText(pending.fotoId, photo.fileSuffix) && NasemsUtils.isSameNonEmptyText(pending.folderName, photo.filePrefix)) {
                                        alreadyPending = true;
                                        break;
                                    }
                                }

                                if (!alreadyPending) {
                                    FotoImageCache.FotoItem newItem = new FotoImageCache.FotoItem();
                                    newItem.folderName = photo.filePrefix;
                                    newItem.fotoId = photo.fileSuffix;
                                    newItem.progressBar = photo.progressBar;
                                    newItem.imageView = photo.checkIcon;
                                    newItem.view = new MyImageView(NasemsUtils.currentActivity);
                                    pendingShares.add(newItem);
                                }

                                // StartShareDownload is called only while shareTask is null, so a
                                // press while a task exists just adds to the queue.
                                if (FotoImageCache.shareTask == null) {
                                    FotoImageCache.StartShareDownload();
                                }
                            } else {
                                NasemsUtils.logDebug("showcheckbox1");
                                photo.fadeInCheck();
                            }

                            // Like mode is closed first, so the like bar and the selection bar are
                            // not shown together.
                            clearLikeMode();

                            findViewById(R.id.fotosdilet).setVisibility(View.VISIBLE);
                            findViewById(R.id.fotosdiletstav).setVisibility(View.VISIBLE);
                            updateSelectionBar();
                            selectMode = true;
                        }

                        return true;
                    }
                });
                imageFrame.addView(photo);
                ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.progressfoto);
                Rect oldBounds = progressBar.getIndeterminateDrawable().getBounds();
                progressBar.setIndeterminateDrawable(drawable);
                progressBar.getIndeterminateDrawable().setBounds(oldBounds);
                progressBar.setVisibility(View.GONE);
                imageFrame.addView(progressBar);
                RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                progressParams.addRule(13, -1);
                progressBar.setLayoutParams(progressParams);
                photo.progressBar = progressBar;
                // isPartiallyViewed is asked with the sizes entry of the photo; a true result
                // marks the tile with a 30 dp ribbon in the top corner.
                if (albumData.isPartiallyViewed(item.photoPath)) {
                    RibbonView ribbon = new RibbonView(this, true);
                    RelativeLayout.LayoutParams ribbonParams = new RelativeLayout.LayoutParams((int) (30.0F * this.getResources().getDisplayMetrics().density), (int) (30.0F * this.getResources().getDisplayMetrics().density));
                    ribbonParams.addRule(10);
                    ribbonParams.addRule(21);
                    imageFrame.addView(ribbon, ribbonParams);
                }

                imageFrame.addView(selectionMark);
                selectionMark.setImageResource(R.drawable.check);
                selectionMark.setColorFilter(Color.argb(255, 240, 39, 84));
                RelativeLayout.LayoutParams markParams = (RelativeLayout.LayoutParams) selectionMark.getLayoutParams();
                markParams.addRule(13, -1);
                selectionMark.setLayoutParams(markParams);
                // The check mark is stretched over the whole tile, tileSize square.
                NasemsUtils.setViewSizeRaw(selectionMark, tileSize, tileSize);
                ImageView favoriteIcon = new ImageView(this);
                photo.placeholderView = favoriteIcon;
                // Liked photos show a full heart from the start; the others get an empty heart
                // that stays invisible until like mode shows every heart.
                if (FotoImageCache.isLocallyAvailable(galleryId, photoName)) {
                    favoriteIcon.setImageResource(R.drawable.likefull3new);
                } else {
                    favoriteIcon.setImageResource(R.drawable.likeempty2);
                    favoriteIcon.setVisibility(View.INVISIBLE);
                }

                imageFrame.addView(favoriteIcon);
                ShadowUtils.applyShadow(cellWrapper, 3.0F, 1.0D, 10.0F);
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(NasemsUtils.dpToPxInt(25.0F), NasemsUtils.dpToPxInt(25.0F));
                iconParams.addRule(12);
                iconParams.addRule(11);
                iconParams.setMargins(0, 0, NasemsUtils.dpToPxInt(8.0F), NasemsUtils.dpToPxInt(8.0F));
                favoriteIcon.setLayoutParams(iconParams);
                cellWrapper.addView(imageFrame);
                rowOfCells.addView(cellWrapper);
                // The tag is the photo's index in the album's photos list plus loadedCount. A tap
                // sends it to FotoFS as PhotoOrder, so skipped empty names do not shift the order.
                photo.setTag(orderOffset + loadedCount);
                ++columnIndex;
                photo.fileSuffix = photoName;
                photo.enabled = true;
                photo.filePrefix = NasemsUtils.selectedChild.name;
                photo.setImageResource(R.drawable.onkd);
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageViews.add(photo);
                photo.setMinimumWidth(tileSize);
                photo.setMinimumHeight(tileSize);
                photo.setMaxWidth(tileSize);
                photo.setMaxHeight(tileSize);
                photo.setOnClickListener(new View.OnClickListener() {
                    /**
                     * Handles click events for the image view in like mode, selection mode or to open it full screen.
                     */
                    @Override
                    public void onClick(View view) {
                        // In like mode a tap toggles this photo's like. togleLike works on
                        // FotoImageCache.currentView, which must be set first; the heart is then
                        // redrawn from isLocallyAvailable.
                        if (likeMode) {
                            FotoImageCache.currentView = photo;
                            FotoImageCache.togleLike(currentFolder);
                            if (photo.placeholderView != null) {
                                if (FotoImageCache.isLocallyAvailable(galleryId, photo.fileSuffix)) {
                                    photo.placeholderView.setImageResource(R.drawable.likefull3new);
                                } else {
                                    photo.placeholderView.setImageResource(R.drawable.likeempty2);
                                }
                            }
                        } else if (selectMode) {
                            // In selection mode, tiles with cacheEnabled set ignore taps.
                            if (!photo.cacheEnabled) {
                                // A selected tile is deselected: every queue entry for it is
                                // removed, its progress bar fades out, and its check mark fades
                                // over the short animation time.
                                if (photo.hidden) {
                                    photo.hidden = false;
                                    int k;
                                    // Walks backwards so that removing an entry does not skip the
                                    // next one.
                                    for (k = pendingShares.size() - 1; k >= 0; --k) {
                                        FotoImageCache.FotoItem pending = pendingShares.get(k);
                                        if (NasemsUtils.isSameNonEmptyText(pending.fotoId, photo.fileSuffix) && NasemsUtils.isSameNonEmptyText(pending.folderName, photo.filePrefix)) {
                                            pendingShares.remove(k);
                                        }
                                    }

                                    photo.fadeOutProgress();
                                    selectionMark.setAlpha(1.0F);
                                    selectionMark.animate().alpha(0.0F).setDuration((long) getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter() {
                                        /**
                                         * Hides the check mark and leaves selection mode when nothing is selected.
                                         *
                                         * @param animation The animation that has ended.
                                         */
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Runs when the fade ends. Selection mode closes if no
                                            // tile remains selected; otherwise the bar's counts
                                            // are refreshed.
                                            selectionMark.setVisibility(View.INVISIBLE);
                                            boolean allUnhidden = true;

                                            for (MyImageView img : imageViews) {
                                                if (img.hidden) {
                                                    allUnhidden = false;
                                                    break;
                                                }
                                            }

                                            if (allUnhidden) {
                                                selectMode = false;
                                                findViewById(R.id.fotosdilet).setVisibility(View.GONE);
                                                findViewById(R.id.fotosdiletstav).setVisibility(View.GONE);
                                            } else {
                                                updateSelectionBar();
                                            }

                                        }
                                    });
                                } else {
                                    // An unselected tile is selected the same way a long press
                                    // does it, without the like-mode reset.
                                    photo.hidden = true;
                                    if (!photo.isCached()) {
                                        photo.fadeInProgress();
                                        boolean alreadyPending = false;

                                        for (FotoImageCache.FotoItem pending : pendingShares) {
                                            if (NasemsUtils.isSameNonEmptyText(pending.fotoId, photo.fileSuffix) && NasemsUtils.isSameNonEmptyText(pending.folderName, photo.filePrefix)) {
                                                alreadyPending = true;
                                                break;
                                            }
                                        }

                                        if (!alreadyPending) {
                                            FotoImageCache.FotoItem newItem = new FotoImageCache.FotoItem();
                                            newItem.folderName = photo.filePrefix;
                                            newItem.fotoId = photo.fileSuffix;
                                            newItem.progressBar = photo.progressBar;
                                            newItem.imageView = photo.checkIcon;
                                            newItem.view = new MyImageView(NasemsUtils.currentActivity);
                                            pendingShares.add(newItem);
                                        }

                                        if (FotoImageCache.shareTask == null) {
                                            NasemsUtils.logDebug("FotoTools.CheckShareDownloadAsync == null");
                                            FotoImageCache.StartShareDownload();
                                        }
                                    } else {
                                        NasemsUtils.logDebug("Showcheckbox2");
                                        photo.fadeInCheck();
                                    }
                                }

                                // Refreshes the bar at once; for a deselection this runs before
                                // the fade has finished.
                                updateSelectionBar();
                            }
                        } else if (!view.getTag().toString().isEmpty() && !((MyImageView) view).cacheEnabled) {
                            FotoImageCache.downloadBuffer.clear();
                            imageViews.clear();
                            NasemsUtils.clearViews();
                            Intent intent = new Intent(getApplicationContext(), FotoFS.class);
                            NasemsUtils.lastScrollPos = scrollView.getScrollY();
                            Bundle bundle = new Bundle();
                            bundle.putString("PhotoOrder", view.getTag().toString());
                            bundle.putString("MainID", albumData.id);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }

                    }
                });
                // After the last tile, the visible-tile load is posted, so it runs once the new
                // tiles are laid out and their positions can be checked.
                if (i + 1 == orderedFotky.size()) {
                    photo.post(new Runnable() {
                        @Override
                        public void run() {
                            loadVisibleImages();
                        }
                    });
                }
            }

            // Pads the final row with empty weighted views so its tiles keep a third of the width
            // each. With 7 photos the last row has one tile and two blanks, and columnIndex ends
            // at 3.
            while (columnIndex < columnsPerRow) {
                View emptyCell = new View(this);
                LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                emptyParams.weight = 1.0F;
                emptyCell.setLayoutParams(emptyParams);
                rowOfCells.addView(emptyCell);
                ++columnIndex;
            }
        }

    }

    /**
     * Adds cards for the loaded subfolders, starting at the given offset.
     *
     * @param offset the starting offset in the subfolder list.
     * @param count  the number of cards to add.
     */
    public void loadPhotos(int offset, int count) {
        // Re-entry guard only; the flag is set and cleared within this call.
        if (loading) {
            NasemsUtils.logDebug("LoadFrom loading");
            return;
        }

        // loadEnd counts from loadOffset. Every caller here passes offset equal to loadOffset,
        // including 0 right after the reset in populateFolder. From loadOffset 10 with count 5,
        // loadEnd becomes 15.
        loadEnd = loadOffset + count;
        loading = true;

        // Stops after count cards or at the end of currentItems, whichever comes first; loadOffset
        // counts each card added.
        for (int i = offset; i < offset + count && i < currentItems.size(); i++) {
            final AlbumEntry itemz = currentItems.get(i);
            ++loadOffset;
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.VERTICAL);
            // The folder id is the tag on both the card and its image; the click handlers read it
            // to open that folder.
            rowLayout.setTag(itemz.id);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.setMargins(NasemsUtils.dpToPxInt(10.0F), NasemsUtils.dpToPxInt(0.0F), NasemsUtils.dpToPxInt(10.0F), NasemsUtils.dpToPxInt(10.0F));
            rowLayout.setLayoutParams(rowParams);
            RelativeLayout cardContainer = new RelativeLayout(this);
            cardContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxInt(190.0F)));
            MyImageView photo = new MyImageView(this);
            photo.cornerStyle = 1;
            photo.cornerRadius = NasemsUtils.dpToPxInt(20.0F);
            photo.enabled = true;
            // Cards are added to imageViews as well, so the visible-tile scans pass over them;
            // they never get a fileSuffix.
            imageViews.add(photo);
            photo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxInt(190.0F)));
            cardContainer.addView(photo);
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
            Drawable progressDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.progressfoto);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(progressDrawable);
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.GONE);
            cardContainer.addView(progressBar);
            RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            progressParams.addRule(13, -1);
            progressBar.setLayoutParams(progressParams);
            photo.setTag(itemz.id);
            photo.progressBar = progressBar;
            // A 60 dp ribbon marks a folder for which hasUnseen returns true.
            if (itemz.hasUnseen()) {
                RibbonView ribbon = new RibbonView(this, false);
                RelativeLayout.LayoutParams ribbonParams = new RelativeLayout.LayoutParams((int) (60.0F * this.getResources().getDisplayMetrics().density), (int) (60.0F * this.getResources().getDisplayMetrics().density));
                ribbonParams.addRule(10);
                ribbonParams.addRule(21);
                cardContainer.addView(ribbon, ribbonParams);
            }

            // The card image is the folder's thumbnail if it has one, else its first photo; a
            // folder with neither shows the onkd placeholder.
            if (itemz.thumbnail != null && !itemz.thumbnail.isEmpty()) {
                FotoImageCache.LoadImage(photo, NasemsUtils.selectedChild.name, itemz.thumbnail, true);
            } else if (itemz.photos.size() <= 0) {
                photo.setImageResource(R.drawable.onkd);
            } else {
                FotoImageCache.LoadImage(photo, NasemsUtils.selectedChild.name, itemz.photos.get(0), true);
            }

            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            rowLayout.addView(cardContainer);
            View shadingView = new View(this);
            shadingView.setBackgroundResource(R.drawable.shading_bottom);
            RelativeLayout.LayoutParams shadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxInt(90.0F));
            shadingParams.addRule(12);
            shadingView.setLayoutParams(shadingParams);
            cardContainer.addView(shadingView);
            LinearLayout textGroup = new LinearLayout(this);
            textGroup.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(12);
            textGroup.setLayoutParams(textParams);
            TextView title = new TextView(this);
            title.setText(itemz.name);
            NasemsUtils.applyTextStyle(title, 18, Typeface.NORMAL, true, "#ffffff");
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(NasemsUtils.dpToPxInt(15.0F), NasemsUtils.dpToPxInt(4.0F), NasemsUtils.dpToPxInt(10.0F), NasemsUtils.dpToPxInt(2.0F));
            title.setLayoutParams(titleParams);
            textGroup.addView(title);
            final TextView subtitle = new TextView(this);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            subtitleParams.setMargins(NasemsUtils.dpToPxInt(15.0F), 0, NasemsUtils.dpToPxInt(10.0F), NasemsUtils.dpToPxInt(10.0F));
            subtitle.setLayoutParams(subtitleParams);
            subtitle.setText(itemz.getSummary());
            NasemsUtils.applyTextStyle(subtitle, 16, Typeface.NORMAL, false, "#ffffff");
            textGroup.addView(subtitle);
            cardContainer.addView(textGroup);
            // The image and the card frame carry the same checks and navigation, so a tap on
            // either opens the folder.
            photo.setOnClickListener(new View.OnClickListener() {
                /**
                 * Opens the clicked folder unless it has neither photos nor subfolders.
                 */
                @Override
                public void onClick(View view) {
                    String albumId = view.getTag().toString();

                    for (AlbumEntry item : NasemsUtils.selectedChild.records) {
                        if (NasemsUtils.isSameNonEmptyText(item.id, albumId)) {
                            int k;
                            // Empty photo names are removed from the album together with the
                            // preview at the same index, walking backwards so the indexes stay
                            // valid.
                            for (k = item.getPhotos().size() - 1; k >= 0; --k) {
                                if (item.getPhotos().get(k).isEmpty()) {
                                    item.getPhotos().remove(k);
                                    item.getPreviews().remove(k);
                                }
                            }

                            k = 0;

                            // Stops at the first subfolder of this folder
                            while (k < NasemsUtils.selectedChild.records.size()) {
                                AlbumEntry itemx = NasemsUtils.selectedChild.records.get(k);
                                if (!NasemsUtils.isSameNonEmptyText(itemx.parentId, item.id)) {
                                    ++k;
                                    continue;
                                }

                                break;
                            }

                            // k reaches the record count only when no record has this folder as
                            // parent. Such a folder with no photos left shows a toast and is not
                            // opened.
                            if (k == NasemsUtils.selectedChild.records.size() && item.getPhotos().size() == 0) {
                                NasemsUtils.showToast("Složka neobsahuje fotografie");
                                return;
                            }
                        }
                    }

                    // Pushes this folder's offset and then -1: the child pops the -1 and starts at
                    // the top, and the offset waits for the return here.
                    NasemsUtils.selectedIds.add(scrollView.getScrollY());
                    NasemsUtils.selectedIds.add(-1);
                    NasemsUtils.clearViews();
                    Intent intent = new Intent(getApplicationContext(), FotoView.class);
                    intent.putExtra("GalleryID", albumId);
                    startActivity(intent);
                    finish();
                }
            });
            // Same checks and navigation as the image handler, for taps on the card's frame.
            rowLayout.setOnClickListener(new View.OnClickListener() {
                /**
                 * Opens the clicked folder unless it has neither photos nor subfolders.
                 */
                @Override
                public void onClick(View view) {
                    String albumId = view.getTag().toString();

                    for (AlbumEntry itemx : NasemsUtils.selectedChild.records) {
                        if (NasemsUtils.isSameNonEmptyText(itemx.id, albumId)) {
                            int k;
                            for (k = itemx.getPhotos().size() - 1; k >= 0; --k) {
                                if (itemx.getPhotos().get(k).isEmpty()) {
                                    itemx.getPhotos().remove(k);
                                    itemx.getPreviews().remove(k);
                                }
                            }

                            k = 0;

                            // Stops at the first subfolder of this folder
                            while (k < NasemsUtils.selectedChild.records.size()) {
                                AlbumEntry itemx2 = NasemsUtils.selectedChild.records.get(k);
                                if (!NasemsUtils.isSameNonEmptyText(itemx2.parentId, itemx.id)) {
                                    ++k;
                                    continue;
                                }

                                break;
                            }

                            if (k == NasemsUtils.selectedChild.records.size() && itemx.photos.size() == 0) {
                                NasemsUtils.showToast("Složka neobsahuje fotografie");
                                return;
                            }
                        }
                    }

                    NasemsUtils.selectedIds.add(scrollView.getScrollY());
                    NasemsUtils.selectedIds.add(-1);
                    NasemsUtils.clearViews();
                    Intent intent = new Intent(getApplicationContext(), FotoView.class);
                    intent.putExtra("GalleryID", albumId);
                    startActivity(intent);
                    finish();
                }
            });
            ShadowUtils.applyShadow(rowLayout, 3.0F, 1.0D, 20.0F);
            contentLayout.addView(rowLayout);
        }

        loading = false;
    }

    /**
     * Loads the visible images and remembers the highest photo id seen in this folder.
     */
    public final void loadVisibleImages() {
        // In the liked view every tile is checked, with no early stop. Each on-screen tile that
        // has cacheEnabled set and is not yet marked visible is handed to LoadImageFull once and
        // marked visible.
        if (NasemsUtils.isSameNonEmptyText(galleryId, "-999")) {
            for (MyImageView img : imageViews) {
                if (img.cacheEnabled && !img.visible && scrollView != null) {
                    int state = NasemsUtils.getViewScrollState(img);
                    if (state == 0) {
                        FotoImageCache.LoadImageFull(img, img.filePrefix, img.fileSuffix, img.enabled, false, false);
                        img.visible = true;
                    }
                }
            }

            // Progress bars are then shown for tiles whose downloads are waiting in the buffer.
            refreshProgressBars();
        } else {
            int lastId = 0;

            for (MyImageView img : imageViews) {
                // Folder cards have no fileSuffix and are skipped here, so only photo tiles count.
                if (NasemsUtils.isBlank(img.fileSuffix)) {
                    continue;
                }

                int state = NasemsUtils.getViewScrollState(img);
                if (state == 0) {
                    // Tracks the largest counter among the tiles on screen.
                    if (img.counter > lastId) {
                        lastId = img.counter;
                    }

                    if (img.cacheEnabled && !img.visible) {
                        FotoImageCache.LoadImageFull(img, img.filePrefix, img.fileSuffix, img.enabled, false, false);
                        img.visible = true;
                    }
                } else if (state == 1) {
                    break;
                }
            }

            // Stores the highest counter seen for this folder in selectedChild.counts and saves it
            // through reloadData, but only when it grows. Tiles with counters 41, 57 and 60
            // against a saved 55 store 60; a saved 70 is kept.
            if (lastId > 0) {
                Integer lastIdSaved = NasemsUtils.selectedChild.counts.get(galleryId);
                NasemsUtils.logDebug("lastid = " + lastId + " vs " + lastIdSaved);
                if (lastIdSaved == null || lastId > lastIdSaved) {
                    NasemsUtils.selectedChild.counts.put(galleryId, lastId);
                    NasemsUtils.reloadData();
                }
            }
        }

    }

    /**
     * Rebuilds the entire view by removing all views and rebuilding the content.
     */
    public void rebuildView() {
        NasemsUtils.logDebug("refresh fotoview");
        // Marks the gallery messages as read every time the view is rebuilt.
        NasemsUtils.markMessagesRead("Fotogalerie", "Fotogalerie");
        // Everything below rootLayout is rebuilt from scratch: a padded wrapper becomes
        // contentLayout, and all later content is added to it.
        rootLayout.removeAllViews();
        loadedCount = 0;
        LinearLayout outerWrapper = new LinearLayout(this);
        outerWrapper.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, NasemsUtils.dpToPxInt(10.0F));
        outerWrapper.setPadding(margin, margin, margin, margin);
        outerWrapper.setLayoutParams(layoutParams);
        contentLayout = outerWrapper;
        rootLayout.addView(outerWrapper);
        LinearLayout headerRow = new LinearLayout(this);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(NasemsUtils.dpToPxInt(10.0F), NasemsUtils.dpToPxInt(10.0F), NasemsUtils.dpToPxInt(10.0F), NasemsUtils.dpToPxInt(10.0F));
        headerRow.setLayoutParams(headerParams);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        outerWrapper.addView(headerRow);
        LinearLayout titleWrapper = new LinearLayout(this);
        LinearLayout.LayoutParams titleWrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleWrapperParams.weight = 1.0F;
        titleWrapper.setLayoutParams(titleWrapperParams);
        titleWrapper.setOrientation(LinearLayout.VERTICAL);
        headerRow.addView(titleWrapper);
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleWrapper.addView(titleRow);
        // Regular folders get the folder icon and the folder's name as title; the liked view gets
        // no icon and the title "Oblíbené".
        if (!NasemsUtils.isSameNonEmptyText(currentFolder.id, "-999")) {
            ImageView folderIcon = new ImageView(this);
            folderIcon.setLayoutParams(new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(30.0F), NasemsUtils.dpToPxInt(30.0F)));
            folderIcon.setImageResource(R.drawable.ikonfotofolder);
            titleRow.addView(folderIcon);
        }

        TextView titleText = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(NasemsUtils.dpToPxInt(10.0F), 0, NasemsUtils.dpToPxInt(10.0F), 0);
        titleText.setLayoutParams(titleParams);
        String titleLabel = NasemsUtils.isSameNonEmptyText(currentFolder.id, "-999") ? "Oblíbené" : currentFolder.name;
        titleText.setText(titleLabel);
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        NasemsUtils.applyTextStyle(titleText, 18, Typeface.NORMAL, true, "#f02754");
        titleRow.addView(titleText);
        outerWrapper.setClipChildren(false);
        outerWrapper.setClipToPadding(false);
        headerRow.setClipChildren(false);
        headerRow.setClipToPadding(false);
        // The like and share buttons exist only when there is something to pick: a folder with
        // photos, or the liked view.
        if (!currentFolder.photos.isEmpty() || NasemsUtils.isSameNonEmptyText(currentFolder.id, "-999")) {
            ImageView likeButton = new ImageView(this);
            LinearLayout.LayoutParams likeParams = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(35.0F), NasemsUtils.dpToPxInt(35.0F));
            likeButton.setPadding(NasemsUtils.dpToPxInt(8.0F), NasemsUtils.dpToPxInt(8.0F), NasemsUtils.dpToPxInt(8.0F), NasemsUtils.dpToPxInt(8.0F));
            likeParams.setMargins(0, 0, NasemsUtils.dpToPxInt(10.0F), 0);
            likeButton.setLayoutParams(likeParams);
            likeButton.setBackgroundResource(R.drawable.ovalround);
            likeButton.setImageResource(R.drawable.likefull4);
            likeButton.setColorFilter(Color.argb(255, 240, 39, 84));
            headerRow.addView(likeButton);
            ShadowUtils.applyShadow(likeButton, 3.0F, 1.0D, 100.0F);
            likeButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * Handles click events for the {@code likeButton}: leaves selection mode and enters like mode.
                 */
                @Override
                public void onClick(View view) {
                    // Entering like mode cancels any selection, including its queued full-size
                    // downloads.
                    if (selectMode) {
                        selectMode = false;
                        findViewById(R.id.fotosdilet).setVisibility(View.GONE);
                        findViewById(R.id.fotosdiletstav).setVisibility(View.GONE);
                        pendingShares.clear();
                        for (MyImageView img : imageViews) {
                            img.fadeOutProgress();
                            img.fadeOutCheck();
                            img.hidden = false;
                        }

                    }

                    // All hearts, empty or full, become visible, so each photo shows its like
                    // state while the mode is on.
                    if (!likeMode) {
                        for (MyImageView img : imageViews) {
                            if (img.placeholderView != null) {
                                img.placeholderView.setVisibility(View.VISIBLE);
                            }
                        }

                        findViewById(R.id.fotolike).setVisibility(View.VISIBLE);
                        likeMode = true;
                    }

                }
            });
            ImageView shareButton = new ImageView(this);
            LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(35.0F), NasemsUtils.dpToPxInt(35.0F));
            shareButton.setPadding(NasemsUtils.dpToPxInt(8.0F), NasemsUtils.dpToPxInt(8.0F), NasemsUtils.dpToPxInt(8.0F), NasemsUtils.dpToPxInt(8.0F));
            shareButton.setLayoutParams(shareParams);
            shareButton.setBackgroundResource(R.drawable.ovalround);
            shareButton.setImageResource(R.drawable.iconshare3);
            shareButton.setColorFilter(Color.argb(255, 240, 39, 84));
            headerRow.addView(shareButton);
            ShadowUtils.applyShadow(shareButton, 3.0F, 1.0D, 100.0F);
            shareButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * Handles click events for the {@code shareButton} to enter selection mode.
                 */
                @Override
                public void onClick(View view) {
                    // Starting a selection closes like mode; tapping again while already selecting
                    // only closes like mode again.
                    clearLikeMode();
                    if (!selectMode) {
                        findViewById(R.id.fotosdilet).setVisibility(View.VISIBLE);
                        findViewById(R.id.fotosdiletstav).setVisibility(View.VISIBLE);
                        findViewById(R.id.fotosdiletbutton).setVisibility(View.GONE);
                        updateSelectionBar();
                        selectMode = true;
                    }

                }
            });
        }

        // The background is set again once the wrapper is attached; both calls use the same
        // drawable.
        final LinearLayout rootCopy = outerWrapper;
        outerWrapper.setBackgroundResource(R.drawable.ovalfotosoft);
        outerWrapper.post(new Runnable() {
            /**
             * Sets the background again once the layout is attached.
             */
            @Override
            public void run() {
                rootCopy.setBackgroundResource(R.drawable.ovalfotosoft);
            }
        });
        // imageViews is cleared after the header, which holds no MyImageView, and before any tile
        // of the new content is added.
        imageViews.clear();
        if (!NasemsUtils.isBlank(currentFolder.description)) {
            TextView folderDescription = new TextView(this);
            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descriptionParams.setMargins(0, NasemsUtils.dpToPxInt(5.0F), 0, 0);
            folderDescription.setLayoutParams(descriptionParams);
            folderDescription.setLineSpacing(10.0F, 1.0F);
            folderDescription.setText(currentFolder.description);
            NasemsUtils.styleTextBoldFlag(folderDescription, true);
            titleWrapper.addView(folderDescription);
        }

        if (NasemsUtils.isSameNonEmptyText(currentFolder.id, "-999")) {
            // The pseudo folder's own photos list is emptied; the liked view is built from every
            // album's tags by buildFolderTree.
            currentFolder.photos.clear();
            buildFolderTree();
        } else if (currentFolder.countSubfolders() == 0 && currentFolder.photos.size() == 0) {
            NasemsUtils.logDebug("Folders");
            TextView emptyMessage = new TextView(this);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            messageParams.setMargins(margin, margin, margin, margin);
            emptyMessage.setLayoutParams(messageParams);
            emptyMessage.setLineSpacing(10.0F, 1.0F);
            emptyMessage.setText("Složka neobsahuje fotografie");
            emptyMessage.setGravity(Gravity.CENTER);
            NasemsUtils.styleTextBoldFlag(emptyMessage, true);
            contentLayout.addView(emptyMessage);
        } else if (!NasemsUtils.isSameNonEmptyText(currentFolder.id, "-999")) {
            // Cards go in first, then the photo grid. populateFolder loads all cards up front when
            // photos exist, so this order holds.
            populateFolder();
            renderCurrent();
        }

    }

    /**
     * Shows the progress bars of images that are waiting in the download buffer, at most six.
     */
    public void refreshProgressBars() {
        // Shows the progress bars of at most six tiles whose photo id and folder name match a row
        // of downloadBuffer. Bars are only switched on here. Any exception during the scan is
        // logged and ends the refresh.
        try {
            int shown = 0;

            for (MyImageView img : imageViews) {
                if (img != null && img.progressBar != null && img.cacheEnabled && !NasemsUtils.isBlank(img.fileSuffix) && !NasemsUtils.isBlank(img.filePrefix)) {
                    boolean isShowed = false;

                    // Once six bars are on, this inner loop no longer runs, so no later tile can
                    // match. With nine matching tiles, the first six in imageViews order get bars.
                    for (int k = 0; k < FotoImageCache.downloadBuffer.size() && shown < 6; k++) {
                        ViewRow row = FotoImageCache.downloadBuffer.get(k);
                        if (row != null && NasemsUtils.isSameNonEmptyText(row.key, img.fileSuffix) && NasemsUtils.isSameNonEmptyText(row.label, img.filePrefix)) {
                            isShowed = true;
                            break;
                        }
                    }

                    if (isShowed) {
                        ++shown;
                        if (img.progressBar != null) {
                            img.progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            NasemsUtils.logDebug("RefreshProgressBars error = " + e.getMessage());
        }

    }

    /**
     * Updates the selection bar with the full-size download progress or the number of selected photos.
     */
    public void updateSelectionBar() {
        // For each finished download the progress bar is hidden and the check mark faded in; the
        // visibility check stops a mark that is already shown from fading in again.
        int finished = 0;

        for (FotoImageCache.FotoItem check : pendingShares) {
            if (check.loaded) {
                ++finished;
                if (check.progressBar != null) {
                    check.progressBar.setVisibility(View.INVISIBLE);
                }

                if (check.imageView != null && check.imageView.getVisibility() != View.VISIBLE) {
                    check.imageView.setVisibility(View.VISIBLE);
                    check.imageView.setAlpha(0.0F);
                    check.imageView.animate().alpha(1.0F).setDuration((long) getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
                }
            }
        }

        // While any queued download is unfinished, send and save are dimmed to half opacity and
        // the bar shows the progress, such as 2/5. When all are done it shows the number of
        // selected tiles, which includes cached photos that never entered the queue.
        if (finished < pendingShares.size()) {
            findViewById(R.id.fotosdiletodeslat).setAlpha(0.5F);
            findViewById(R.id.fotosdiletulozit).setAlpha(0.5F);
            findViewById(R.id.fotosdiletstav).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.fotostavtext)).setText("Stahují se fotografie v plném rozlišení: " + finished + "/" + pendingShares.size());
        } else {
            int selected = 0;

            for (MyImageView img : imageViews) {
                if (img.hidden) {
                    ++selected;
                }
            }

            ((TextView) findViewById(R.id.fotostavtext)).setText("Fotografií vybráno: " + selected);
            findViewById(R.id.fotosdiletodeslat).setAlpha(1.0F);
            findViewById(R.id.fotosdiletulozit).setAlpha(1.0F);
        }

    }

    /**
     * Removes photos whose full-size download failed from the selection.
     */
    public void onShareDownloadError() {
        // Every queue entry not yet loaded is removed and its tile deselected, with its progress
        // bar and check mark faded out. The walk goes backwards so that removing entries keeps the
        // indexes valid.
        NasemsUtils.logDebug("ShareDownloadError");
        boolean noneSelected = true;
        for (int i = pendingShares.size() - 1; i >= 0; --i) {
            FotoImageCache.FotoItem item = pendingShares.get(i);
            if (!item.loaded) {
                for (MyImageView img : imageViews) {
                    if (NasemsUtils.isSameNonEmptyText(img.fileSuffix, item.fotoId) && NasemsUtils.isSameNonEmptyText(img.filePrefix, item.folderName)) {
                        img.hidden = false;
                        img.fadeOutProgress();
                        img.fadeOutCheck();
                        break;
                    }
                }

                pendingShares.remove(i);
            }
        }

        Iterator<MyImageView> iterator = imageViews.iterator();

        while (iterator.hasNext()) {
            MyImageView img = iterator.next();
            if (img.hidden) {
                noneSelected = false;
                break;
            }
        }

        // With no tile selected and an empty queue, selection mode ends and the bars are hidden on
        // the UI thread; otherwise only the bar is refreshed there.
        if (noneSelected && pendingShares.size() == 0) {
            selectMode = false;
            NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.fotosdilet).setVisibility(View.GONE);
                    findViewById(R.id.fotosdiletstav).setVisibility(View.GONE);
                }
            });
        } else {
            NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSelectionBar();
                }
            });
        }

    }

    /**
     * Builds the folder tree of all albums and renders the liked photos of each folder.
     */
    public void buildFolderTree() {
        // Groups all albums by parentId so each folder's children can be found by its id; the
        // groups are then sorted by date in the chosen folder order.
        List<AlbumEntry> allAlbums = NasemsUtils.selectedChild.records;
        HashMap<String, ArrayList<AlbumEntry>> parentToChildren = new HashMap<>();

        for (AlbumEntry folder : allAlbums) {
            ArrayList<AlbumEntry> children = parentToChildren.get(folder.parentId);
            if (children == null) {
                children = new ArrayList<>();
                parentToChildren.put(folder.parentId, children);
            }

            children.add(folder);
        }

        sortGroups(parentToChildren);
        // Root folders are the group under parentId "0"; without one the liked view stays empty.
        ArrayList<AlbumEntry> rootFolders = parentToChildren.get("0");
        if (rootFolders == null) {
            return;
        }

        // Tile tags restart at 0 for this pass, so PhotoOrder counts liked tiles across all
        // folders.
        tagCounter = 0;

        // Depth first: each root and then its subtree, with the path of folder names joined by "/"
        // as the heading.
        for (AlbumEntry root : rootFolders) {
            renderFolderTree(root, root.name + "/", parentToChildren);
        }

        // Hides the divider drawn after the last folder.
        if (spinnerView != null) {
            spinnerView.setVisibility(View.GONE);
        }

    }

    /**
     * Renders the liked photos of the given folder and then of its subfolders.
     *
     * @param folder    the folder to render.
     * @param indent    the folder path, ending with a slash.
     * @param lookupMap a map of folder IDs to their child AlbumEntries.
     */
    public final void renderFolderTree(AlbumEntry folder, String indent, final HashMap<String, ArrayList<AlbumEntry>> lookupMap) {
        // A folder with no liked photos draws nothing itself, but its subfolders are still
        // visited.
        if (folder.tags.size() > 0) {
            final HashMap<String, Integer> nameToOrder = new HashMap<>();

            for (int i = 0; i < folder.photos.size(); ++i) {
                nameToOrder.put(folder.photos.get(i), i);
            }

            // Liked ids are sorted by their index in the folder's photos, using the map built
            // above, so they follow the album's order.
            Collections.sort(folder.tags, new Comparator<String>() {
                /**
                 * Compares two images based on their order in the photo list.
                 *
                 * @param first  the first image to compare.
                 * @param second the second image to compare.
                 * @return the difference of their positions in the photo list.
                 */
                @Override
                public int compare(String first, String second) {
                    return nameToOrder.get(first) - nameToOrder.get(second);
                }
            });
            LinearLayout headerContainer = new LinearLayout(this);
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            headerParams.setMargins(NasemsUtils.dpToPxInt(5.0F), 0, 0, NasemsUtils.dpToPxInt(5.0F));
            headerContainer.setOrientation(LinearLayout.HORIZONTAL);
            headerContainer.setLayoutParams(headerParams);
            contentLayout.addView(headerContainer);
            ImageView folderIcon = new ImageView(this);
            folderIcon.setLayoutParams(new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(30.0F), NasemsUtils.dpToPxInt(30.0F)));
            folderIcon.setImageResource(R.drawable.ikonfotofolder);
            headerContainer.addView(folderIcon);
            TextView folderLabel = new TextView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.setMargins(NasemsUtils.dpToPxInt(10.0F), 0, 0, 0);
            folderLabel.setLayoutParams(labelParams);

            String cleanLabel;
            // Drops the trailing slash, so "A/B/" becomes the heading "A/B".
            if (indent.endsWith("/")) {
                cleanLabel = indent.substring(0, indent.length() - 1);
            } else {
                cleanLabel = indent;
            }

            folderLabel.setText(cleanLabel);
            NasemsUtils.styleTextBold(folderLabel, NasemsUtils.baseTextSize + 2, true);
            headerContainer.addView(folderLabel);
            // A throwaway album holds the liked ids as its photos. Its id "-999" selects the liked
            // layout in renderAlbum, and sourceFolderId points at the real folder, which is the
            // key for the expand state in pendingLogs.
            AlbumEntry pseudoFolder = new AlbumEntry();
            pseudoFolder.photos.addAll(folder.tags);
            // photoSortOrder 0 reverses the album order of the liked photos.
            if (NasemsUtils.photoSortOrder == 0) {
                Collections.reverse(pseudoFolder.photos);
            }

            pseudoFolder.id = "-999";
            pseudoFolder.name = NasemsUtils.selectedChild.name;
            pseudoFolder.sourceFolderId = folder.id;
            renderAlbum(pseudoFolder);
            // loadedCount grows by the number of liked photos of each folder drawn.
            loadedCount = loadedCount + folder.tags.size();
            ImageView thinDivider = new ImageView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dividerParams.setMargins(margin, NasemsUtils.dpToPxShort(5.0F), margin, NasemsUtils.dpToPxShort(5.0F));
            thinDivider.setLayoutParams(dividerParams);
            thinDivider.setBackgroundResource(R.drawable.dottedlinegrayh);
            thinDivider.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            contentLayout.addView(thinDivider);
            spinnerView = thinDivider;
        }

        // Subfolders are visited after the folder's own photos, in the order sortGroups gave them.
        ArrayList<AlbumEntry> subfolders = lookupMap.get(folder.id);
        if (subfolders != null && !subfolders.isEmpty()) {
            for (AlbumEntry sub : subfolders) {
                renderFolderTree(sub, indent + sub.name + "/", lookupMap);
            }
        }

    }

    /**
     * Registers the connectivity change receiver to handle network state changes.
     */
    public final void registerConnectivityReceiver() {
        // Registers for the connectivity-change broadcast; unregisterConnectivityReceiver undoes
        // it in onDestroy.
        int buildVersion = Build.VERSION.SDK_INT;
        if (buildVersion >= 24) {
            registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        if (buildVersion >= 23) {
            registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

    }

    /**
     * Sorts each group of AlbumEntries by date in the order chosen for folders; entries without a date go last.
     *
     * @param folders a map of group names to ArrayLists of AlbumEntries.
     */
    public final void sortGroups(HashMap<String, ArrayList<AlbumEntry>> folders) {
        // counterK 1 sorts oldest first, and any other value newest first. Albums without a date
        // go last in both orders, because the null checks return before the direction is applied.
        final boolean sortAsc = NasemsUtils.counterK == 1;

        for (ArrayList<AlbumEntry> group : folders.values()) {
            Collections.sort(group, new Comparator<AlbumEntry>() {
                /**
                 * Compares two albums based on their date.
                 *
                 * @param first  the first album to compare.
                 * @param second the second album to compare.
                 * @return the comparison result in the chosen order.
                 */
                @Override
                public int compare(AlbumEntry first, AlbumEntry second) {
                    Date firstDate = first.getLatestDate();
                    Date secondDate = second.getLatestDate();
                    if (firstDate == null && secondDate == null) {
                        return 0;
                    } else if (firstDate == null) {
                        return 1;
                    } else if (secondDate == null) {
                        return -1;
                    } else {
                        int result = firstDate.compareTo(secondDate);
                        if (!sortAsc) {
                            result = -result;
                        }

                        return result;
                    }
                }
            });
        }

    }

    /**
     * Unregisters the connectivity receiver to stop receiving network state change notifications.
     */
    public void unregisterConnectivityReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is only printed.
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the back button press and calls the goBack() method to navigate back.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Called when the activity is destroyed and cleans up resources.
     */
    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy fotoview");
        // Leaving the screen calls startUpload(0) and clears the menu flag. The receiver is then
        // unregistered, and a running share download task is cancelled and dropped.
        NasemsUtils.startUpload(0);
        NasemsUtils.isMenuOpen = false;
        super.onDestroy();
        unregisterConnectivityReceiver();
        if (FotoImageCache.shareTask != null) {
            try {
                FotoImageCache.shareTask.cancel(true);
                FotoImageCache.shareTask = null;
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Called when the activity is paused and pauses the downloads.
     */
    @Override
    public void onPause() {
        super.onPause();
        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause fotoview");
        // Downloads pause through the static flag while the screen is in the background; onResume
        // clears it.
        FotoImageCache.downloadPaused = true;
    }

    /**
     * Called when the activity is resumed and resumes the downloads.
     */
    @Override
    public void onResume() {
        super.onResume();
        FotoImageCache.downloadPaused = false;
    }

    /**
     * One non-empty entry of an album's photos. photoName is the entry and position its index in
     * photos, kept for the tag. photoPath is the sizes entry at that index, or "" when sizes is
     * shorter.
     */
    public class PhotoEntry {
        public String photoName;
        public int position;
        public String photoPath;

        public PhotoEntry(String name, int pos, String path) {
            this.photoName = name;
            this.position = pos;
            this.photoPath = path;
        }
    }

    /**
     * Adds a regular photo tile to the specified parent layout.
     *
     * @param photoName    the name of the photo to be added.
     * @param folderName   the id of the folder the photo belongs to.
     * @param parentLayout the parent LinearLayout to which the photo tile will be added.
     * @param width        the width of the photo tile.
     * @param height       the height of the photo tile.
     * @param hiddenCount  the count of hidden photos for an overlay.
     * @param weight       the weight for the LinearLayout's LayoutParams.
     */
    public final void addPhotoTile(String photoName, String folderName, LinearLayout parentLayout, int width, int height, int hiddenCount, float weight) {
        // Same tile without an overlay: hiddenLayout is passed as null.
        addPhotoTileWithOverlay(photoName, folderName, parentLayout, width, height, null, hiddenCount, weight);
    }

    /**
     * Adds a photo tile with an optional overlay to the specified parent layout.
     *
     * @param photoName    the name of the photo to be added.
     * @param folderName   the id of the folder the photo belongs to.
     * @param parentLayout the parent LinearLayout to which the photo tile will be added.
     * @param width        the width of the photo tile.
     * @param height       the height of the photo tile.
     * @param hiddenLayout an optional layout to toggle visibility of associated hidden photos.
     * @param hiddenCount  the count of hidden photos for a toggleable overlay.
     * @param weight       the weight for the LinearLayout's LayoutParams.
     */
    public final void addPhotoTileWithOverlay(final String photoName, final String folderName, LinearLayout parentLayout, int width, int height, final LinearLayout hiddenLayout, final int hiddenCount, float weight) {
        LinearLayout photoWrapper = new LinearLayout(this);
        // A width or height of 0 means match parent; the weight shares out leftover space in the
        // row.
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(width == 0 ? LinearLayout.LayoutParams.MATCH_PARENT : width, height == 0 ? -1 : height);
        wrapperParams.weight = weight;
        wrapperParams.setMargins(this.margin, this.margin, this.margin, this.margin);
        photoWrapper.setLayoutParams(wrapperParams);
        photoWrapper.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout container = new RelativeLayout(this);
        container.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        final MyImageView photoView = new MyImageView(this);
        photoView.cornerStyle = 1;
        photoView.cornerRadius = NasemsUtils.dpToPxInt(5.0F);
        container.addView(photoView);
        ProgressBar loader = new ProgressBar(NasemsUtils.currentActivity, null, android.R.attr.progressBarStyle);
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.progressfoto);
        Rect bounds = loader.getIndeterminateDrawable().getBounds();
        loader.setIndeterminateDrawable(drawable);
        loader.getIndeterminateDrawable().setBounds(bounds);
        loader.setVisibility(View.GONE);
        container.addView(loader);
        RelativeLayout.LayoutParams loaderParams = (RelativeLayout.LayoutParams) loader.getLayoutParams();
        loaderParams.addRule(13, -1);
        loader.setLayoutParams(loaderParams);
        photoView.progressBar = loader;
        photoWrapper.addView(container);
        parentLayout.addView(photoWrapper);
        photoView.fileSuffix = photoName;
        photoView.enabled = true;
        photoView.filePrefix = NasemsUtils.selectedChild.name;

        // The "+N" overlay covers the tile only when a hidden layout is given and the folder is
        // not yet in pendingLogs, so a folder already expanded shows its third tile plainly.
        if (hiddenLayout != null && !NasemsUtils.pendingLogs.contains(folderName)) {
            final RelativeLayout overlay = new RelativeLayout(this);
            overlay.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor("#77f02754"));
            background.setCornerRadius(NasemsUtils.dpToPxInt(10.0F));
            overlay.setBackground(background);
            container.addView(overlay);
            LinearLayout overlayContent = new LinearLayout(this);
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            contentParams.addRule(13, -1);
            overlayContent.setOrientation(LinearLayout.VERTICAL);
            overlayContent.setLayoutParams(contentParams);
            overlay.addView(overlayContent);
            ImageView icon = new ImageView(this);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(30.0F), NasemsUtils.dpToPxInt(30.0F));
            iconParams.gravity = 1;
            icon.setLayoutParams(iconParams);
            icon.setImageResource(R.drawable.iconnastenkanew3);
            overlayContent.addView(icon);
            // Text such as "+5" followed by the noun form that pickPluralForm chooses for the
            // count.
            String overlayText = "+" + hiddenCount + " " + NasemsUtils.pickPluralForm(hiddenCount, "fotka", "fotky", "fotek");
            TextView textView = new TextView(this);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(0, NasemsUtils.dpToPxInt(5.0F), 0, 0);
            textView.setLayoutParams(textParams);
            textView.setText(overlayText);
            NasemsUtils.styleTextWithColor(textView, "#ffffff");
            overlayContent.addView(textView);
            overlay.setOnClickListener(new View.OnClickListener() {
                /**
                 * Toggles visibility between overlay and hidden layout.
                 *
                 * @param view The view that was clicked.
                 */
                @Override
                public void onClick(View view) {
                    NasemsUtils.logDebug("FOTO OPENED ADD = " + folderName);
                    // Tapping the overlay records the folder in pendingLogs, so later rebuilds
                    // create the container already visible. It then shows the hidden rows and,
                    // after layout, loads the tiles that came into view.
                    NasemsUtils.pendingLogs.add(folderName);
                    overlay.setVisibility(View.INVISIBLE);
                    hiddenLayout.setVisibility(View.VISIBLE);
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            NasemsUtils.logDebug("scrollview post run");
                            loadVisibleImages();
                        }
                    });
                }
            });
        }

        photoView.setImageResource(R.drawable.onkd);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageViews.add(photoView);
        // Size limits are applied only for positive values, so a 0 (match parent) leaves the image
        // unconstrained in that direction.
        if (width > 0) {
            photoView.setMinimumWidth(width);
        }

        if (height > 0) {
            photoView.setMinimumHeight(height);
        }

        if (width > 0) {
            photoView.setMaxWidth(width);
        }

        if (height > 0) {
            photoView.setMaxHeight(height);
        }

        photoView.fileSuffix = photoName;
        photoView.enabled = true;
        photoView.filePrefix = NasemsUtils.selectedChild.name;
        final ImageView checkIcon = new ImageView(this);
        photoView.checkIcon = checkIcon;
        checkIcon.setVisibility(View.INVISIBLE);
        container.addView(checkIcon);
        checkIcon.setImageResource(R.drawable.check);
        checkIcon.setColorFilter(Color.argb(255, 240, 39, 84));
        RelativeLayout.LayoutParams checkParams = (RelativeLayout.LayoutParams) checkIcon.getLayoutParams();
        checkParams.addRule(13, -1);
        checkIcon.setLayoutParams(checkParams);
        // The check mark is sized width by width, square to the tile's width.
        NasemsUtils.setViewSizeRaw(checkIcon, width, width);
        ImageView likeIcon = new ImageView(this);
        photoView.placeholderView = likeIcon;
        // Tiles in the liked view start with a full heart, kept invisible until like mode shows
        // it.
        likeIcon.setImageResource(R.drawable.likefull3new);
        likeIcon.setVisibility(View.INVISIBLE);
        container.addView(likeIcon);
        RelativeLayout.LayoutParams likeParams = new RelativeLayout.LayoutParams(NasemsUtils.dpToPxInt(25.0F), NasemsUtils.dpToPxInt(25.0F));
        likeParams.addRule(12);
        likeParams.addRule(11);
        likeParams.setMargins(0, 0, NasemsUtils.dpToPxInt(8.0F), NasemsUtils.dpToPxInt(8.0F));
        likeIcon.setLayoutParams(likeParams);
        // The tag is the running position from tagCounter, which is incremented at the end of this
        // method.
        photoView.setTag(this.tagCounter);
        photoView.setOnClickListener(new View.OnClickListener() {
            /**
             * Handles click actions on the photo tile: like mode, selection mode or opening it full screen.
             *
             * @param view The view that was clicked.
             */
            @Override
            public void onClick(View view) {
                NasemsUtils.logDebug("setOnClickListener");
                // Like and selection handling match the tiles of the normal grid; only the FotoFS
                // call below differs.
                if (likeMode) {
                    FotoImageCache.currentView = photoView;
                    FotoImageCache.togleLike(currentFolder);
                    if (photoView.placeholderView != null) {
                        if (FotoImageCache.isLocallyAvailable(galleryId, photoView.fileSuffix)) {
                            photoView.placeholderView.setImageResource(R.drawable.likefull3new);
                        } else {
                            photoView.placeholderView.setImageResource(R.drawable.likeempty2);
                        }
                    }
                } else if (selectMode) {
                    if (!photoView.cacheEnabled) {
                        if (photoView.hidden) {
                            photoView.hidden = false;

                            int i;
                            for (i = pendingShares.size() - 1; i >= 0; --i) {
                                FotoImageCache.FotoItem item = pendingShares.get(i);
                                if (NasemsUtils.isSameNonEmptyText(item.fotoId, photoView.fileSuffix) && NasemsUtils.isSameNonEmptyText(item.folderName, photoView.filePrefix)) {
                                    pendingShares.remove(i);
                                }
                            }

                            photoView.fadeOutProgress();
                            checkIcon.setAlpha(1.0F);
                            checkIcon.animate().alpha(0.0F).setDuration((long) getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    checkIcon.setVisibility(View.INVISIBLE);
                                    boolean hasHidden = false;

                                    for (MyImageView img : imageViews) {
                                        if (img.hidden) {
                                            hasHidden = true;
                                            break;
                                        }
                                    }

                                    if (!hasHidden) {
                                        selectMode = false;
                                        FotoView.this.findViewById(R.id.fotosdilet).setVisibility(View.GONE);
                                        FotoView.this.findViewById(R.id.fotosdiletstav).setVisibility(View.GONE);
                                    } else {
                                        updateSelectionBar();
                                    }

                                }
                            });
                        } else {
                            photoView.hidden = true;
                            if (!photoView.isCached()) {
                                photoView.fadeInProgress();
                                boolean inQueue = false;

                                for (FotoImageCache.FotoItem item2 : pendingShares) {
                                    if (NasemsUtils.isSameNonEmptyText(item2.fotoId, photoView.fileSuffix) && NasemsUtils.isSameNonEmptyText(item2.folderName, photoView.filePrefix)) {
                                        inQueue = true;
                                        break;
                                    }
                                }

                                if (!inQueue) {
                                    FotoImageCache.FotoItem item = new FotoImageCache.FotoItem();
                                    item.folderName = photoView.filePrefix;
                                    item.fotoId = photoView.fileSuffix;
                                    item.progressBar = photoView.progressBar;
                                    item.imageView = photoView.checkIcon;
                                    item.view = new MyImageView(NasemsUtils.currentActivity);
                                    pendingShares.add(item);
                                }

                                if (FotoImageCache.shareTask == null) {
                                    NasemsUtils.logDebug("FotoTools.CheckShareDownloadAsync == null");
                                    FotoImageCache.StartShareDownload();
                                }
                            } else {
                                NasemsUtils.logDebug("Showcheckbox3");
                                photoView.fadeInCheck();
                            }
                        }

                        updateSelectionBar();
                    }
                } else {
                    NasemsUtils.logDebug("CLICK IMAGE  = " + view.getTag());
                    MyImageView clicked = (MyImageView) view;
                    NasemsUtils.logDebug(clicked.cacheEnabled ? "A" : "B");
                    // Opens FotoFS with the running tag as PhotoOrder and "-999" as MainID, after
                    // clearing imageViews and the download queue and saving the scroll offset.
                    if (!view.getTag().toString().isEmpty() && !clicked.cacheEnabled) {
                        FotoImageCache.downloadBuffer.clear();
                        imageViews.clear();
                        NasemsUtils.clearViews();
                        Intent intent = new Intent(getApplicationContext(), FotoFS.class);
                        NasemsUtils.lastScrollPos = scrollView.getScrollY();
                        Bundle bundle = new Bundle();
                        bundle.putString("PhotoOrder", view.getTag().toString());
                        bundle.putString("MainID", "-999");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
        ++tagCounter;
    }

}
