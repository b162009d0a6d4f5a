/*
 * Lets the user pick one entry from a list of strings. The chosen string is shown in a TextView,
 * and tapping that view (or an optional arrow view) opens a dialog with one radio row per option.
 * The shorter constructors chain into the twelve-argument one. That constructor stores the fields,
 * wires the tap listeners and applies the initial selection through updateSelection. Picking a row
 * in the dialog goes through select, which updates the shared selected index and text and calls
 * the overridable onSelectionChanged hook before closing the dialog. show() needs
 * NasemsUtils.currentActivity to be set.
 */
package app.model;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import androidx.core.widget.CompoundButtonCompat;
import sms.nasems.NasemsUtils;
import sms.nasems.R;
import androidx.core.graphics.ColorUtils;

public class ChoiceDialog {

    /**
     * Hex colour for the dialog header, parsed with Color.parseColor in show(), so it must be a
     * format that method accepts.
     */
    public String colorhex = "";
    public String title = "";
    
    public List<String> options = new ArrayList<>();
    public List<Integer> icons = new ArrayList<Integer>();
    
    /**
     * Index into options of the current choice. updateSelection keeps it in range, or sets it to
     * -1 when there are no options.
     */
    public int selected = 0;
    
    /**
     * Red, green and blue components passed to Color.argb with alpha 255 to tint every radio
     * button in the dialog.
     */
    public int r,g,b = 0;
    public TextView valueView = null;

    /**
     * Each shorter constructor fills a missing arrow with null and missing flags with false,
     * ending in the twelve-argument constructor.
     */
    public ChoiceDialog(int type, TextView valueView, List<String> options, List<Integer> icons, String title, String color, int r, int g, int b, boolean suppressInit){
    	this(type, valueView, options, icons, title, color, r, g, b, null, suppressInit);

    }
    
    public ChoiceDialog(int type, TextView valueView, List<String> options, List<Integer> icons, String title, String color, int r, int g, int b){
    	this(type, valueView, options, icons, title, color, r, g, b, null, false);

    }
    
    public ChoiceDialog(int type, TextView valueView, List<String> options, List<Integer> icons, String title, String color, int r, int g, int b, View arrow, boolean suppressInit){
    	this(type, valueView, options, icons, title, color, r, g, b, arrow, suppressInit, false);

    }
    
    public ChoiceDialog(int type, TextView valueView, List<String> options, List<Integer> icons, String title, String color, int r, int g, int b, View arrow){
    	this(type, valueView, options, icons, title, color, r, g, b, arrow, false);

    }


    /**
     * Hook called with the new index whenever a selection is applied without suppression, from the
     * constructor or from a tap in the dialog. It is empty here, so callers override it.
     */
    public void onSelectionChanged(int type) {}

    /**
     * Always notifies onSelectionChanged, unlike the constructor's initial call when suppressInit
     * is true.
     */
    public void select(int index){
    	updateSelection(index, false);
    }

    /**
     * Out-of-range ids fall back to the first option: with three options, id 5 or -2 both give
     * index 0. A null or empty list blanks the text, sets -1 and skips the callback.
     */
    public void updateSelection(int id, boolean suppressInit) {
        if (options == null || options.size() == 0) {
            if (valueView != null) valueView.setText("");
            selected = -1;
            return;
        }

        selected = (id < 0 || id >= options.size()) ? 0 : id;
        if (valueView != null) valueView.setText(options.get(selected));
        if (!suppressInit) onSelectionChanged(selected);
    }

