/*
 * Builds and runs the main menu screen for the selected school record. The screen has a grid of
 * module tiles with status badges and a sliding drawer that lists notices and notification rows.
 * rebuildMenu drives each refresh: it sets up the school picker, then either shows a full-screen
 * warning or adds tiles for the modules named in selectedChild.title plus the fixed Zprávy and
 * Nastavení tiles, and it ends by calling reloadItems. reloadItems rebuilds the drawer with a sync
 * header, notice cards and the first ten notification rows, then schedules a resize of the drawer;
 * loadRange appends further batches of ten as the drawer's scroll view nears its end. State is
 * shared through statically imported NasemsUtils members such as selectedChild, currentActivity
 * and SessionRegistry. Most taps leave the menu by starting another activity and then finishing
 * this one.
 */
package sms.nasems;

import static sms.nasems.NasemsUtils.*;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.model.DocumentMeta;
import app.model.ScheduleData;
import app.model.ScheduleEntry;
import app.model.SwipeListener;
import app.model.ChoiceDialog;
import app.model.Settings2;
import app.model.MessageItem;
import app.model.SavedState2;
import app.model.StampRecord;
import app.model.SessionRegistry;
import app.model.FilterRule;
import app.model.Conversation;
import app.model.ThreadGroup;
import app.model.ImageState;
import app.model.AlbumEntry;

/**
 * Activity whose public fields hold two cursors: one for the tile grid built by addMenuButton, and
 * one for the paged notification list that reloadItems, loadRange and the scroll listener
 * registered in onCreate all share.
 */
public class menu extends AppCompatActivity {
    /**
     * Notification rows that reloadItems picks from selectedChild.messages, enabled ones first and
     * then disabled ones, with hidden ones left out. loadRange reads it by index, so its order is
     * the order rows appear in the drawer.
     */
    public List<FilterRule> items = new ArrayList<>();
    /**
     * Re-entry guard for loadRange. It stays set while one batch is being added, so a nested call,
     * for example from the scroll listener, returns at once instead of appending the same range a
     * second time.
     */
    public boolean loading = false;
    /**
     * Number of rows from items already added to the drawer. reloadItems sets it to 0 and
     * loadRange advances it, so it is also the start index of the next batch.
     */
    public int loadedCount = 0;
    /**
     * True until the first drawer row is added. Each row builder reads it to give only that first
     * row an extra 10dp top gap and then clears it; reloadItems sets it back to true before adding
     * notices.
     */
    public boolean topOfList = true;

    /**
     * When set, rebuildMenu hides the school picker icon and shows the connection warning screen
     * instead of building tiles.
     */
    public boolean connectionFailed = false;
    /**
     * Marks that rebuildMenu has switched to the full-screen warning layout, so the next rebuild
     * first restores the normal views before it decides again.
     */
    public boolean warningShown = false;
    /**
     * Drawer that holds the notification list. It is assigned in onCreate and used by the back
     * handler and the gesture listeners, each of which checks it for null before use.
     */
    public SlidingDrawer drawer;

