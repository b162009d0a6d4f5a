/*
 * Describes a block of title/text pairs and turns a list of them into a grid of rows. Each
 * InfoItem claims a percentage of a row. buildLayout walks the list, starting a new row whenever
 * the next item would push the running total past 100. Rows are separated by dotted horizontal
 * lines and items within a row by dotted vertical lines. Each item's created TextViews are stored
 * back into the item so callers can update them later. The whole block is appended to the given
 * layout, and the list is emptied afterwards.
 */
package app.model;

import android.graphics.Typeface;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import sms.nasems.NasemsUtils;
import sms.nasems.R;

public class InfoItem{
	
	public String title = "";
	public String text = "";
	public String caption = "";
	
	/**
	 * Share of a 100-wide row this item claims when packing. It only decides row breaks, because
	 * every strip gets the same layout weight. The default of 50 puts two items in each row.
	 */
	public int percent = 50;
	/**
	 * Placed directly into a new layout by buildLayout, so this view must not already have a
	 * parent.
	 */
	public ImageView icon = null;
	
	
	/**
	 * Set by buildLayout to the views it creates. titleView is left unchanged when the title is
	 * blank.
	 */
	public TextView titleView = null;
	public TextView textView = null;
	
	public InfoItem (String title, String text){
		
		this.title = title;
		this.text = text;
	}
	
	public InfoItem (String title, String text, int percent){
		
		this.title = title;
		this.text = text;
		this.percent = percent;
	}
	
	public InfoItem (String title, String text, int percent, ImageView icon){
		
		this.title = title;
		this.text = text;
		this.percent = percent;
		this.icon = icon;
	}
	
	/**
	 * Styles titles with color and appends the result to linearlayout. end chooses between a
	 * closing divider and a small bottom margin on the last row. Returns the new container, or
	 * null when nothing was built.
	 */
	public static LinearLayout buildLayout (LinearLayout linearlayout, List<InfoItem> items, String color, boolean end){
		
		LinearLayout output = null;
		// On unusable input nothing is built, yet a non-null list is still emptied, matching the
		// success path.
		if (items == null || items.size() <= 0 || linearlayout == null || NasemsUtils.currentActivity == null){
			if (items != null) items.clear();
			return output;
		}
		
		output = new LinearLayout(NasemsUtils.currentActivity);
		output.setOrientation(LinearLayout.VERTICAL);
		
		
		LinearLayout row = null;
		LinearLayout lastRow = null;
		int rowwidth = 0;
		int rows = 0;
		for (int i = 0; i < items.size(); i++){
			
			InfoItem item = items.get(i);
			
			//DALSI RADEK
			if (rowwidth + item.percent > 100 || row == null){
				
				LinearLayout.LayoutParams params = null;
				
				
				// Horizontal dividers go only between rows, never above the first.
				if (rows > 0){
					
					ImageView divline = new ImageView(NasemsUtils.currentActivity);
					params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(5), NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(5));
					divline.setLayoutParams(params);
					divline.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
					divline.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					
					
					output.addView(divline);
					
				}
				
				row = new LinearLayout(NasemsUtils.currentActivity);
				
				
				row.setOrientation(LinearLayout.HORIZONTAL);
				
				
				params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(0), NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(0));
				row.setLayoutParams(params);

				
				
				output.addView(row);
				
				
				rows++;
				lastRow = row;
				rowwidth = 0;
			}
			else{
				
				// The vertical divider is 50dp wide, but its -25dp side margins cancel that width,
				// so it overlaps its neighbours and takes no net space.
				ImageView divline = new ImageView(NasemsUtils.currentActivity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (NasemsUtils.dpToPx(50), LinearLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(0 - NasemsUtils.dpToPx(25), 0, 0 - NasemsUtils.dpToPx(25), 0);
				divline.setLayoutParams(params);
				divline.setBackgroundResource(R.drawable.dottedlinegrayvsmallnew);
				divline.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				
				
				row.addView(divline);
			}
			
			
			
			
			//STRIP
			LinearLayout strip = new LinearLayout(NasemsUtils.currentActivity);
			
			
			strip.setOrientation(LinearLayout.VERTICAL);
			
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(NasemsUtils.dpToPx(3), NasemsUtils.dpToPx(3), NasemsUtils.dpToPx(3), NasemsUtils.dpToPx(3));
			// Every strip gets weight 1 regardless of percent.
			params.weight = 1;
			strip.setLayoutParams(params);

			
			
			row.addView(strip);
			
			
			
			
			//ICON && ICON LINEAR LAYOUT
			LinearLayout iconarea = null;
			
			// With an icon, the strip centres an icon area holding the icon followed by a vertical
			// title/text column. Without one, the title and text go straight into the strip.
			if (item.icon != null){
				
				strip.setGravity(Gravity.CENTER_HORIZONTAL);
				
				iconarea = new LinearLayout(NasemsUtils.currentActivity);
				params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				iconarea.setOrientation(LinearLayout.HORIZONTAL);
				iconarea.setLayoutParams(params);

				
				
				strip.addView(iconarea);
				
				
				iconarea.addView(item.icon);
			}
			
			
			LinearLayout titletextarea = null;
			
			if (iconarea != null){
				titletextarea = new LinearLayout(NasemsUtils.currentActivity);
				params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				titletextarea.setOrientation(LinearLayout.VERTICAL);
				titletextarea.setLayoutParams(params);
				
				iconarea.addView(titletextarea);
			}
			else{
				titletextarea = strip;
			}
			
			//TITLE
			if (!NasemsUtils.isBlank(item.title)){
				TextView title = new TextView(NasemsUtils.currentActivity);

				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_HORIZONTAL;
				title.setLayoutParams(params);
				title.setText(item.title);
				item.titleView = title;
				NasemsUtils.applyTextStyle(title, NasemsUtils.baseTextSize - 2, Typeface.NORMAL, true, color);
				
				titletextarea.addView(title);
			}
			
			
			//TEXT
			rowwidth += item.percent;
			
			TextView text = new TextView(NasemsUtils.currentActivity);
			
			params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			text.setLayoutParams(params);
			text.setText(NasemsUtils.stripBrTags(item.text));
			item.textView = text;
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			Linkify.addLinks(text, Linkify.WEB_URLS);
			text.setTextIsSelectable(true);
			NasemsUtils.styleTextSpacing(text, NasemsUtils.baseTextSize - 2, Typeface.NORMAL, true);
			
			titletextarea.addView(text);
			
			
			//NEW ROW
			if (rowwidth >= 100){
				
				row = null;
				rowwidth = 0;
			}
		}
		
		
		// end adds a closing horizontal divider. Otherwise the last row only gets a 5dp bottom
		// margin.
		if (end){

			ImageView divline = new ImageView(NasemsUtils.currentActivity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(5), NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(5));
			divline.setLayoutParams(params);
			divline.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
			divline.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
			
			output.addView(divline);
		}
		else if (lastRow != null){
			ViewGroup.MarginLayoutParams	params = (ViewGroup.MarginLayoutParams)lastRow.getLayoutParams();
			params.bottomMargin = NasemsUtils.dpToPxShort(5);
			
			lastRow.setLayoutParams(params);
			

		}
		
		
		linearlayout.addView(output);
		
		
		// Empties the caller's list, on success as well as on early return.
		items.clear();
		
		
		
		return output;
		
		
		

	}  
}
