/*
 * Groups a label and a list of strings with the layout that shows them, as plain data.
 */
package app.model;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ItemHolder {
    public String label = "";
    public List<String> items = new ArrayList<>();
    public LinearLayout container;
}