    /**
     * Sizes the drawer so its scroll area is as tall as its content but no taller than the parent
     * minus 20dp and the handle. Any size that is still 0 before layout falls back to the screen
     * size or to a 100dp handle. Example at density 3: parent 1800px, handle 300px and dp(20)=60
     * give a cap of 1800-60-300=1440. Content of 2000px then gives a 1440px scroll and a 1740px
     * drawer, while content of 600px gives 600 and 900.
     */
    private void sizeDrawer(final SlidingDrawer d,
                            final View handleView,
                            final LinearLayout content,
                            final ScrollView scroll) {

        int parentH = ((View) d.getParent()).getHeight();
        if (parentH <= 0) parentH = getResources().getDisplayMetrics().heightPixels;

        int targetW = d.getWidth();
        if (targetW <= 0) targetW = getResources().getDisplayMetrics().widthPixels;

        int handleH = handleView.getHeight();
        if (handleH <= 0) handleH = dp(100);

        // The content is measured at the drawer's exact width with unbounded height, so
        // getMeasuredHeight reports the full height of every row rather than a clipped one.
        int wSpec = View.MeasureSpec.makeMeasureSpec(targetW, View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        content.measure(wSpec, hSpec);
        int contentH = content.getMeasuredHeight();

        // Clamped at 0 so a parent shorter than handle plus margin yields an empty scroll area
        // instead of a negative height.
        int maxScroll = parentH - dp(20) - handleH;
        if (maxScroll < 0) maxScroll = 0;

        int scrollH = Math.min(contentH, maxScroll);

        ViewGroup.LayoutParams sLp = scroll.getLayoutParams();
        sLp.height = scrollH;
        scroll.setLayoutParams(sLp);

        // The drawer is set to handle plus scroll height so that it wraps its content. Leaving the
        // handle out of the sum would cut the list short by exactly the handle's height.
        ViewGroup.LayoutParams dLp = d.getLayoutParams();
        dLp.height = handleH + scrollH;
        d.setLayoutParams(dLp);

        d.requestLayout();
    }

    /**
     * Count of tiles added by addMenuButton, filler tiles included. rebuildMenu takes its
     * remainder modulo columnsPerRow to work out how many fillers the last row needs.
     */
    public int itemCount = 0;
    /**
     * Horizontal row that new tiles are appended to; a new one replaces it whenever startNewRow is
     * set.
     */
    public LinearLayout currentRow = null;
    /**
     * Zero-based column of the next tile within currentRow; it wraps to 0 after columnsPerRow
     * tiles.
     */
    public int columnIndex = 0;
    public int columnsPerRow = 3;
    /**
     * Set when the next tile must open a new row. It starts true, so the first tile creates the
     * first row.
     */
    public boolean startNewRow = true;
    /**
     * Adds one tile to the grid and wires its taps. The tile is a weighted column holding a
     * RelativeLayout, so an optional 25dp badge button can sit at its top right over the icon and
     * caption. The badge kind comes from selectedChild data for this title: info (red mark) wins
     * over unread (bell), which wins over warning (black mark), and at most one badge is added. An
     * empty title makes a filler tile with no icon and no click listener.
     */
    public void addMenuButton(String title,
                              LinearLayout linLayout,
                              final Object classIntent,
                              String color) {
        itemCount++;

        Button btn = new Button(this);
        btn.setText(title);

        // otevření nového řádku?
        if (startNewRow) {
            // Each row is a full-width horizontal layout with a 30dp gap above it; tiles share its
            // width through weight 1 on their columns.
            currentRow = new LinearLayout(this);
            currentRow.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams rowParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
            rowParams.setMargins(0, dpToPxRounded(30), 0, 0);
            currentRow.setLayoutParams(rowParams);
            linLayout.addView(currentRow);
            startNewRow = false;
        }

        // sloupec
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams colParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        // Weight 1 on every column splits the row into equal parts. A short last row would stretch
        // its tiles, and rebuildMenu pads it with filler tiles so every tile keeps the same width.
        colParams.weight = 1f;
        col.setLayoutParams(colParams);
        currentRow.addView(col);

        // relative overlay
        RelativeLayout rel = new RelativeLayout(this);
        // The RelativeLayout is the overlay layer. The badge button and the inner column holding
        // the icon and caption are both added to it, which lets the badge be pinned to a corner on
        // top of them.
        RelativeLayout.LayoutParams lpxrel =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
        rel.setLayoutParams(lpxrel);
        col.addView(rel);

        // vnitřní obsah
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lpinner =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        inner.setLayoutParams(lpinner);

        rel.setGravity(Gravity.CENTER);
        col.setGravity(Gravity.CENTER);
        inner.setGravity(Gravity.CENTER);

        ImageView imageView = new ImageView(this);

        // The icon edge is whichever is larger of 8% of the screen width and 47dp, so on narrow
        // screens the icon never drops below 47dp.
        int iconSize = Math.max(percentOfWidth(8.0), dpToPxRounded(47));
        LinearLayout.LayoutParams lpImage =
                new LinearLayout.LayoutParams(
                        iconSize,
                        iconSize
                );
        lpImage.gravity = Gravity.CENTER_HORIZONTAL;

        TextView tv1 = new TextView(this);
        tv1.setText(title.toUpperCase());
        tv1.setPadding(0,dpToPxRounded(10),0,0);
        applyTextStyle(tv1, baseTextSize + 2, baseTextSize + 2, true, "#ffffff");

        LinearLayout.LayoutParams lptxtv1 =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        lptxtv1.gravity = Gravity.CENTER_HORIZONTAL;

        imageView.setLayoutParams(lpImage);

        // Only titled tiles get a click listener, so the filler tiles that pad the last row do
        // nothing when tapped.
        if (!title.isEmpty()) {
            col.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tints the icon with a translucent white as tap feedback before navigating;
                    // any exception from the filter is ignored.
                    try {
                        if (imageView != null)
                            imageView.setColorFilter(Color.argb(64, 255, 255, 255));
                    } catch (Exception ignored) {}

                    // Root albums are those with parentId "0". With exactly one, the gallery opens
                    // straight into FotoView with that album's id as GalleryID. With none or
                    // several, switchToPage opens the album list and the early return skips the
                    // finish() below.
                    if (isSameNonEmptyText(title, "Fotogalerie")) {
                        int albumcount = 0;
                        String galery_id = "";
                        for (AlbumEntry rec : selectedChild.records) {
                            if (isSameNonEmptyText(rec.parentId, "0")) {
                                albumcount ++;
                                galery_id = rec.id;
                            }
                        }
                        if (albumcount != 1) {
                            switchToPage(Foto.class);
                            return;
                        } else {
                            if (getAppContext() == null) return;
                            clearViews();
                            Intent intent = new Intent(getAppContext(), FotoView.class);
                            intent.putExtra("GalleryID", galery_id);
                            startActivity(intent);
                        }
                    } else {
                        // Filler tiles carry no class, and no Intent can be built without an
                        // application context, so in either case the tap is ignored.
                        if (classIntent == null || getAppContext() == null) return;

                        // The first archived pending event supplies reminderOffset. Its position
                        // in selectedChild.slots, matched on offsetX, is passed as the string
                        // extra DiteID so the target opens on that entry. Example: reminderOffset
                        // 42 matching slots[2].offsetX gives DiteID "2". With no archived event,
                        // or no matching slot, the activity starts without the extra.
                        if (isSameNonEmptyText(title, "Akce")) {
                            int idakce = -1;
                            for (app.model.EventRecord rec : selectedChild.pendingTasks) {
                                if (rec.archived) {
                                    idakce = rec.reminderOffset;
                                    break;
                                }
                            }

                            clearViews();
                            Intent intent = new Intent(getAppContext(), (Class<?>) classIntent);
                            if (idakce >= 0) {
                                int order = -1;
                                for (int i = 0; i < selectedChild.slots.size(); i++) {
                                    if (selectedChild.slots.get(i).offsetX == idakce) {
                                        order = i;
                                        break;
                                    }
                                }
                                if (order >= 0) {
                                    intent.putExtra("DiteID", "" + order);
                                }
                            }

                            startActivity(intent);

                        } else if (isSameNonEmptyText(title, "Kroužky")) {
                            // Same lookup as for Akce, but driven by the first completed entry in
                            // oldLogs and its maxItems value. The debug lines log the searched
                            // value, each candidate offsetX and the resulting index.
                            int idpracovnica = -1;
                            for (DocumentMeta rec : selectedChild.oldLogs) {
                                if (rec.completed) {
                                    idpracovnica = rec.maxItems;
                                    break;
                                }
                            }
                            NasemsUtils.logDebug("sendfailedditeid=" + idpracovnica);

                            clearViews();
                            Intent intent = new Intent(getAppContext(), (Class<?>) classIntent);
                            if (idpracovnica >= 0) {
                                int order = -1;
                                for (int i = 0; i < selectedChild.slots.size(); i++) {
                                    NasemsUtils.logDebug("dite check id = " + selectedChild.slots.get(i).offsetX);
                                    if (selectedChild.slots.get(i).offsetX == idpracovnica) {
                                        order = i;
                                        break;
                                    }
                                }
                                NasemsUtils.logDebug("order=" + order);

                                if (order >= 0) {
                                    intent.putExtra("DiteID", "" + order);
                                }
                            }

                            startActivity(intent);

                        } else if (isSameNonEmptyText(title, "Omluvenky")) {
                            // Same lookup once more, using the first enabled draft and its
                            // primaryTypeId as the value matched against slot offsetX.
                            int idomluvenka = -1;
                            for (ScheduleData rec : selectedChild.drafts) {
                                if (rec.enabled) {
                                    idomluvenka = rec.primaryTypeId;
                                    break;
                                }
                            }

                            clearViews();
                            Intent intent = new Intent(getAppContext(), (Class<?>) classIntent);
                            NasemsUtils.logDebug("sendfailedditeid" + idomluvenka);
                            if (idomluvenka >= 0) {
                                int order = -1;
                                for (int i = 0; i < selectedChild.slots.size(); i++) {
                                    if (selectedChild.slots.get(i).offsetX == idomluvenka) {
                                        order = i;
                                        break;
                                    }
                                }
                                NasemsUtils.logDebug("order= " + order);
                                if (order >= 0) {
                                    intent.putExtra("DiteID", "" + order);
                                }
                            }

                            startActivity(intent);

                        } else {
                            // Any other titled tile opens its class with no extras.
                            clearViews();
                            Intent intent = new Intent(getAppContext(), (Class<?>) classIntent);
                            startActivity(intent);
                        }
                    }

                    // Reached by every path that started an activity here, so the menu is not left
                    // underneath the target on the back stack.
                    finish();
                }
            });
        }

        // ikona dle kategorie
        if (isSameNonEmptyText(title, "Jídelníček")) {
            // The icon is chosen by exact title. A title not listed here leaves the ImageView
            // empty, which is what filler tiles get.
            imageView.setImageResource(R.drawable.iconjidelniceknew);
        } else if (isSameNonEmptyText(title, "Omluvenky")) {
            imageView.setImageResource(R.drawable.iconomluvenkynew);
        } else if (isSameNonEmptyText(title, "Nástěnka")) {
            imageView.setImageResource(R.drawable.iconnastenkanew);
        } else if (isSameNonEmptyText(title, "Kroužky")) {
            imageView.setImageResource(R.drawable.iconkrouzkynew);
        } else if (isSameNonEmptyText(title, "Akce")) {
            imageView.setImageResource(R.drawable.iconakcenew);
        } else if (isSameNonEmptyText(title, "Fotogalerie")) {
            imageView.setImageResource(R.drawable.iconfotogalerienew);
        } else if (isSameNonEmptyText(title, "Dotazníky")) {
            imageView.setImageResource(R.drawable.icondotaznikynew);
        } else if (isSameNonEmptyText(title, "Docházka")) {
            imageView.setImageResource(R.drawable.icondochazkanew);
        } else if (isSameNonEmptyText(title, "Zprávy")) {
            imageView.setImageResource(R.drawable.iconzpravynew);
        } else if (isSameNonEmptyText(title, "Nastavení")) {
            imageView.setImageResource(R.drawable.iconnastaveninew);
        } else if (isSameNonEmptyText(title, "Platby")) {
            imageView.setImageResource(R.drawable.iconplatbynew);
        } else if (isSameNonEmptyText(title, "Hodnocení")) {
            imageView.setImageResource(R.drawable.iconhodnoceni2new);
        }

        lptxtv1.gravity = Gravity.CENTER_HORIZONTAL;
        tv1.setLayoutParams(lptxtv1);
        // Unread count for the bell: enabled, visible messages whose category equals this tile's
        // title.
        int unread = 0;
        for (FilterRule rec : selectedChild.messages) {
            if ((!rec.disabled) &&
                    (isSameNonEmptyText(rec.category, title)) &&
                    (!rec.hidden)) unread++;
        }

        // info = červený vykřičník, unread = zvonek, warning = černý vykřičník
        boolean info = isSameNonEmptyText(title, "Nastavení") && isFullNameEmpty();
        boolean warning = false;

        // For the gallery, any album with unseen content sets the unread count to 1 and logs that
        // album's name and id; the gallery has no info or warning rule.
        if (isSameNonEmptyText(title, "Fotogalerie")) {
            for (AlbumEntry rec : selectedChild.records) {
                if (rec.hasUnseen()) {
                    NasemsUtils.logDebug("Neprecteno = " + rec.name + "|" + rec.id);
                    unread = 1;
                    break;
                }
            }
        } else {
            // Omluvenky: info if any draft is enabled, otherwise if any archived favourite is
            // repeating.
            if (isSameNonEmptyText(title, "Omluvenky")) {
                for (ScheduleData rec : selectedChild.drafts) {
                    if (rec.enabled) {
                        info = true;
                        break;
                    }
                }
                if (!info) {
                    for (ScheduleEntry rec : selectedChild.archivedFavorites) {
                        if (rec.repeating) { info = true; break; }
                    }
                }
            } else if (isSameNonEmptyText(title, "Akce")) {
                // Akce: info for an archived pending event. Otherwise a warning for any event with
                // sortOrder <= 0 and version 0 whose end date is null or not before the current
                // Czech time.
                for (app.model.EventRecord rec : selectedChild.pendingTasks) {
                    if (rec.archived) { info = true; break; }
                }
                if (!info) {
                    for (app.model.EventRecord rec : selectedChild.tasks) {
                        if (rec.sortOrder <= 0 && rec.version == 0 && (
                                isNullDate(rec.endDate) ||
                                        !isBeforeDate(rec.endDate, getCzechNow())
                        )) {
                            warning = true; break;
                        }
                    }
                }
            } else if (isSameNonEmptyText(title, "Kroužky")) {
                for (DocumentMeta rec : selectedChild.oldLogs) {
                    if (rec.completed) { info = true; break; }
                }
            } else if (isSameNonEmptyText(title, "Dotazníky")) {
                // Dotazníky: info for a locked old conversation that is still open, meaning its
                // lastDate is null or not yet passed. Otherwise a warning for a current
                // conversation that has parts, is not sending, has unread == 0 and is still open.
                for (Conversation rec : selectedChild.oldContacts) {
                    if (rec.locked && (
                            isNullDate(rec.lastDate) ||
                                    !isBeforeDate(rec.lastDate, getCzechNow())
                    )) {
                        info = true; break;
                    }
                }
                if (!info) {
                    for (Conversation rec : selectedChild.contacts) {
                        boolean unw = rec.sending || rec.unread != 0;
                        if (rec.parts.size() > 0 && !unw &&
                                (isNullDate(rec.lastDate) ||
                                        !isBeforeDate(rec.lastDate, getCzechNow()))
                        ) { warning = true; break; }
                    }
                }
            } else if (isSameNonEmptyText(title, "Zprávy")) {
                for (MessageItem rec : selectedChild.marks) {
                    if (rec.locked) { info = true; break; }
                }
            }else if (isSameNonEmptyText(title, "Hodnocení")) {
                // Hodnocení takes its info flag from the global SessionRegistry.pending list
                // rather than from the selected child: a synced entry whose token is "Hodnocení".
                for (app.model.SyncState rec : SessionRegistry.pending) {
                    if (rec.synced && isSameNonEmptyText(rec.token, "Hodnocení")) {
                        info = true; break;
                    }
                }
            } else if (isSameNonEmptyText(title, "Platby")) {
                // Platby: info once any alert counts as unpaid. The amount comes from
                // parseDoubleSafe(serverUrl). Types "1" and "2" count when negative, type "3"
                // never counts, and any other type counts only when negative and not enabled.
                // Example: accountName "4", enabled false and serverUrl "-350" counts, while the
                // same alert with enabled true does not. addNotices and reloadItems apply the same
                // rule.
                boolean go = false;
                for (int i = 0; i < selectedChild.alerts.size(); i++) {
                    Settings2 ad = selectedChild.alerts.get(i);
                    double value = parseDoubleSafe(ad.serverUrl);

                    if (isSameNonEmptyText(ad.accountName, "1")) {
                        if (value < 0) {
                            go = true; break;
                        }
                    } else if (isSameNonEmptyText(ad.accountName, "2")) {
                        if (value < 0) {
                            go = true; break;
                        }
                    } else if (isSameNonEmptyText(ad.accountName, "3")) {
                        // typ 3 se nezapočítává
                    } else if (!ad.enabled && value < 0) {
                        go = true; break;
                    }
                }
                if (go) info = true;
            } else if (isSameNonEmptyText(title, "Docházka")) {
                // Docházka: info for any done stamp; failing that, a warning whenever any stamp
                // exists at all.
                for (StampRecord rec : selectedChild.stamps) {
                    if (rec.done) { info = true; break; }
                }
                if (!info) {
                    if (selectedChild.stamps.size() > 0) warning = true;
                }
            }
        }

        // Badge precedence is info, then unread, then warning. Tapping a badge opens the tile's
        // class directly, without the DiteID or GalleryID routing done by the tile's own listener.
        if (info) {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            dpToPxRounded(25),
                            dpToPxRounded(25)
                    );
            Button btn2 = new Button(this);
            btn2.setPadding(6,2,6,2);
            btn2.setGravity(Gravity.CENTER);
            btn2.setBackgroundResource(R.drawable.cervenyvykricnik2);
            // ALIGN_PARENT_RIGHT with a 25dp right margin pins the badge near the tile's top
            // right; -1 is the value RelativeLayout uses as true for a rule that has no anchor.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            params.rightMargin = dpToPxRounded(25);
            btn2.setLayoutParams(params);
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try { if (imageView != null) imageView.setColorFilter(Color.argb(64, 255, 255, 255)); } catch (Exception ignored) {}
                    if (classIntent != null) {
                        if (getAppContext() == null) return;
                        clearViews();
                        Intent intent = new Intent(getAppContext(), (Class<?>) classIntent);
                        startActivity(intent);
                        finish();
                    }
                }
            });
            rel.addView(btn2);
            btn2.bringToFront();
        } else if (unread > 0) {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            dpToPxRounded(25),
                            dpToPxRounded(25)
                    );
            Button btn2 = new Button(this);
            btn2.setPadding(6,2,6,2);
            btn2.setGravity(Gravity.CENTER);
            btn2.setBackgroundResource(R.drawable.bellwhitenew);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            params.rightMargin = dpToPxRounded(25);
            btn2.setLayoutParams(params);
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try { if (imageView != null) imageView.setColorFilter(Color.argb(64, 255, 255, 255)); } catch (Exception ignored) {}
                    if (classIntent != null) {
                        if (getAppContext() == null) return;
                        clearViews();
                        Intent intent = new Intent(getAppContext(), (Class<?>) classIntent);
                        startActivity(intent);
                        finish();
                    }
                }
            });
            rel.addView(btn2);
            btn2.bringToFront();
        } else if (warning) {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            dpToPxRounded(25),
                            dpToPxRounded(25)
                    );
            Button btn2 = new Button(this);
            btn2.setPadding(6,2,6,2);
            btn2.setGravity(Gravity.CENTER);
            btn2.setBackgroundResource(R.drawable.cernyvykricnik2);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            params.rightMargin = dpToPxRounded(25);
            btn2.setLayoutParams(params);
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try { if (imageView != null) imageView.setColorFilter(Color.argb(64, 255, 255, 255)); } catch (Exception ignored) {}
                    if (classIntent != null) {
                        if (getAppContext() == null) return;
                        clearViews();
                        Intent intent = new Intent(getAppContext(), (Class<?>) classIntent);
                        startActivity(intent);
                        finish();
                    }
                }
            });
            rel.addView(btn2);
            btn2.bringToFront();
        }

        rel.addView(inner);

        inner.addView(imageView);
        inner.addView(tv1);
        // posun na další sloupec
        columnIndex++;
        // Advances the grid cursor. With columnsPerRow 3, tiles one to three fill the first row,
        // and the fourth call sees startNewRow set and opens the second row.
        if (columnIndex >= columnsPerRow) {
            startNewRow = true;
            columnIndex = 0;
        }
    }

    /**
     * Posts a rebuild to the UI thread of currentActivity. The rebuild runs only if that
     * activity's simple class name is still "menu" when the Runnable executes, so a request that
     * arrives after the user has left the menu does nothing.
     */
    public void refreshIfVisible() {
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // jen pokud je aktuálně tato obrazovka
                    if (currentActivity != null &&
                            isSameNonEmptyText(currentActivity.getClass().getSimpleName(), "menu")) {

                        rebuildMenu();
                    }
                }
            });
        }
    }
    /**
     * Back navigation: an open drawer is closed first. Otherwise moveTaskToBack(true) sends the
     * whole task to the background instead of finishing the menu.
     */
    public void closeDrawerOrExit() {
        if (drawer != null && drawer.isOpened()) {
            drawer.animateClose();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Appends one notification row to the drawer list rel1. type selects the pill colour, the
     * highlighted word, the dot icon and the click target; code and primary identify the
     * referenced entry; date, when not null, is shown above the text. If the module is missing
     * from selectedChild.title, the row loses its arrow and deletion is forced to true. deletion
     * then decides between the module's dot icon and the generic warning icon.
     */
    public void addItemRow(final String type, String title, final String code, final String primary, final Date date, boolean deletion) {
        LinearLayout linLayout = (LinearLayout) findViewById(R.id.rel1);

        LinearLayout mainlayout = new LinearLayout(this);
        mainlayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpNames =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        // Only the first row in the list gets a 10dp top gap; every row gets a 10dp gap below it.
        lpNames.setMargins(0, topOfList?(dpToPxRounded(10)):0, 0, dpToPxRounded(10));
        mainlayout.setLayoutParams(lpNames);

        LinearLayout sublayout = new LinearLayout(this);
        sublayout.setOrientation(LinearLayout.HORIZONTAL);
        lpNames =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        lpNames.setMargins(dpToPxRounded(20), 0, dpToPxRounded(20), 0);
        sublayout.setLayoutParams(lpNames);
        topOfList = false;
        mainlayout.addView(sublayout);

        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams lpNames2 = new LinearLayout.LayoutParams(
                dpToPxRounded(20),
                dpToPxRounded(20));
        lpNames2.setMargins(dpToPxRounded(20), 0, dpToPxRounded(20),0);
        lpNames2.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(lpNames2);
        sublayout.addView(imageView);

        // A non-empty warning disables navigation: the click handler shows it as a toast instead.
        // Only gallery rows set it, when code matches no album id, and such rows are also drawn at
        // half opacity.
        String warning = "";
        if (isSameNonEmptyText(type, "Fotogalerie")) {
            boolean ok = false;
            for (AlbumEntry rec : selectedChild.records) {
                if (isSameNonEmptyText(rec.id, code)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                mainlayout.setAlpha(0.5f);
                warning = "Položka byla Mateřskou školou skryta nebo odstraněna";
            }
        }

        LinearLayout sublayout2 = new LinearLayout(this);
        sublayout2.setOrientation(LinearLayout.VERTICAL);
        lpNames = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpNames.gravity = Gravity.CENTER_VERTICAL;
        lpNames.setMargins(0, dpToPxRounded(5),0, dpToPxRounded(5));
        lpNames.weight =  1;
        sublayout2.setLayoutParams(lpNames);
        sublayout.addView(sublayout2);

        ImageView imageView2 = new ImageView(this);
        LinearLayout.LayoutParams lpNames3 = new LinearLayout.LayoutParams(
                dpToPxRounded(15),
                dpToPxRounded(15));
        lpNames3.setMargins(dpToPxRounded(20), 0, dpToPxRounded(20), 0);
        lpNames3.gravity = Gravity.CENTER_VERTICAL;
        imageView2.setLayoutParams(lpNames3);
        sublayout.addView(imageView2);
        imageView2.setImageResource(R.drawable.sipkarightsmalltenka2);
        try {
            imageView2.setColorFilter(Color.argb(255, 79, 79, 79));
        } catch (Exception e) {}

        sublayout.setBackgroundResource(R.drawable.oval);
        // mutate() gives this row its own copy of the shared oval drawable, so setting the colour
        // here does not recolour other views that use the same resource.
        GradientDrawable shape = (GradientDrawable) sublayout.getBackground().mutate();

        // Each module branch wraps the first matching lowercase word in <1> tags for
        // formatHtmlTags and sets the pill colour. For Akce, Omluvenky, Kroužky, Dotazníky,
        // Fotogalerie, Jídelníček, Nástěnka and Platby, a module missing from selectedChild.title
        // hides the arrow and forces deletion.
        if (isSameNonEmptyText(type, "Akce")) {
            if (!selectedChild.title.contains("akce")) {
                imageView2.setVisibility(View.GONE);
                deletion = true;
            }
            // replaceFirst changes only the first occurrence and is case sensitive, so a
            // capitalised "Akce" in the title stays unmarked.
            title = title.replaceFirst("akce","<1>AKCE</1>");
            if (deletion)
                imageView.setImageResource(R.drawable.infokulickaakce);
            shape.setColor(Color.parseColor("#fde8dd"));

        } else if (isSameNonEmptyText(type, "Zprávy")) {
            if (title.contains("zprávu")) title = title.replaceFirst("zprávu","<1>ZPRÁVU</1>");
            else if (title.contains("zprávy")) title = title.replaceFirst("zprávy","<1>ZPRÁVY</1>");
            else if (title.contains("zpráva")) title = title.replaceFirst("zpráva","<1>ZPRÁVA</1>");
            if (deletion)
                imageView.setImageResource(R.drawable.infokulickazpravy);
            // When the thread named by primary is found in links by groupName or tag, the
            // recipient is appended as marked text. replace drops every full stop in the title
            // before that, not only the last one.
            for (int i = 0; i < selectedChild.links.size(); i++) {
                ThreadGroup rec = selectedChild.links.get(i);
                if (isSameNonEmptyText(rec.groupName, primary) || isSameNonEmptyText(rec.tag, primary)) {
                    title = title.replace(".", "") + " s předmětem <1>" + rec.recipient + "</1>";
                    break;
                }
            }

            shape.setColor(Color.parseColor("#dceff1"));

        } else if (isSameNonEmptyText(type, "Omluvenky")) {
            if (!selectedChild.title.contains("omluvenky")) {
                imageView2.setVisibility(View.GONE);
                deletion = true;
            }
            if (title.contains("omluvenka")) {
                title = title.replaceFirst("omluvenka", "<1>OMLUVENKA</1>");
            } else if (title.contains("Omluvenka")) {
                title = title.replaceFirst("Omluvenka", "<1>OMLUVENKA</1>");
            } else if (title.contains("omluvenky")) {
                title = title.replaceFirst("omluvenky", "<1>OMLUVENKY</1>");
            }
            if (deletion)
                imageView.setImageResource(R.drawable.infokulickaomluvenky);
            shape.setColor(Color.parseColor("#e1f3fa"));

        } else if (isSameNonEmptyText(type, "Kroužky")) {
            if (!selectedChild.title.contains("krouzky")) {
                imageView2.setVisibility(View.GONE);
                deletion = true;
            }
            title = title.replaceFirst("kroužky","<1>KROUŽKY</1>");
            if (deletion)
                imageView.setImageResource(R.drawable.infokulickakrouzky);
            shape.setColor(Color.parseColor("#e9e5f3"));

        } else if (isSameNonEmptyText(type, "Dotazníky")) {
            title = title.replaceFirst("dotazníky","<1>DOTAZNÍKY</1>");
            if (!selectedChild.title.contains("dotazniky")) {
                imageView2.setVisibility(View.GONE);
                deletion = true;
            }
            if (deletion)
                imageView.setImageResource(R.drawable.infokulickadotaznik);
            shape.setColor(Color.parseColor("#eee7dc"));

        } else if (isSameNonEmptyText(type, "Fotogalerie")) {
            if (!selectedChild.title.contains("fotogalerie")) {
                imageView2.setVisibility(View.GONE);
                deletion = true;
            }
            title = title.replaceFirst("fotogalerie","<1>FOTOGALERIE</1>");
            if (deletion)
                imageView.setImageResource(R.drawable.infokulickafotogalerie);
            shape.setColor(Color.parseColor("#fae4e7"));

        } else if (isSameNonEmptyText(type, "Jídelníček")) {
            if (!selectedChild.title.contains("jidelnicek")) {
                imageView2.setVisibility(View.GONE);
                deletion = true;
            }
            title = title.replaceFirst("jídelníček","<1>JÍDELNÍČEK</1>");
            if (deletion)
                imageView.setImageResource(R.drawable.infokulickajidelnicek);
            shape.setColor(Color.parseColor("#e1f3e4"));

        } else if (isSameNonEmptyText(type, "Nástěnka")) {
            if (!selectedChild.title.contains("nastenka")) {
                imageView2.setVisibility(View.GONE);
                deletion = true;
            }
            title = title.replaceFirst("nástěnka","<1>NÁSTĚNKA</1>");
            if (deletion)
                imageView.setImageResource(R.drawable.infokulickanastenka);
            shape.setColor(Color.parseColor("#f8f0dd"));

        } else if (isSameNonEmptyText(type, "Platby")) {
            if (!selectedChild.title.contains("platby")) {
                imageView2.setVisibility(View.GONE);
                deletion = true;
            }
            title = title.replace("platby","<1>PLATBY</1>")
                    .replace("platba","<1>PLATBA</1>")
                    .replace("Platby","<1>PLATBY</1>")
                    .replace("Platba","<1>PLATBA</1>");
            if (deletion)
                imageView.setImageResource(R.drawable.infokulickaplatby);
            shape.setColor(Color.parseColor("#dde9f9"));

        } else if (isSameNonEmptyText(type, "Nastavení")) {
            title = title.replace("nastavení","<1>NASTAVENÍ</1>");
            if (deletion)
                imageView.setImageResource(R.drawable.infokulickanastaveni);
            shape.setColor(Color.parseColor("#8e8e8e"));

        } else {
            imageView2.setVisibility(View.GONE);
            if (deletion)
                imageView.setImageResource(R.drawable.infokulickanastaveni);
            shape.setColor(Color.parseColor("#eeeeee"));
        }

        // Rows not forced to deletion show the generic warning icon; the module dot icon stays
        // only when deletion is true.
        if (!deletion)
            imageView.setImageResource(R.drawable.iconwarning);

        final String warningFinal = warning;
        sublayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The warning check runs before any navigation, so a gallery item that no longer
                // exists cannot be opened.
                if (!isBlank(warningFinal)) {
                    showToast(warningFinal);
                    return;
                }

                // Akce rows open the event list at the first slot whose offsetX equals the
                // reminderOffset of an event whose colorIndex equals the numeric code. The inner
                // break ends the event scan and the outer check ends the slot scan at the first
                // match. A blank code, code "0" or no match opens the plain event list instead.
                if (isSameNonEmptyText(type, "Akce") && selectedChild.title.contains("akce")) {
                    if (isBlank(code) || isSameNonEmptyText(code, "0")) {
                        switchToPage(Akce.class);
                        return;
                    }
                    int itemidx = -1;

                    for (int i = 0; i < selectedChild.slots.size(); i++) {
                        ImageState rec = selectedChild.slots.get(i);
                        for (app.model.EventRecord rec2 : selectedChild.tasks) {
                            if ((rec2.reminderOffset == rec.offsetX) && (rec2.colorIndex == parseIntSafe(code))) {
                                itemidx = i;
                                break;
                            }
                        }
                        if (itemidx >= 0) break;
                    }
                    if (itemidx < 0) {
                        switchToPage(Akce.class);
                        return;
                    }

                    if (getAppContext() == null) return;
                    clearViews();
                    Intent intent = new Intent(getAppContext(), Akce.class);
                    intent.putExtra("DiteID", Integer.toString(itemidx));
                    startActivity(intent);
                    finish();

                } else if (isSameNonEmptyText(type, "Zprávy")) {
                    // Message rows use primary rather than code. The thread must still exist in
                    // links, matched by groupName or tag, or the plain message list opens. This
                    // branch, unlike the module branches around it, does not check
                    // selectedChild.title.
                    if (isBlank(primary) || isSameNonEmptyText(primary, "0")) {
                        switchToPage(Zpravy.class);
                        return;
                    }
                    boolean zpravanalezena = false;
                    for (int i = 0; i < selectedChild.links.size(); i++) {
                        ThreadGroup rec = selectedChild.links.get(i);
                        if (isSameNonEmptyText(rec.groupName, primary) || isSameNonEmptyText(rec.tag, primary)) {
                            zpravanalezena = true;
                            break;
                        }
                    }
                    if (!zpravanalezena) {
                        switchToPage(Zpravy.class);
                        return;
                    }

                    if (getAppContext() == null) return;
                    clearViews();
                    Intent intent = new Intent(getAppContext(), ZpravyDialog.class);
                    intent.putExtra("ZpravaID", primary);
                    startActivity(intent);
                    finish();

                } else if (isSameNonEmptyText(type, "Omluvenky") && selectedChild.title.contains("omluvenky")) {
                    // Omluvenky rows match slots against entries by primaryTypeId == offsetX and
                    // an entry code equal to code, with the same fall-backs as Akce.
                    if (isBlank(code) || isSameNonEmptyText(code, "0")) {
                        switchToPage(Omluvenky.class);
                        return;
                    }
                    int itemidx = -1;
                    for (int i = 0; i < selectedChild.slots.size(); i++) {
                        ImageState rec = selectedChild.slots.get(i);
                        for (ScheduleData rec2 : selectedChild.entries) {
                            if ((rec2.primaryTypeId == rec.offsetX) &&
                                    (isSameNonEmptyText(rec2.code, code))) {
                                itemidx = i;
                                break;
                            }
                        }
                        if (itemidx >= 0) break;
                    }
                    if (itemidx < 0) {
                        switchToPage(Omluvenky.class);
                        return;
                    }

                    if (getAppContext() == null) return;
                    clearViews();
                    Intent intent = new Intent(getAppContext(), Omluvenky.class);
                    intent.putExtra("DiteID", Integer.toString(itemidx));
                    startActivity(intent);
                    finish();

                } else if (isSameNonEmptyText(type, "Kroužky") && selectedChild.title.contains("krouzky")) {
                    // Kroužky rows follow the same pattern, matching logs by maxItems == offsetX
                    // and a log title equal to code.
                    if (isBlank(code) || isSameNonEmptyText(code, "0")) {
                        switchToPage(Krouzky.class);
                        return;
                    }
                    int itemidx = -1;
                    for (int i = 0; i < selectedChild.slots.size(); i++) {
                        ImageState rec = selectedChild.slots.get(i);
                        for (DocumentMeta rec2 : selectedChild.logs) {
                            if ((rec2.maxItems == rec.offsetX) &&
                                    (isSameNonEmptyText(rec2.title, code))) {
                                itemidx = i;
                                break;
                            }
                        }
                        if (itemidx >= 0) break;
                    }
                    if (itemidx < 0) {
                        switchToPage(Krouzky.class);
                        return;
                    }

                    if (getAppContext() == null) return;
                    clearViews();
                    Intent intent = new Intent(getAppContext(), Krouzky.class);
                    intent.putExtra("DiteID", Integer.toString(itemidx));
                    startActivity(intent);
                    finish();

                } else if (isSameNonEmptyText(type, "Dotazníky") && selectedChild.title.contains("dotazniky")) {
                    switchToPage(Dotazniky.class);

                } else if (isSameNonEmptyText(type, "Fotogalerie") && selectedChild.title.contains("fotogalerie")) {

                    // Gallery rows use the tile's rule: a single root album (parentId "0") opens
                    // directly in FotoView, and any other count opens the album list.
                    String idfoto = "";
                    int albumcount = 0;
                    for (AlbumEntry rec : selectedChild.records) {
                        if (isSameNonEmptyText(rec.parentId, "0")) {
                            albumcount++;
                            idfoto = rec.id;
                        }
                    }
                    NasemsUtils.logDebug("count = " + albumcount);
                    if (albumcount != 1) {
                        switchToPage(Foto.class);
                    } else {
                        if (getAppContext() == null) return;
                        clearViews();
                        Intent intent = new Intent(getAppContext(), FotoView.class);
                        intent.putExtra("GalleryID", idfoto);
                        startActivity(intent);
                        finish();
                    }

                } else if (isSameNonEmptyText(type, "Jídelníček") && selectedChild.title.contains("jidelnicek")) {
                    switchToPage(Jidelnicek.class);

                } else if (isSameNonEmptyText(type, "Nástěnka") && selectedChild.title.contains("nastenka")) {
                    switchToPage(Nastenka.class);

                } else if (isSameNonEmptyText(type, "Nastavení")) {
                    switchToPage(Nastaveni.class);

                } else if (isSameNonEmptyText(type, "Platby")) {
                    switchToPage(PlatbyMenu.class);
                }
            }
        });

        // The optional date line is added to the text column first, so it appears above the
        // message text.
        if (date != null) {
            TextView prikazy = new TextView(this);
            LinearLayout.LayoutParams lpNames6 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lpNames6.setMargins(0, 0, 0, dpToPxRounded(2));
            prikazy.setLayoutParams(lpNames6);
            prikazy.setText(formatDate(date));
            styleTextSpacing(prikazy, 13, 0, true);
            sublayout2.addView(prikazy);
        }

        TextView jidelnicky = new TextView(this);
        LinearLayout.LayoutParams lpNames5 =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        lpNames5.weight =  1;
        jidelnicky.setLayoutParams(lpNames5);
        // formatHtmlTags turns the <1> markers inserted above into styled text.
        jidelnicky.setText(formatHtmlTags(title));
        // Links inside the text become tappable only when the arrow is hidden, which happens when
        // the module is missing or the type matches none of the branches.
        if (imageView2.getVisibility() == View.GONE)
            jidelnicky.setMovementMethod(LinkMovementMethod.getInstance());
        sublayout2.addView(jidelnicky);
        jidelnicky.setLineSpacing(10, 1);
        styleTextSize(jidelnicky, 13);

        // The row is attached to the list only after it is fully built and wired.
        linLayout.addView(mainlayout);
    }

    /**
     * Adds one event summary card with two optional sections: running events from the first list,
     * and events starting within the next two weeks from the second. Each section is a heading
     * followed by one bullet line per event, and an empty list leaves its section out. addNotices
     * calls this only when at least one list has entries. Tapping the card's inner layout opens
     * the event list.
     */
    public void addActionRows(List<app.model.EventRecord> aktivityHeatmap, List<app.model.EventRecord> aktivityNow) {
        LinearLayout linLayout = (LinearLayout) findViewById(R.id.rel1);

        LinearLayout mainlayout = new LinearLayout(this);
        mainlayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams lpNames =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        // Unlike addItemRow, the side margins sit on the outer card, so the coloured background
        // set on mainlayout below is inset 20dp from each edge.
        lpNames.setMargins(dpToPxRounded(20), topOfList ? dpToPxRounded(10) : 0, dpToPxRounded(20), dpToPxRounded(10));
        mainlayout.setLayoutParams(lpNames);

        LinearLayout sublayout = new LinearLayout(this);
        sublayout.setOrientation(LinearLayout.HORIZONTAL);

        lpNames = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        lpNames.setMargins(dpToPxRounded(10), 0, dpToPxRounded(20), 0);
        sublayout.setLayoutParams(lpNames);
        topOfList = false;
        mainlayout.addView(sublayout);

        lpNames.gravity = Gravity.CENTER_VERTICAL;

        ImageView imageView2 = new ImageView(this);
        LinearLayout.LayoutParams lpNames3 =
                new LinearLayout.LayoutParams(
                        dpToPxRounded(15),
                        dpToPxRounded(15)
                );
        lpNames3.setMargins(dpToPxRounded(10), 0, 0, 0);
        lpNames3.gravity = Gravity.CENTER_VERTICAL;
        imageView2.setLayoutParams(lpNames3);

        imageView2.setImageResource(R.drawable.sipkarightsmalltenka2);
        try {
            imageView2.setColorFilter(Color.argb(255, 34, 78, 89));
        } catch (Exception e) {}

        ImageView imageView4 = new ImageView(this);
        LinearLayout.LayoutParams lpNames4 =
                new LinearLayout.LayoutParams(
                        dpToPxRounded(40),
                        dpToPxRounded(40)
                );
        lpNames4.setMargins(dpToPxRounded(15), dpToPxRounded(15), dpToPxRounded(0), dpToPxRounded(10));
        imageView4.setLayoutParams(lpNames4);
        imageView4.setImageResource(R.drawable.iconakcewhite);
        imageView4.setColorFilter(Color.argb(255, 243, 128, 82));
        // Inserting at index 0 places the event icon to the left of the inner layout, which was
        // added first.
        mainlayout.addView(imageView4, 0);

        mainlayout.setBackgroundResource(R.drawable.oval);
        // The background is mutated before recolouring for the same reason as in addItemRow: other
        // users of the oval resource keep their colour.
        GradientDrawable shape = (GradientDrawable) mainlayout.getBackground().mutate();
        shape.setColor(Color.parseColor("#fde8dd"));

        sublayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToPage(Akce.class);
            }
        });

        LinearLayout sublayout2 = new LinearLayout(this);
        sublayout2.setOrientation(LinearLayout.VERTICAL);

        lpNames = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lpNames.setMargins(0, dpToPxRounded(10), 0, dpToPxRounded(10));
        lpNames.weight =  1;
        sublayout2.setLayoutParams(lpNames);

        sublayout.addView(sublayout2);

        // Running events come first, under the heading "Probíhající akce:".
        if (aktivityHeatmap.size() > 0) {
            TextView jidelnicky2 = new TextView(this);
            LinearLayout.LayoutParams lpNames5 =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
            lpNames5.setMargins(dpToPxRounded(5), 0, 0, dpToPxRounded(5));
            lpNames5.weight =  1;
            jidelnicky2.setLayoutParams(lpNames5);

            jidelnicky2.setText("Probíhající akce:");
            jidelnicky2.setLineSpacing(20, 1);
            styleTextSpacing(jidelnicky2, 13, 0, true);
            sublayout2.addView(jidelnicky2);

            for (app.model.EventRecord rec : aktivityHeatmap) {
                LinearLayout sublayout3 = new LinearLayout(this);
                sublayout3.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams lpNames6 =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );

                lpNames6.setMargins(dpToPxRounded(10), dpToPxRounded(2), 0, dpToPxRounded(2));
                sublayout3.setLayoutParams(lpNames6);
                sublayout2.addView(sublayout3);

                View kulicka = new View(this);
                LinearLayout.LayoutParams lpNames7 = new LinearLayout.LayoutParams(
                        dpToPxRounded(5),
                        dpToPxRounded(5)
                );
                lpNames7.gravity = Gravity.CENTER_VERTICAL;
                kulicka.setLayoutParams(lpNames7);
                kulicka.setBackgroundResource(R.drawable.kulickycerna);
                sublayout3.addView(kulicka);

                TextView jidelnicky3 = new TextView(this);
                LinearLayout.LayoutParams lpNames8 =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                lpNames8.setMargins(dpToPxRounded(5), 0, 0, 0);
                lpNames8.weight =  1;
                jidelnicky3.setLayoutParams(lpNames8);
                // Each line is the event's formatRange text followed by its name in bold, rendered
                // through Html.fromHtml.
                jidelnicky3.setText(Html.fromHtml(rec.formatRange() + " - <b>" + rec.name + "</b>"));
                styleTextSpacing(jidelnicky3, 13, 0, false);
                sublayout3.addView(jidelnicky3);
            }
        }

        // Upcoming events follow under "Nadcházející akce:", in the start-date order that
        // addNotices sorted them into.
        if (aktivityNow.size() > 0) {
            TextView jidelnicky2 = new TextView(this);
            LinearLayout.LayoutParams lpNames5 =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
            lpNames5.setMargins(dpToPxRounded(5), 0, 0, dpToPxRounded(5));
            lpNames5.weight =  1;
            jidelnicky2.setLayoutParams(lpNames5);

            jidelnicky2.setText("Nadcházející akce:");
            jidelnicky2.setLineSpacing(20, 1);
            styleTextSpacing(jidelnicky2, 13, 0, true);
            sublayout2.addView(jidelnicky2);

            for (app.model.EventRecord rec : aktivityNow) {
                LinearLayout sublayout3 = new LinearLayout(this);
                sublayout3.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams lpNames6 =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );

                lpNames6.setMargins(dpToPxRounded(10), dpToPxRounded(2), 0, dpToPxRounded(2));
                sublayout3.setLayoutParams(lpNames6);
                sublayout2.addView(sublayout3);

                View kulicka = new View(this);
                LinearLayout.LayoutParams lpNames7 = new LinearLayout.LayoutParams(
                        dpToPxRounded(5),
                        dpToPxRounded(5)
                );
                lpNames7.gravity = Gravity.CENTER_VERTICAL;
                kulicka.setLayoutParams(lpNames7);
                kulicka.setBackgroundResource(R.drawable.kulickycerna);
                sublayout3.addView(kulicka);

                TextView jidelnicky3 = new TextView(this);
                LinearLayout.LayoutParams lpNames8 =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                lpNames8.setMargins(dpToPxRounded(5), 0, 0, 0);
                lpNames8.weight =  1;
                jidelnicky3.setLayoutParams(lpNames8);
                jidelnicky3.setText(Html.fromHtml(rec.formatRange() + " - <b>" + rec.name + "</b>"));
                styleTextSpacing(jidelnicky3, 13, 0, false);
                sublayout3.addView(jidelnicky3);
            }
        }

        // The arrow is added last so it sits at the right end, after the weighted text column.
        sublayout.addView(imageView2);

        linLayout.addView(mainlayout);
    }

    /**
     * Adds a notice card built from HTML text. Only "Platby" and "Fotogalerie" are styled. Platby
     * adds the blue payments icon and pill, and its taps open PlatbyMenu. Fotogalerie marks the
     * word, pads the pill and opens Foto. For any other type the card has no background and taps
     * do nothing.
     */
    public void addInfoRow(String type, String text) {
        LinearLayout linLayout = (LinearLayout) findViewById(R.id.rel1);

        LinearLayout mainlayout = new LinearLayout(this);
        mainlayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams lpNames =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        lpNames.setMargins(dpToPxRounded(20), topOfList ? dpToPxRounded(10) : 0, dpToPxRounded(20), dpToPxRounded(10));
        mainlayout.setLayoutParams(lpNames);

        LinearLayout sublayout = new LinearLayout(this);
        sublayout.setOrientation(LinearLayout.HORIZONTAL);

        lpNames = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        lpNames.setMargins(dpToPxRounded(10), 0, dpToPxRounded(20), 0);
        sublayout.setLayoutParams(lpNames);
        topOfList = false;
        mainlayout.addView(sublayout);

        lpNames.gravity = Gravity.CENTER_VERTICAL;

        ImageView imageView2 = new ImageView(this);
        LinearLayout.LayoutParams lpNames3 =
                new LinearLayout.LayoutParams(
                        dpToPxRounded(15),
                        dpToPxRounded(15)
                );
        lpNames3.setMargins(dpToPxRounded(10), 0, 0, 0);
        lpNames3.gravity = Gravity.CENTER_VERTICAL;
        imageView2.setLayoutParams(lpNames3);

        imageView2.setImageResource(R.drawable.sipkarightsmalltenka2);
        try {
            imageView2.setColorFilter(Color.argb(255, 34, 78, 89));
        } catch (Exception e) {}

        // The payments icon goes in at index 0 of mainlayout, so it sits to the left of the text
        // and arrow.
        if (isSameNonEmptyText(type, "Platby")) {
            ImageView imageView4 = new ImageView(this);
            LinearLayout.LayoutParams lpNames4 =
                    new LinearLayout.LayoutParams(
                            dpToPxRounded(40),
                            dpToPxRounded(40)
                    );
            lpNames4.setMargins(dpToPxRounded(10), dpToPxRounded(10), dpToPxRounded(0), dpToPxRounded(10));
            lpNames4.gravity = Gravity.CENTER_VERTICAL;
            imageView4.setLayoutParams(lpNames4);
            imageView4.setImageResource(R.drawable.iconnewplatbywhite2);
            imageView4.setColorFilter(Color.argb(255, 25, 130, 213));
            mainlayout.addView(imageView4, 0);

            mainlayout.setBackgroundResource(R.drawable.oval);
            GradientDrawable shape = (GradientDrawable) mainlayout.getBackground().mutate();
            shape.setColor(Color.parseColor("#dde9f9"));
        } else if (isSameNonEmptyText(type, "Fotogalerie")) {
            // Without the gallery module the arrow is hidden, which also enables link handling on
            // the text further down.
            if (!selectedChild.title.contains("fotogalerie"))
                imageView2.setVisibility(View.GONE);
            text = text.replaceFirst("fotogalerie","<1>FOTOGALERIE</1>");
            mainlayout.setBackgroundResource(R.drawable.oval);
            mainlayout.setPadding(0, dpToPxRounded(15), 0, dpToPxRounded(15));
            GradientDrawable shape = (GradientDrawable) mainlayout.getBackground().mutate();
            shape.setColor(Color.parseColor("#fae4e7"));
        }

        // The arrow and the card body carry identical handlers. For Akce with the module enabled,
        // the handler returns without action.
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSameNonEmptyText(type, "Akce") && selectedChild.title.contains("akce")) {
                    return;
                } else if (isSameNonEmptyText(type, "Platby")) {
                    switchToPage(PlatbyMenu.class);
                } else if (isSameNonEmptyText(type, "Fotogalerie")) {
                    switchToPage(Foto.class);
                }
            }
        });

        sublayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSameNonEmptyText(type, "Akce") && selectedChild.title.contains("akce")) {
                    return;
                } else if (isSameNonEmptyText(type, "Platby")) {
                    switchToPage(PlatbyMenu.class);
                } else if (isSameNonEmptyText(type, "Fotogalerie")) {
                    switchToPage(Foto.class);
                }
            }
        });

        ImageView imageView3 = new ImageView(this);

        lpNames = new LinearLayout.LayoutParams(
                dpToPxRounded(20),
                dpToPxRounded(20)
        );

        lpNames.setMargins(0, 0, 0, 0);
        lpNames.gravity = Gravity.CENTER_VERTICAL;

        imageView3.setLayoutParams(lpNames);
        sublayout.addView(imageView3);
        // Gallery notices use the gallery dot icon; everything else uses the generic warning icon.
        imageView3.setImageResource(isSameNonEmptyText(type, "Fotogalerie")?R.drawable.infokulickafotogalerie:R.drawable.iconwarning);

        TextView textview = new TextView(this);
        lpNames = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lpNames.setMargins(dpToPxRounded(10), 0, 0, 0);
        lpNames.weight =  1;
        textview.setLayoutParams(lpNames);
        textview.setText(Html.fromHtml(text));
        // As in addItemRow, links are tappable only while the arrow is hidden.
        if (imageView2.getVisibility() == View.GONE)
            textview.setMovementMethod(LinkMovementMethod.getInstance());
        sublayout.addView(textview);
        textview.setLineSpacing(10, 1);
        styleTextSpacing(textview, 13, 0, true);

        sublayout.addView(imageView2);

        linLayout.addView(mainlayout);
    }

    /**
     * Adds the notice cards at the top of the drawer list in the order payments, gallery, events.
     * Each card appears only when its module is in selectedChild.title and it has something to
     * report.
     */
    public void addNotices() {
        if (selectedChild.title.contains("platby")) {
            int count = 0;
            // Counts unpaid alerts with the same type and sign rule used for the Platby tile
            // badge.
            for (int i = 0; i < selectedChild.alerts.size(); i++) {
                Settings2 ad = selectedChild.alerts.get(i);
                double value = parseDoubleSafe(ad.serverUrl);
                if (isSameNonEmptyText(ad.accountName, "1")) {
                    if (value < 0) count++;
                } else if (isSameNonEmptyText(ad.accountName, "2")) {
                    if (value < 0) count++;
                } else if (isSameNonEmptyText(ad.accountName, "3")) {
                    // bez změny
                } else if (!ad.enabled && value < 0) {
                    count++;
                }
            }
            if (count > 0) {
                int pocet = count;
                // A single unpaid item uses a fixed singular text. For two or more, the count is
                // placed before the form that pickPluralForm chooses for it from the three
                // supplied. Example: 3 unpaid gives "MÁTE 3" followed by the form chosen for 3,
                // all in bold.
                String sablona = "<b>MÁTE "+(pocet>1?(""+pocet + pickPluralForm(pocet," NEUHRAZENOU PLATBU"," NEUHRAZENÉ PLATBY"," NEUHRAZENÝCH PLATEB")):"NEUHRAZENOU PLATBU")+"</b>";
                addInfoRow("Platby",sablona);
            }
        }
        if (selectedChild.title.contains("fotogalerie")) {
            if (selectedChild.records.size() > 0) {
                // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. The end-of-year gallery
                // notice shows in months 6 to 8, and only when the child has any gallery records.
                int mesic = getCzechCalendar().get(Calendar.MONTH)+1;

                if (mesic>=6 && mesic<=8) {
                    String sablona = "Blíží se konec školního roku. Uložte si prosím fotografie z fotogalerie včas, po skončení roku mohou být odstraněny nebo znepřístupněny.";
                    addInfoRow("Fotogalerie",sablona);
                }
            }
        }
        if (selectedChild.title.contains("akce")) {
            List<app.model.EventRecord> aktivitypridej = new ArrayList<app.model.EventRecord>();
            List<app.model.EventRecord> aktivitypridej2 = new ArrayList<app.model.EventRecord>();

            Date datum = new Date();

            // Upper bound for upcoming events: the Czech calendar's current time plus 14 days.
            Calendar tdy = getCzechCalendar();
            tdy.add(Calendar.DAY_OF_YEAR,14);

            for (app.model.EventRecord rec : selectedChild.tasks) {
                // Running events are multi-day events, with start and end on different days, whose
                // start is today or earlier and whose end is today or later. Example: an event
                // from the 3rd to the 7th is listed on each day from the 3rd to the 7th, and a
                // one-day event is never listed here.
                if (!isNullDate(rec.startDate) && !isNullDate(rec.endDate) && (!isSameDay(rec.startDate, rec.endDate))) {
                    if ((isSameDay(rec.startDate, datum) || isBeforeDate(rec.startDate, datum)) &&
                            (isSameDay(rec.endDate, datum) || isAfterDay(rec.endDate, datum))) {
                        // Events sharing a colorIndex already in the list are skipped, so only the
                        // first such event in task order is kept.
                        boolean foundaktivita = false;
                        for (app.model.EventRecord rec2 : aktivitypridej) {
                            if (rec.colorIndex == rec2.colorIndex) {
                                foundaktivita = true;
                                break;
                            }
                        }
                        if (!foundaktivita) {
                            aktivitypridej.add(rec);
                        }
                    }
                }

                if (!isNullDate(rec.startDate)) {
                    // Upcoming events start no later than the day 14 days ahead and are not before
                    // now. An event that starts later today can appear in both lists, since it
                    // also meets the running test.
                    if (!isAfterDay(rec.startDate, tdy.getTime()) && !isBeforeDate(rec.startDate, datum)) {
                        boolean foundaktivita = false;
                        for (app.model.EventRecord rec2 : aktivitypridej2) {
                            if (rec.colorIndex == rec2.colorIndex) {
                                foundaktivita = true;
                                break;
                            }
                        }
                        if (!foundaktivita)
                            aktivitypridej2.add(rec);
                    }
                }
            }

            if (aktivitypridej2.size() > 0 || aktivitypridej.size() > 0) {
                try {
                    // Upcoming events are sorted by start date, while running events keep task
                    // order. An exception from the sort is swallowed and the list is used as it
                    // stands.
                    Collections.sort(aktivitypridej2, new Comparator<app.model.EventRecord>() {
                        @Override
                        public int compare(app.model.EventRecord lhs, app.model.EventRecord rhs) {
                            return lhs.startDate.compareTo(rhs.startDate);
                        }
                    });
                } catch (Exception e) {}
                // The two lists are passed in display order, running first and upcoming second.
                addActionRows(aktivitypridej, aktivitypridej2);
            }
        }
    }

    /**
     * Clears and refills the drawer list for selectedChild. It adds a last-sync header, the notice
     * cards and the first batch of up to ten notification rows, updates the handle's count text
     * and icon, and schedules the drawer resize.
     */
    public void reloadItems() {
        LinearLayout linLayout = (LinearLayout) findViewById(R.id.rel1);
        linLayout.removeAllViews();
        items.clear();
        loadedCount = 0;

        // The list is cleared before this check, so a missing child leaves an empty drawer rather
        // than stale rows. In that case the handle text and drawer size are left as they were.
        if (selectedChild == null) return;

        LinearLayout updateLayout = new LinearLayout(menu.this);
        LinearLayout.LayoutParams lpUpdate = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lpUpdate.setMargins(0, 0, 0, 0);
        updateLayout.setBackgroundColor(Color.parseColor("#40403f"));
        updateLayout.setLayoutParams(lpUpdate);

        TextView updateText = new TextView(menu.this);
        LinearLayout.LayoutParams lpUpdateText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lpUpdateText.setMargins(
                dpToPxRounded(10),
                dpToPxRounded(10),
                dpToPxRounded(10),
                dpToPxRounded(10)
        );
        updateText.setLayoutParams(lpUpdateText);
        // The header shows lastSyncTime formatted by formatMessageTime.
        updateText.setText("Aktualizováno: " + formatMessageTime(lastSyncTime));

        updateText.setGravity(Gravity.CENTER);
        applyTextStyle(updateText, 14, 0, true, "#9f9f9f");
        updateLayout.addView(updateText);
        linLayout.addView(updateLayout);

        int notifications = 0;

        // Two passes over the same list put enabled visible messages ahead of disabled ones. Only
        // the first pass adds to the notification count.
        for (int i = 0; i < selectedChild.messages.size(); i++) {
            FilterRule rec = selectedChild.messages.get(i);

            if (!rec.disabled && !rec.hidden) {
                items.add(rec);
                notifications++;
            }
        }
        for (int i = 0; i < selectedChild.messages.size(); i++) {
            FilterRule rec = selectedChild.messages.get(i);

            if (rec.disabled && !rec.hidden)
                items.add(rec);
        }

        int notic = 0;
        // Recounts unpaid payments with the same rule as addNotices.
        if (selectedChild.title.contains("platby")) {
            for (int i = 0; i < selectedChild.alerts.size(); i++) {
                Settings2 ad = selectedChild.alerts.get(i);
                double value = parseDoubleSafe(ad.serverUrl);
                if (isSameNonEmptyText(ad.accountName, "1")) {
                    if (value < 0) notic++;
                } else if (isSameNonEmptyText(ad.accountName, "2")) {
                    if (value < 0) notic++;
                } else if (isSameNonEmptyText(ad.accountName, "3")) {
                    // bez změny
                } else if (!ad.enabled && value < 0) {
                    notic++;
                }
            }
        }

        // Unpaid payments add at most one to the count, however many there are. Example: 4 visible
        // enabled messages and 2 unpaid payments show "Upozornění: 5".
        if (notic > 0)
            notifications++;

        // topOfList is reset before addNotices so that the first row added, whether a notice or a
        // notification, gets the top gap.
        topOfList = true;
        addNotices();

        // Loads the first batch of ten; loadedCount is 0 at this point, so the batch starts at the
        // beginning of items.
        loadRange(loadedCount, 10);

        TextView info2 = (TextView) findViewById(R.id.menuinfotext2);
        info2.setText("Upozornění: "+notifications);
        int icon = R.drawable.menuinfocheck2;
        if (notifications != 0)
            icon = R.drawable.menuinfowarning2;
        ImageView info3 = (ImageView) findViewById(R.id.menuinfoimage);
        info3.setImageResource(icon);
        // Resizing is scheduled last, after every row for this refresh has been added, so the
        // measured content height includes them.
        scheduleDrawerSize();
    }

    /**
     * Applies scaled sizes, paddings and margins to the fixed views of the layout through the
     * NasemsUtils helpers. onCreate calls it once, before any content is built.
     */
    public final void layoutViews() {
        positionView((ImageView) findViewById(R.id.menubackground),
                0, 0, 100, 100);
        LinearLayout menuinfolayout = (LinearLayout)findViewById(R.id.menuinfolayout);
        TextView menuinfotext1 = (TextView)findViewById(R.id.menuinfotext1);
        TextView menuinfotext2 = (TextView)findViewById(R.id.menuinfotext2);
        ImageView menuinfoimage = (ImageView)findViewById(R.id.menuinfoimage);
        ImageView menuinforoll = (ImageView)findViewById(R.id.menuinforoll);
        TextView menuinfotext3 = (TextView)findViewById(R.id.menuinfotext3);
        styleTextSpacing(menuinfotext3, 12, 12, false);
        setMargins(findViewById(R.id.infozvonecek), 10, 0, 10, 0);
        setViewSize(menuinfolayout, 0, 50);
        setScaledPadding(menuinfotext2, 0, 0, 10, 0);
        setScaledPadding(menuinfoimage, 0, 0, 10, 0);

        styleTextSpacing(menuinfotext1, 14, 0, true);
        styleTextBold(menuinfotext2, 14, false);

        setViewSize(menuinfoimage, 50, 50);
        setViewSize(menuinforoll, 45, 3);
        setMargins(menuinforoll, 0, 10, 0, 0);
        setScaledPadding(menuinfotext2, 0, 0, 10, 0);
        setScaledPadding(menuinfoimage, 0, 0, 10, 0);

        setMargins(findViewById(R.id.menulayout), 0, 60, 0, 0);
        setMargins(findViewById(R.id.slidingDrawer), 0, 50, 0, 0);

        setMargins(findViewById(R.id.spinnerlayout), 10, 0, 10, 10);
        setViewSize(findViewById(R.id.spinner), 0, 45);
        setViewSize(findViewById(R.id.imageView), 45, 45);
        setScaledPadding(findViewById(R.id.imageView), 13, 13, 13, 13);

        setMargins(findViewById(R.id.LayoutMenu), 0, 0, 0, 10);
        setMargins(findViewById(R.id.scrollcontent), 0, 0, 0, 0);

        setViewSize(findViewById(R.id.infobutton), 45, 45);
        setViewSize(findViewById(R.id.infobuttonicon), 31, 31);
        // This later call overrides the slidingDrawer margins set a few lines above. onCreate,
        // rebuildMenu and onResume may set them again for the warning banners.
        setMargins(findViewById(R.id.slidingDrawer), 15, 50, 15, 0);
        setViewSize(findViewById(R.id.infozvonecek), 40, 40);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncation.
     * Example at density 2.625: dp(100) is (int)(262.5 + 0.5) = 263.
     */
    public final int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }


    /**
     * Rebuilds the tile grid and then the drawer list for the current state. It first restores the
     * normal layout if the previous call showed the full-screen warning. It then takes one of
     * three paths: an unpaired app is reset, a version or connection problem shows the warning
     * screen, or the module tiles for selectedChild are added. reloadItems runs at the end in
     * every case.
     */
    public void rebuildMenu() {
        findViewById(R.id.infobutton).setVisibility(View.GONE);

        // setupSchoolSpinner reads states.get(0) when there are fewer than two schools, so with no
        // schools loaded the picker icon is only hidden here and the spinner is not set up.
        if ((connectionFailed) || (SessionRegistry.states.size() == 0)) {
            findViewById(R.id.imageView).setVisibility(View.GONE);
        } else {
            setupSchoolSpinner();
        }

        FotoImageCache.syncFavourites();

        LinearLayout layout = (LinearLayout) findViewById(R.id.LayoutMenu);
        layout.removeAllViews();

        // Undoes the warning screen from the previous rebuild. The drawer's top margin is reset to
        // 50 unless the version, name and notification checks all hold.
        if (warningShown) {
            if (!isBalanceAboveThreshold() || !isFullNameEmpty() || !areNotificationsDisabled()) {
                setMargins(findViewById(R.id.slidingDrawer), 0, 50, 0, 0);
            }

            findViewById(R.id.slidingDrawer).setVisibility(View.VISIBLE);
            findViewById(R.id.tvnadpis).setVisibility(View.VISIBLE);
            findViewById(R.id.toprelative).setVisibility(View.VISIBLE);
            findViewById(R.id.imageView5).setVisibility(View.VISIBLE);
            findViewById(R.id.spinner).setVisibility(View.VISIBLE);
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            findViewById(R.id.toplayout).setBackgroundResource(R.drawable.topmenu);
            findViewById(R.id.textwarning).setVisibility(View.GONE);
            findViewById(R.id.buttonwarning).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.menuerrorbackground)).setImageResource(0);
            warningShown = false;
        }

        if (!NasemsUtils.paired) {
                NasemsUtils.resetApp();
        } else if (isSecondBalanceAboveThreshold() || connectionFailed
                || active3 || SessionRegistry.states.size() == 0) {
            // Warning screen: hides the drawer, header and picker and shows textwarning with an
            // action button. warningShown tells the next rebuild to undo this.
            findViewById(R.id.layoutwarning).setVisibility(View.GONE);
            warningShown = true;
            findViewById(R.id.slidingDrawer).setVisibility(View.GONE);
            findViewById(R.id.tvnadpis).setVisibility(View.GONE);
            findViewById(R.id.toprelative).setVisibility(View.GONE);
            findViewById(R.id.imageView5).setVisibility(View.GONE);
            findViewById(R.id.spinner).setVisibility(View.GONE);
            findViewById(R.id.imageView).setVisibility(View.GONE);
            findViewById(R.id.toplayout).setBackgroundResource(0);
            findViewById(R.id.menuerrorbackground).setVisibility(View.VISIBLE);

            TextView textwarning = (TextView) findViewById(R.id.textwarning);
            textwarning.setVisibility(View.VISIBLE);
            setMargins(textwarning, 20, 30, 20, 0);

            styleTextSpacing(textwarning, 28, 28, false);
            textwarning.setGravity(Gravity.CENTER);
            textwarning.setLineSpacing(20, 1);

            TextView buttonwarning = (TextView) findViewById(R.id.buttonwarning);

            applyTextStyle(buttonwarning, 24, 24, true, "#ffffff");
            setScaledPadding(buttonwarning, 30, 15, 30, 15);
            setMargins(buttonwarning, 0, 0, 0, 100);
            buttonwarning.setVisibility(View.VISIBLE);
            // The outdated-version case wins over connection problems when both hold.
            if (isSecondBalanceAboveThreshold()) {
                textwarning.setText(Html.fromHtml("<b>POZOR!<br>NEMÁTE K DISPOZICI</b><br>AKTUÁLNÍ VERZI APLIKACE"));

                buttonwarning.setText("AKTUALIZOVAT");
                buttonwarning.setBackgroundResource(R.drawable.ovalwarningverze);
                findViewById(R.id.toplayout).setBackgroundColor(Color.parseColor("#e6312e"));
                ((ImageView) findViewById(R.id.menuerrorbackground)).setImageResource(R.drawable.appdenied);
                buttonwarning.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v1) {
                        // Opens the store app through a market: URI. If no activity handles that
                        // URI, it falls back to the store's https page for the same package.
                        try {
                            String appPackageName = getPackageName();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            String appPackageName = getPackageName();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));

                        }
                    }
                });
            } else if (connectionFailed
                    || active3 || SessionRegistry.states.size() == 0) {

                    textwarning.setText(Html.fromHtml("<b>ZKONTROLUJTE<br>PŘIPOJENÍ K INTERNETU</b><br>A AKTUALIZUJTE DATA"));

                buttonwarning.setText("ZNOVU PŘIPOJIT");
                buttonwarning.setBackgroundResource(R.drawable.ovalwarningdata);
                findViewById(R.id.toplayout).setBackgroundColor(Color.parseColor("#ebb80d"));
                ((ImageView) findViewById(R.id.menuerrorbackground)).setImageResource(R.drawable.appnotloaded);

                buttonwarning.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v1) {
                        // Retries only when a network is available. It then sets checkCount to 5
                        // and alarmSet and calls tryStartRequest; without a network it only shows
                        // a toast.
                        boolean conn = isNetworkAvailable();
                        if (conn) {
                            NaseMS.checkCount = 5;
                            alarmSet = true;
                            showToast("Požadavek na načtení dat se odesílá");
                            tryStartRequest();
                        } else {
                            showToast("Nejste připojeni k internetu");
                        }
                    }
                });
            }

        } else {
            SavedState2 selected = selectedChild;
            if (selected != null) {

                // For a child whose isComplete returns false, the info button is shown on top and
                // opens Kontakty after tinting its icon.
                if (!selectedChild.isComplete()) {
                    findViewById(R.id.infobutton).setVisibility(View.VISIBLE);
                    findViewById(R.id.infobutton).bringToFront();
                    findViewById(R.id.infobutton).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v1) {
                            if ((ImageView)findViewById(R.id.infobuttonicon)!=null)
                                ((ImageView)findViewById(R.id.infobuttonicon)).setColorFilter(Color.argb(125, 177, 199, 204));
                            switchToPage(Kontakty.class);
                        }
                    });
                }

                // Tiles are added in a fixed order. A module tile appears only when its lowercase
                // key is a substring of selectedChild.title, while Zprávy and Nastavení are always
                // added.
                if (selectedChild.title.contains("omluvenky")) {
                    addMenuButton("Omluvenky", (LinearLayout) layout, Omluvenky.class, "#76c1e2");
                }
                if (selectedChild.title.contains("nastenka")) {
                    addMenuButton("Nástěnka", (LinearLayout) layout, Nastenka.class, "#ebbe00");
                }
                addMenuButton("Zprávy", (LinearLayout) layout, Zpravy.class, "#224e57");

                if (selectedChild.title.contains("jidelnicek")) {
                    addMenuButton("Jídelníček", (LinearLayout) layout, Jidelnicek.class, "#6bcb77");
                }
                if (selectedChild.title.contains("akce")) {
                    addMenuButton("Akce", (LinearLayout) layout, Akce.class, "#f38052");
                }
                if (selectedChild.title.contains("fotogalerie")) {
                    addMenuButton("Fotogalerie", (LinearLayout) layout, Foto.class, "#f02754");
                }
                if (selectedChild.title.contains("krouzky")) {
                    addMenuButton("Kroužky", (LinearLayout) layout, Krouzky.class, "#877ab9");
                }
                if (selectedChild.title.contains("dotazniky")) {
                    addMenuButton("Dotazníky", (LinearLayout) layout, Dotazniky.class, "#7d6742");
                }
                if (selectedChild.title.contains("platby")) {
                    addMenuButton("Platby", (LinearLayout) layout, PlatbyMenu.class, "#7d6742");
                }
                if (selectedChild.title.contains("dochazka")) {
                    addMenuButton("Docházka", (LinearLayout) layout, Dochazka.class, "#7d6742");
                }
                // ratingEnabled is a shared flag that this loop only sets to true, never back to
                // false. The Hodnocení tile shows when the flag is set or currentStatus is 0.
                for (app.model.SyncState rec : SessionRegistry.pending) {
                    if (rec.synced && isSameNonEmptyText(rec.token, "Hodnocení"))
                        ratingEnabled = true;
                }
                if (ratingEnabled || (currentStatus == 0))
                    addMenuButton("Hodnocení", (LinearLayout) layout, Hodnoceni.class, "#404040");
                addMenuButton("Nastavení", (LinearLayout) layout, Nastaveni.class, "#404040");

                // doplnění posledního řádku prázdnými tlačítky
                int zbyva2 = (itemCount % columnsPerRow);
                // Number of filler tiles needed to complete the last row. Example: 8 tiles with 3
                // columns leave 8 % 3 = 2, so 3 - 2 = 1 filler; 9 tiles leave 0 and need none.
                if (zbyva2 > 0) zbyva2 = columnsPerRow - zbyva2;

                // Fillers go through addMenuButton with an empty title and null class, so they
                // take a grid slot but have no icon and no listener.
                for (int i = 0; i < zbyva2; i++) {
                    addMenuButton("", (LinearLayout) layout, null, "");
                }
            }
        }

        // The drawer list is refreshed after the grid, whichever path was taken above.
        reloadItems();
    }

    /**
     * Fills the school picker. With several schools, each label is the school's subtitle plus its
     * visible message count in brackets, and a parallel status list holds 1 when any warning
     * condition holds, else 3 when there are unread messages, else 0. Both lists go to a
     * ChoiceDialog bound to the spinner TextView. With fewer than two, the first school becomes
     * selectedChild and its subtitle is shown as plain text, so SessionRegistry.states must not be
     * empty.
     */
    public final void setupSchoolSpinner() {
        if (SessionRegistry.states.size() > 1) {
            TextView spinner = findViewById(R.id.spinner);

            java.util.List<String> labels = new ArrayList<String>();
            java.util.List<Integer> states = new ArrayList<Integer>();
            int selectedIndex = -1;
            for (int i = 0; i < SessionRegistry.states.size(); i++) {
                SavedState2 data = SessionRegistry.states.get(i);

                // selectedIndex stays -1 when selectedChild is null or its name matches no school.
                if ((selectedChild != null) && isSameNonEmptyText(data.name, selectedChild.name)) {
                    selectedIndex = i;
                }

                String name = data.subtitle;
                int unread = 0;
                for (FilterRule info : data.messages) {
                    if (!info.disabled && !info.hidden) {
                        unread++;
                    }
                }
                // Warning conditions are checked in turn and stop at the first hit: enabled draft,
                // repeating archived favourite, archived pending event, completed old log, locked
                // old conversation, locked mark, hidden bookmark. These differ from the tile
                // badges; for example, a locked old conversation counts here whatever its date.
                boolean warning = false;
                for (ScheduleData info : data.drafts) {
                    if (info.enabled) {
                        warning = true;
                        break;
                    }
                }
                if (!warning) {
                    for (ScheduleEntry info : data.archivedFavorites) {
                        if (info.repeating) {
                            warning = true;
                            break;
                        }
                    }
                }
                if (!warning) {
                    for (app.model.EventRecord info : data.pendingTasks) {
                        if (info.archived) {
                            warning = true;
                            break;
                        }
                    }
                }
                if (!warning) {
                    for (DocumentMeta info : data.oldLogs) {
                        if (info.completed) {
                            warning = true;
                            break;
                        }
                    }
                }
                if (!warning) {
                    for (Conversation info : data.oldContacts) {
                        if (info.locked) {
                            warning = true;
                            break;
                        }
                    }
                }
                if (!warning) {
                    for (MessageItem info : data.marks) {
                        if (info.locked) {
                            warning = true;
                            break;
                        }
                    }
                }
                if (!warning) {
                    for (ThreadGroup info : data.bookmarks) {
                        if (info.hidden) {
                            warning = true;
                            break;
                        }
                    }
                }
                // Example: subtitle "MŠ" with 4 visible enabled messages becomes the label "MŠ
                // (4)"; with none the subtitle is used unchanged.
                if (unread > 0) name += " (" + unread + ")";
                labels.add(name);
                states.add(warning?1:(unread>0?3:0));
            }

            new ChoiceDialog(selectedIndex, spinner, labels, states, "Vyberte školu:", "#224e57", 34, 78, 87, true) {
                @Override
                public void onSelectionChanged(int item) {
                    // The index is checked against the current list before use, and the new
                    // selection triggers a full rebuildMenu, which runs this setup again.
                    if (item < SessionRegistry.states.size()) {
                        selectedChild = SessionRegistry.states.get(item);
                        rebuildMenu();
                    }
                }
            };

            applyTextStyle(spinner, baseTextSize, baseTextSize + 3, true, "#ffffff");
            spinner.setEllipsize(TextUtils.TruncateAt.END);
            spinner.setMaxLines(2);
            setScaledPadding(spinner, 50, 0, 50, 0);
            spinner.setIncludeFontPadding(false);
        } else {
            // Fewer than two schools means exactly one here, because rebuildMenu only calls this
            // method when the list is not empty.
            selectedChild = SessionRegistry.states.get(0);
            findViewById(R.id.imageView).setVisibility(View.GONE);

            TextView spinner = findViewById(R.id.spinner);

            spinner.setText(selectedChild.subtitle);
            applyTextStyle(spinner, baseTextSize, baseTextSize + 3, true, "#ffffff");
            spinner.setEllipsize(TextUtils.TruncateAt.END);
            spinner.setMaxLines(2);
            // Horizontal padding is 20 when isComplete returns true and 50 otherwise.
            setScaledPadding(spinner, selectedChild.isComplete() ? 20 : 50, 0, selectedChild.isComplete() ? 20 : 50, 0);
            spinner.setIncludeFontPadding(false);
            spinner.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Defers sizeDrawer with post so it runs after the current layout pass, when the drawer, its
     * parent and the handle have real heights. sizeDrawer's fallbacks cover the case where they
     * are still 0.
     */
    public final void scheduleDrawerSize() {
        final SlidingDrawer d = (SlidingDrawer) findViewById(R.id.slidingDrawer);
        final LinearLayout content = (LinearLayout) findViewById(R.id.rel1);
        final View handleView = findViewById(R.id.handle);
        final ScrollView scroll = (ScrollView) findViewById(R.id.scrollcontent);

        d.post(() -> sizeDrawer(d, handleView, content, scroll));
    }

    /**
     * Back presses go through closeDrawerOrExit, so the first press closes an open drawer and back
     * never finishes the menu.
     */
    @Override
    public void onBackPressed() {
        closeDrawerOrExit();
    }


    /**
     * Sets up the menu screen in a fixed order. currentActivity is assigned before the
     * notification permission request that passes it, and shared navigation state is reset. The
     * notification and version/name banners are then sized and wired, raising the drawer's bottom
     * margin by 50 for each one shown. Next the paging scroll listener, the drawer gestures and
     * the settings button are registered, and rebuildMenu builds the content before any pending
     * message is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        NasemsUtils.logDebug("on create menu");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        NasemsUtils.applyDarkTheme(this);

        currentActivity = this;

        reloadState();

        showTitleSafely("MENU", R.id.activity_menu,"");

        layoutViews();

        tvLog.clear();

        // Clears values that other screens keep in shared state, so returning to the menu starts
        // them from scratch.
        currentData = -1;
        description = "";
        searchQuery = "";
        ditId = "";
        akceTitle = "";
        akceName = "";

        // A status of 0 whose lastErrorDate has already passed becomes status 2 before the menu is
        // built. This changes the Hodnocení tile condition in rebuildMenu.
        if (currentStatus==0 && !isNullDate(lastErrorDate) && lastErrorDate.before(new Date()))
        {
            NasemsUtils.logDebug("before");
            currentStatus = 2;
        }

        // At API level TIRAMISU and above, posting notifications needs a runtime grant. It is
        // requested with request code 99 when missing, and any exception is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if ((ContextCompat.checkSelfPermission(NasemsUtils.currentActivity, Manifest.permission.POST_NOTIFICATIONS)) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(NasemsUtils.currentActivity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        99);
                }
            } catch (Exception e) { }
        }

        // Resets further shared counters and the selection set before any content is built.
        countO = 0;
        selectedIds.clear();
        countP = -1;

        // mainmargin tracks the notification banner so that the version/name banner and the drawer
        // stack above it. Example: with both banners shown, the drawer's bottom margin is 50 + 50
        // = 100.
        int mainmargin = 0;
        if (areNotificationsDisabled()) {
            findViewById(R.id.layoutwarningnotifikace).setVisibility(View.VISIBLE);
            setMargins(findViewById(R.id.slidingDrawer), 0, 50, 0, 50);
            mainmargin = 50;

            setViewSize(findViewById(R.id.layoutwarningnotifikace), 0, 50);

            setViewSize(findViewById(R.id.notifikaceicon1), 30, 30);
            setViewSize(findViewById(R.id.notifikaceicon2), 50, 50);

            setMargins(findViewById(R.id.notifikaceicon1),10, 10, 10, 10);

            applyTextStyle(((TextView)findViewById(R.id.notifikacetext)), 16, 16, true, "#ffffff");
            // When the version/name banner will also appear, the notification banner is lifted by
            // 50 to sit above it.
            if (isBalanceAboveThreshold() || isFullNameEmpty())
                setMargins(findViewById(R.id.layoutwarningnotifikace), 0, 0, 0, 50);

            ((TextView)findViewById(R.id.notifikacetext)).setText("Nemáte povoleno přijímání notifikací".toUpperCase());
            findViewById(R.id.layoutwarningnotifikace).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestNotificationPermission();
                }
            });
        }
        if (isBalanceAboveThreshold() || isFullNameEmpty()) {
            findViewById(R.id.layoutwarning).setVisibility(View.VISIBLE);
            setMargins(findViewById(R.id.slidingDrawer), 0, 50, 0, mainmargin+50);
            setViewSize(findViewById(R.id.layoutwarning), 0, 50);

            setViewSize(findViewById(R.id.verzeicon1), 30, 30);
            setViewSize(findViewById(R.id.verzeicon2), 30, 30);

            setMargins(findViewById(R.id.verzeicon1),10, 10, 5, 10);
            setMargins(findViewById(R.id.verzeicon2),5, 10, 10, 10);

            applyTextStyle(((TextView)findViewById(R.id.verzetext)), 16, 16, true, "#ffffff");
            // When both conditions hold, the version text and store link win over the missing-name
            // prompt.
            if (isBalanceAboveThreshold())
            {
                ((TextView)findViewById(R.id.verzetext)).setText("NEMÁTE K DISPOZICI AKTUÁLNÍ VERZI APLIKACE");
                findViewById(R.id.layoutwarning).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
            } else {
                ((TextView)findViewById(R.id.verzetext)).setText("Prosíme vyplňte Vaše jméno v Nastavení aplikace");
                findViewById(R.id.layoutwarning).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAppContext() == null) return;
                        clearViews();
                        Intent intent = new Intent(getAppContext(), Nastaveni.class);
                        // ZmenaJmena is passed as the string "1" to the settings screen, and the
                        // menu finishes after starting it.
                        intent.putExtra("ZmenaJmena",Integer.toString(1));
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }

        // Paging trigger: each scroll change checks whether the viewport is near the end of the
        // content and, if rows remain, loads the next ten.
        final ScrollView scroll = (ScrollView) findViewById(R.id.scrollcontent);
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (items.size() > 0) {
                    if (loadedCount >= items.size()) return;
                    // getBottom of the scroll view's first child gives the content height.
                    // Example: content 3000px, viewport 1500px, scrolled 1420px gives 3000 - 100 =
                    // 2900 <= 2920, so the next batch loads.
                    int headerSize = scroll.getChildAt(0).getBottom();
                    if (headerSize - 100 <= scroll.getHeight() + scroll.getScrollY()) {
                        loadRange(loadedCount, 10);
                    }
                }
            }
        });

        Button oButton = (Button) (findViewById(R.id.button5));
        // register onClick listener

        oButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getAppContext() != null) {
                    switchToPage(Nastaveni.class);
                }
            }
        });

        // Resets the gallery cache state whenever the menu is created. Failures are ignored so
        // they cannot stop the menu from starting.
        FotoImageCache.currentView = null;
        try {
            FotoImageCache.clearCache(getApplicationContext());
            FotoImageCache.ClearDownloadBuffer();
        } catch (Exception e) {

        }

        boolean conn = isNetworkAvailable();
        if (!conn) {
            showToast("Nejste připojeni k internetu");
        }

        // The handle gets a fixed scaled height of 60, which sizeDrawer later reads back as
        // handleH once layout has run.
        setViewSize(((android.widget.RelativeLayout) findViewById(R.id.handle)), 0,60);

        drawer = findViewById(R.id.slidingDrawer);

        // The drawer listeners set menuinfolayout's clickable flag on when the drawer opens and
        // off when it closes. Its click and swipe listeners below toggle or open the drawer.
        drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override public void onDrawerOpened() {
                LinearLayout clickableLayout = (LinearLayout)findViewById(R.id.menuinfolayout);
                clickableLayout.setClickable(true);
            }
        });
        drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override public void onDrawerClosed() {
                LinearLayout clickableLayout = (LinearLayout)findViewById(R.id.menuinfolayout);
                clickableLayout.setClickable(false);
            }
        });

        // The handle area takes both a click listener and a swipe listener; a tap toggles the
        // drawer and an upward swipe only opens it.
        LinearLayout clickableLayout = (LinearLayout)findViewById(R.id.menuinfolayout);

        // 1) klasický klik
        clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawer != null) {
                    drawer.animateToggle();
                }
            }
        });

        // 2) swipe gesto
        clickableLayout.setOnTouchListener(new SwipeListener(menu.this) {
            @Override
            public void onTap() {
                // chování jako klik
                if (drawer != null) {
                    drawer.animateToggle();
                }
            }

            @Override
            public void onSwipeUp() {
                if (drawer != null) {
                    drawer.animateOpen();
                }
            }
        });

        // A downward swipe on the toolbar closes the drawer, but only when it is open.
        findViewById(R.id.toolbar)
                .setOnTouchListener(new SwipeListener(menu.this) {
                    @Override
                    public void onSwipeDown() {
                        if (drawer != null && drawer.isOpened()) {
                            drawer.animateClose();
                        }
                    }
                });

        // Content is built only after every listener above is in place.
        rebuildMenu();

        // A message that another screen queued in pendingMessage is shown once, after the menu is
        // built, and is then cleared together with its title.
        if (!isBlank(pendingMessage)) {
            showMessage(pendingMessageTitle, pendingMessage);
            pendingMessage = "";
            pendingMessageTitle = "";
        }
    }

    /**
     * Calls startUpload(0) and clears isMenuOpen before the framework's own destroy handling.
     */
    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy menu");
        startUpload(0);

        isMenuOpen = false;

        super.onDestroy();
    }
    /**
     * startUpload(0) also runs on every pause, after the framework's own pause handling.
     */
    @Override
    public void onPause(){
        super.onPause();
        startUpload(0);
        NasemsUtils.logDebug("on pause menu");
    }
    /**
     * Re-checks notification permission when the user comes back, for example from system
     * settings.
     */
    @Override
    public void onResume(){
        NasemsUtils.logDebug("On resume menu");
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            try {
                NasemsUtils.logDebug("getvisibility");
                // If the banner is showing but areNotificationsDisabled now reports false, the
                // banner is hidden. The drawer's bottom margin then drops to 50 when the
                // version/name banner is shown, or to 0 otherwise.
                if ((findViewById(R.id.layoutwarningnotifikace).getVisibility() == View.VISIBLE) && !areNotificationsDisabled()) {
                    findViewById(R.id.layoutwarningnotifikace).setVisibility(View.GONE);
                    setMargins(findViewById(R.id.slidingDrawer), 0, 50, 0, (isBalanceAboveThreshold() || isFullNameEmpty()) ? 50 : 0);
                }
            } catch (Exception e) { NasemsUtils.logDebug("error = " + e.getMessage());}
        }
    }

    /**
     * Appends rows for items from start up to start+count-1, clipped to the list size, and
     * advances loadedCount by the rows added. Example with 23 items: calls at 0, 10 and 20 add 10,
     * 10 and 3 rows. loadedCount is then 23 and the scroll listener stops calling.
     */
    public final void loadRange(int start, final int count) {
        NasemsUtils.logDebug("load from = " + start);
        if (loading) { NasemsUtils.logDebug("loading"); return;}
        loading = true;

        // As filled by reloadItems, items has no hidden entries, so the check below skips nothing
        // and loadedCount stays equal to the next index.
        for (int i = start; i < start+count && i < items.size(); i++) {
            FilterRule rec = items.get(i);
            if (!rec.hidden) {
                // Maps the rule onto the row builder: category is the type, pattern the title,
                // label the code, note the primary id, createdAt the date and disabled the
                // deletion flag.
                addItemRow(rec.category, rec.pattern, rec.label, rec.note, rec.createdAt, rec.disabled);
                loadedCount++;
            }
        }
        loading = false;
    }
}
