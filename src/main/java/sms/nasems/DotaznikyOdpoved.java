/*
 * Activity showing one survey from the selected child's contacts as a ViewPager of
 * QuestionnaireFragment pages, with the survey's index passed as the string extra "Dotaznik". The
 * page count is the survey's parts plus two, kept in a static field that the adapter reads. Back
 * and the close image both reload data and switch to Dotazniky, while pause and destroy start an
 * upload. A touch outside the focused EditText hides the soft keyboard. Public helpers let callers
 * move between pages, redraw them, throttle reloads and leave once the survey is marked as
 * sending.
 */
package sms.nasems;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Calendar;

import app.model.Conversation;
import app.model.QuestionnaireFragment;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;

public class DotaznikyOdpoved extends AppCompatActivity {
    public FragmentStatePagerAdapter pagerAdapter;
    /**
     * Stays -1 when the extra is missing or not a number; onCreate then skips all survey setup.
     */
    public int surveyIndex = -1;
    public Conversation survey = null;
    public ViewPager pager;
    /**
     * Static, so it is shared by every instance; the adapter always reports the value set by the
     * most recent onCreate that loaded a survey.
     */
    public static int pageCount = 1;
    /**
     * Earliest time at which extendDeadline may reload data again.
     */
    public Calendar deadline = NasemsUtils.getCzechCalendar();

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();

        // Reacts only to ACTION_UP and ACTION_MOVE while an EditText holds focus, and skips views
        // whose class lives in the android.webkit package.
        if (v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int[] scrcoords = new int[2];

            v.getLocationOnScreen(scrcoords);

            // Converts the raw screen touch into the coordinates of v's parent so it can be
            // compared with getLeft and getRight, e.g. v at screen x 100 with left 20 and a touch
            // at raw x 90 gives x 10, which is left of 20 and so outside.
            float x = (event.getRawX() + v.getLeft() - scrcoords[0]);
            float y = (event.getRawY() + v.getTop() - scrcoords[1]);

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy dotaznikyodpoved");
        NasemsUtils.startUpload(0);

        NasemsUtils.isMenuOpen = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause dotaznikyodpoved");
    }

    @Override
    public void onBackPressed() {
        closeSurvey();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_dotazniky_odpoved);

        NasemsUtils.applyDarkTheme(this);
        NasemsUtils.currentActivity = this;
        NasemsUtils.reloadState();

        NasemsUtils.showTitleSafely("DOTAZNÍKY", R.id.activity_dotaznikyodpoved, "#003F9E");

        try {
            // A missing extra makes parseInt fail on null; the exception is swallowed and
            // surveyIndex stays -1.
            this.surveyIndex = Integer.parseInt(getIntent().getStringExtra("Dotaznik"));
        } catch (Exception ex) {
        }

        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSurvey();
            }
        });

        if (surveyIndex >= 0 && surveyIndex < NasemsUtils.selectedChild.contacts.size()) {
            // The first reload through extendDeadline is allowed 5 seconds after opening.
            this.deadline.add(Calendar.SECOND, 5);

            survey = NasemsUtils.selectedChild.contacts.get(surveyIndex);
            TextView subject = findViewById(R.id.textView21);
            subject.setText(survey.subject);
            subject.setEllipsize(TextUtils.TruncateAt.END);
            subject.setMaxLines(1);
            NasemsUtils.centerText(subject);

            pager = findViewById(R.id.pagerdotazniky);
            // Two pages on top of the parts, e.g. a survey with 3 parts gets 5 pages.
            pageCount = survey.parts.size() + 2;

            this.pagerAdapter = new SurveyPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int page) {
                    super.onPageSelected(page);
                    QuestionnaireFragment f = (QuestionnaireFragment) getAdapter(DotaznikyOdpoved.this).instantiateItem(pager, page);
                }
            };

            pager.setOnPageChangeListener(pageChangeListener);

            NasemsUtils.setMargins(findViewById(R.id.spinnerlayout), 10, 60, 10, 0);
            NasemsUtils.setViewSize(findViewById(R.id.textView21), 0, 45);
            NasemsUtils.setMargins(findViewById(R.id.textView21), 0, 0, 45, 0);
            NasemsUtils.setViewSize(findViewById(R.id.imageView2), 45, 45);
        }
    }

    public class SurveyPagerAdapter extends FragmentStatePagerAdapter {
        public SurveyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int page) {
            return QuestionnaireFragment.newInstance(surveyIndex, page);
        }

        @Override
        public int getCount() {
            return getPageCount();
        }
    }

    public static int getPageCount() {
        return pageCount;
    }

    public static FragmentStatePagerAdapter getAdapter(DotaznikyOdpoved v) {
        return v.pagerAdapter;
    }

    public void finishIfAnswered() {
        // Leaves only when the first contact with the same thread id is sending; if no contact
        // matches, sent stays true and the activity also leaves.
        boolean sent = true;

        // only the first survey with the same thread id decides
        for (Conversation conv : NasemsUtils.selectedChild.contacts) {
            if (NasemsUtils.isSameNonEmptyText(conv.threadId, this.survey.threadId)) {
                if (!conv.sending) {
                    sent = false;
                }
                break;
            }
        }

        if (sent) {
            NasemsUtils.switchToPage(Dotazniky.class);
        }
    }

    public void extendDeadline() {
        // Reloads at most once per 5-second window: a call at 3 s does nothing, a call at 6 s
        // reloads and moves the deadline 5 s past now.
        Calendar now = NasemsUtils.getCzechCalendar();

        if (now.after(deadline)) {
            NasemsUtils.reloadData();

            deadline = NasemsUtils.getCzechCalendar();
            deadline.add(Calendar.SECOND, 5);
        }
    }

    public void closeSurvey() {
        ((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.argb(255, 189, 158, 78));
        NasemsUtils.reloadData();
        NasemsUtils.switchToPage(Dotazniky.class);
    }

    /** Redraws the pages after an answer changes, so pages built from the answers show them. */
    public void refreshPage() {
        // Affects only pages the FragmentStatePagerAdapter recreates.
        pagerAdapter.notifyDataSetChanged();
    }

    public void goToPage(int page, boolean smoothScroll) {
        pager.setCurrentItem(page, smoothScroll);
    }

    public void setPagingEnabled(int page, boolean enabled) {
        pager.setCurrentItem(page, enabled);
    }
}
