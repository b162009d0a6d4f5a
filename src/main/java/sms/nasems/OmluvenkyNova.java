package sms.nasems;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.model.ImageState;
import app.model.LabelPair;
import app.model.ScheduleData;

/**
 * A new absence note for the child Omluvenky passes as "DiteID" (its index in the selected
 * school's slots): the type from the child's data (ranges), the first and last day and a note.
 * It is queued as nova_omluvenka in the field order ResendNewAbsenceDialog sends it, kept as a
 * draft until the sync confirms it, and Omluvenky opens again on the same child.
 */
public class OmluvenkyNova extends AppCompatActivity {
    public int childIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_omluvenky_nova);
        NasemsUtils.currentActivity = this;
        NasemsUtils.reloadState();
        try {
            childIndex = Integer.parseInt(getIntent().getStringExtra("DiteID"));
        } catch (Exception e) {
            childIndex = 0;
        }
        ImageState slot = NasemsUtils.selectedChild.slots.get(childIndex);
        ((TextView) findViewById(R.id.omluvenkanovadite)).setText(slot.tag);
        List<String> types = new ArrayList<>();
        for (LabelPair p : NasemsUtils.selectedChild.ranges) {
            types.add(p.value);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewById(R.id.omluvenkanovatyp)).setAdapter(adapter);
        Calendar today = NasemsUtils.getCzechCalendar();
        for (int id : new int[]{R.id.omluvenkanovaod, R.id.omluvenkanovado}) {
            ((DatePicker) findViewById(id)).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        }
        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });
        findViewById(R.id.omluvenkanovaodeslat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    public void onBackPressed() {
        back();
    }

    public Date pickedDay(int id) {
        DatePicker picker = (DatePicker) findViewById(id);
        Calendar c = NasemsUtils.getCzechCalendar();
        c.clear();
        c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return c.getTime();
    }

    public void send() {
        ScheduleData a = new ScheduleData();
        a.primaryTypeId = NasemsUtils.selectedChild.slots.get(childIndex).offsetX;
        int type = ((Spinner) findViewById(R.id.omluvenkanovatyp)).getSelectedItemPosition();
        if (type >= 0 && type < NasemsUtils.selectedChild.ranges.size()) {
            a.secondaryTypeId = type;
            a.key = NasemsUtils.selectedChild.ranges.get(type).title;
        }
        a.startDate = pickedDay(R.id.omluvenkanovaod);
        a.endDate = pickedDay(R.id.omluvenkanovado);
        if (NasemsUtils.isBeforeDate(a.endDate, a.startDate)) {
            NasemsUtils.showToast("Neplatně zadané datum");
            return;
        }
        a.note = ((EditText) findViewById(R.id.omluvenkanovaduvod)).getText().toString().trim();
        a.label = NasemsUtils.getFullName();
        a.groupId = NasemsUtils.generateUniqueId();
        NasemsUtils.selectedChild.drafts.add(a);
        String omluvenka = "nova_omluvenka{|}" +
                NasemsUtils.selectedChild.name + "{|}" +
                a.primaryTypeId + "{|}" +
                a.secondaryTypeId + "{|}" +
                NasemsUtils.formatDate(a.startDate, "yyyy-MM-dd") + "{|}" +
                NasemsUtils.formatDate(a.endDate, "yyyy-MM-dd") + "{|}" +
                a.note + "{|}" +
                a.key;
        NasemsUtils.queueRequest(omluvenka, a.groupId, "Omluvenka");
        NasemsUtils.reloadData();
        back();
    }

    public void back() {
        Intent intent = new Intent(getApplicationContext(), Omluvenky.class);
        intent.putExtra("DiteID", Integer.toString(childIndex));
        startActivity(intent);
        finish();
    }
}