    @SuppressLint("RestrictedApi")
    public void show() {
        // The activity is the Context for every view and the dialog, so without it nothing opens.
        if (NasemsUtils.currentActivity == null) return;

        final LinearLayout ll = new LinearLayout(NasemsUtils.currentActivity);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundResource(R.drawable.ovalbottom);

        LinearLayout.LayoutParams paramsll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


        paramsll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout ov = new LinearLayout(NasemsUtils.currentActivity);
            ov.setOrientation(LinearLayout.HORIZONTAL);
            GradientDrawable drawable = new GradientDrawable();
            float radius = NasemsUtils.dpToPx(10);
            // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the header's top corners are rounded, by 10dp.
            drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
            // Alpha is forced to 255, so a colour such as "#80FF0000" still draws as opaque red.
            drawable.setColor(ColorUtils.setAlphaComponent(Color.parseColor(colorhex), 255));
            ov.setBackground(drawable);

            paramsll.setMargins(0, 0, 0, NasemsUtils.dpToPx(20));
            ov.setLayoutParams(paramsll);


            LinearLayout.LayoutParams paramstitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView titleView = new TextView(NasemsUtils.currentActivity);
            // Weight 1 gives the title the spare width, pushing the close button to the right
            // edge.
            paramstitle.weight = 1;
            titleView.setLayoutParams(paramstitle);
            titleView.setText(title);
            titleView.setPadding(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(15), 0, NasemsUtils.dpToPx(15));
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            NasemsUtils.applyTextStyle(titleView, NasemsUtils.baseTextSize + 2, 18, true, "#ffffff");

            ov.addView(titleView);


            // Close button; its listener is attached only after the dialog exists, at the end of
            // this method.
            ImageButton ib = new ImageButton(NasemsUtils.currentActivity);
            ib.setBackgroundResource(R.drawable.krizek);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(35), NasemsUtils.dpToPx(35));
            params.setMargins(0, 0, NasemsUtils.dpToPx(10), 0);
            params.gravity = Gravity.CENTER_VERTICAL;
            ib.setLayoutParams(params);
            ov.addView(ib);

            ll.addView(ov);

        final RadioGroupManager rg = new RadioGroupManager();

        AlertDialog.Builder builder = new AlertDialog.Builder(NasemsUtils.currentActivity);
        // These spacing values are raw pixels, not converted from dp like the rest.
        builder.setView(ll, 0, 20, 0, 20);

        final AlertDialog dialog = builder.create();

        ScrollView scrollView = new ScrollView(NasemsUtils.currentActivity);
        LinearLayout.LayoutParams paramsScroll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        scrollView.setLayoutParams(paramsScroll);

        LinearLayout optionsLayout = new LinearLayout(NasemsUtils.currentActivity);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        optionsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(optionsLayout);
        ll.addView(scrollView);

        // One row per option: an optional icon, the label and a radio button, with both the row
        // and the button reacting to taps.
        for (int i = 0; i < options.size(); i++) {
            final int index = i;
            String option = options.get(index);
            LinearLayout rowtt = new LinearLayout(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams paramsRadRow = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(35));
            paramsRadRow.setMargins(0, NasemsUtils.dpToPx(0), 0, NasemsUtils.dpToPx(20));
            rowtt.setLayoutParams(paramsRadRow);

            boolean hasImage = false;

            // Icon codes: 1 picks cervenyvykricnik, 3 picks bellwhitenew, and any other positive
            // code picks cernyvykricnik. Zero or negative shows no image. When icons is non-null
            // it needs an entry for every option index.
            if (icons != null && icons.get(index) > 0) {
                ImageView imv = new ImageView(NasemsUtils.currentActivity);
                LinearLayout.LayoutParams paramsImv = new LinearLayout.LayoutParams(
                        NasemsUtils.dpToPx(30), NasemsUtils.dpToPx(30));
                paramsImv.gravity = Gravity.CENTER;
                paramsImv.setMargins(NasemsUtils.dpToPx(10), 0, 0, 0);
                imv.setLayoutParams(paramsImv);

                int icon = icons.get(index);
                int res = (icon == 1) ? R.drawable.cervenyvykricnik :
                          (icon == 3) ? R.drawable.bellwhitenew :
                          R.drawable.cernyvykricnik;
                imv.setImageResource(res);
                rowtt.addView(imv);
                hasImage = true;
            }

            TextView tv = new TextView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams paramsTv = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(35));
            // With an icon the label sits 10dp after it; without one it is indented 20dp from the
            // row start.
            paramsTv.setMargins(NasemsUtils.dpToPx(hasImage ? 10 : 20), 0, NasemsUtils.dpToPx(10), 0);
            paramsTv.weight = 1;
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setText(option);
            tv.setLayoutParams(paramsTv);
            NasemsUtils.styleTextSize(tv, 18);

