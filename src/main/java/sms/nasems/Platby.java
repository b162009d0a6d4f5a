package sms.nasems;

import static sms.nasems.NasemsUtils.*;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Note;
import app.model.Settings2;

/**
 * One payment's details, the payment PlatbyMenu passes as "PlatbaID" (its region): what it is
 * for, the child, the amount with its state (by the same rules as PlatbyMenu), the due date, the
 * account and reference for paying, and its items. Back returns to PlatbyMenu.
 */
public class Platby extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_platby);
        currentActivity = this;
        reloadState();
        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        if (selectedChild == null) {
            return;
        }
        String platbaId = getIntent().getStringExtra("PlatbaID");
        for (Settings2 payment : selectedChild.alerts) {
            if (isSameNonEmptyText(payment.region, platbaId)) {
                showPayment(payment);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    public void back() {
        startActivity(new Intent(getApplicationContext(), PlatbyMenu.class));
        finish();
    }

    public void showPayment(Settings2 payment) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearplatba);
        addLine(layout, "", payment.password);
        addLine(layout, "Dítě: ", childName(parseIntSafe(payment.userName)));
        double amount = parseDoubleSafe(payment.serverUrl);
        // the state reads as in PlatbyMenu: "other" payments owe only while enabled is false,
        // a wallet shows its balance
        boolean counts = isSameNonEmptyText(payment.accountName, "1") || isSameNonEmptyText(payment.accountName, "2") || !payment.enabled;
        String state;
        if (isSameNonEmptyText(payment.accountName, "3")) {
            state = "Zůstatek: " + formatNumber(amount) + " Kč";
        } else if (counts && amount < 0.0) {
            state = "K úhradě: " + formatNumber(Math.abs(amount)) + " Kč";
        } else if (amount > 0.0) {
            state = "Přeplatek: " + formatNumber(amount) + " Kč";
        } else {
            state = "Uhrazeno";
        }
        addLine(layout, "", state);
        if (payment.expiryDate != null) {
            addLine(layout, "Splatnost: ", formatDate(payment.expiryDate));
        }
        addLine(layout, "Číslo účtu: ", payment.token);
        addLine(layout, "Variabilní symbol: ", payment.deviceId);
        addLine(layout, "", payment.timeZone);
        for (Note note : payment.entries) {
            addLine(layout, note.date != null ? formatDate(note.date) + " " : "", note.label + (isBlank(note.extra) ? "" : " " + note.extra));
        }
    }

    /** Adds "label value" as one line; a blank value adds nothing. */
    public void addLine(LinearLayout layout, String label, String value) {
        if (isBlank(value)) {
            return;
        }
        TextView tv = new TextView(this);
        tv.setText(label + value);
        tv.setPadding(0, dpToPx(5), 0, dpToPx(5));
        styleTextSize(tv, 16);
        layout.addView(tv);
    }
}
