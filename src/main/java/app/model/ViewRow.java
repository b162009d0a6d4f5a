package app.model;

import android.view.View;

/** A photo waiting in the download buffer: photo id (key), folder (label), thumb flag, refresh flag and its spinner. */
public class ViewRow {
    public String key = "";
    public String label = "";
    public boolean selected = false;
    public boolean checked = false;
    public View view = null;
}