            RadioButton r = new RadioButton(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams paramsR = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(35), NasemsUtils.dpToPx(35));
            paramsR.setMargins(NasemsUtils.dpToPx(10), 0, NasemsUtils.dpToPx(10), 0);
            r.setLayoutParams(paramsR);
            // Below API 21, RadioButton has no setButtonTintList, so the compat helper applies the
            // same tint.
            if (android.os.Build.VERSION.SDK_INT < 21) {
                CompoundButtonCompat.setButtonTintList(r,
                        ColorStateList.valueOf(Color.argb(255, this.r, this.g, this.b)));
            } else {
                r.setButtonTintList(ColorStateList.valueOf(Color.argb(255, this.r, this.g, this.b)));
            }

            // Collects the button in the RadioGroupManager that rg.select addresses after the
            // loop.
            rg.addButton(r);

            rowtt.addView(tv);
            rowtt.addView(r);

            // Posted so it runs after layout, when getY reports the row's real position. It
            // scrolls only if the selected row starts below the scroll view's visible height.
            if (!suppressScroll && selected == index) {
                rowtt.post(() -> {
                    int y = (int) rowtt.getY();
                    if (y > scrollView.getHeight()) {
                        scrollView.smoothScrollTo(0, y);
                    }
                });
            }
            
            
            // Tapping the button or anywhere on its row selects that option, firing
            // onSelectionChanged through select, then cancels the dialog.
            r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    select(index);
                    dialog.cancel();
                }
            });
            
            rowtt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    select(index);
                    dialog.cancel();
                }
            });

            
            optionsLayout.addView(rowtt);
        }



        // Skipped together with the auto-scroll when suppressScroll is set.
        if (!suppressScroll) rg.select(selected);

        if (dialog.getWindow() != null) {
            // A transparent inset background replaces the dialog frame, so only ll's own
            // background shows, kept 10dp from the sides and 50dp from the top and bottom of the
            // window.
            ColorDrawable cd = new ColorDrawable(android.graphics.Color.TRANSPARENT);
            InsetDrawable inset = new InsetDrawable(cd, NasemsUtils.dpToPx(10),
                    NasemsUtils.dpToPx(50), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(50));
            dialog.getWindow().setBackgroundDrawable(inset);
        }
        
        
        dialog.show();
        
        // The close button only cancels, leaving the selection and text unchanged.
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        

    }
    
    /**
     * Main constructor. Fields are stored first because the listeners and updateSelection below
     * read them.
     */
    public ChoiceDialog(int type, TextView valueView, List<String> options, List<Integer> icons, String title, String color, int r, int g, int b, View arrow, boolean suppressInit, boolean suppressScroll){
    	
        this.suppressScroll = suppressScroll;
    	
    	this.title = title;
    	
        this.icons = icons;
    	
    	this.options = options;
    	this.colorhex = color;
    	this.valueView = valueView;

    	
    	this.r = r;
    	this.g = g;
    	this.b = b;
    	
        if (valueView != null) {
        	valueView.setGravity(Gravity.CENTER);
        	
        	NasemsUtils.styleTextBoldFlag(valueView, true);
        	
            // With zero or one option there is nothing to pick, so the value view gets no tap
            // listener.
            if (this.options != null && this.options.size() > 1) {
                valueView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        show();
                    }
                });
            }

        }
        
        if (arrow != null){
        	// INVISIBLE hides the arrow but keeps its space in the layout.
        	if (this.options == null || this.options.size() <= 1) arrow.setVisibility(View.INVISIBLE);
        	else{
        		arrow.setVisibility(View.VISIBLE);
        		arrow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						show();
					}
				});
        		
        		
        		
        	}
        }


        // type is used as the starting index. When suppressInit is true, the text is set without
        // calling onSelectionChanged.
        updateSelection(type, suppressInit);
    } 
    
    /**
     * When true, show() neither scrolls to the current option nor passes it to rg.select.
     */
    public boolean suppressScroll = false;
}
