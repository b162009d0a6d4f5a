package sms.nasems;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.SessionRegistry;
import app.model.SyncState;

/** The evaluation: the "Hodnocení" entries of SessionRegistry.pending with their label, date and level. */
public class Hodnoceni extends AppCompatActivity {

    /** Opens the menu and closes this screen. */
    public void returnToMenu() {
        NasemsUtils.clearViews();
        startActivity(new Intent(getApplicationContext(), menu.class));
        finish();
        NasemsUtils.setNextActivity(menu.class);
    }

    @Override
    public void onBackPressed() {
        returnToMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hodnoceni);
        NasemsUtils.applyDarkTheme(this);
        NasemsUtils.currentActivity = this;
        NasemsUtils.reloadState();
        NasemsUtils.showTitleSafely("HODNOCENÍ", R.id.activity_hodnoceni, "#404040");

        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnToMenu();
            }
        });

        LinearLayout list = findViewById(R.id.linearhodnoceni);
        for (SyncState rec : SessionRegistry.pending) {
            if (!NasemsUtils.isSameNonEmptyText(rec.token, "Hodnocení")) continue;
            TextView row = new TextView(this);
            row.setText(Html.fromHtml("<b>" + rec.label + "</b><br>" + NasemsUtils.formatDate(rec.createdAt)
                    + " – úroveň " + rec.level));
            NasemsUtils.styleBodyText(row);
            NasemsUtils.setScaledPadding(row, 20, 10, 20, 10);
            list.addView(row);
        }
        if (list.getChildCount() == 0)
            NasemsUtils.addInfoBubble(list, "Žádné hodnocení");
    }
}
