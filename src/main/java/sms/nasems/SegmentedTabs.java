/*
 * Builds a row of pill-shaped TextView tabs inside a horizontal LinearLayout. The selected tab
 * gets a dark rounded background and a larger layout weight than the others. createTabs fills the
 * layout, and each tab's click does three things in order: it restyles every child, animates the
 * weights toward the new selection, and then notifies the listener. A static weak map tracks at
 * most one weight animator per layout, so a new selection cancels an animation still in flight. An
 * entry leaves the map when its animation ends or is cancelled, or when its layout is garbage
 * collected.
 */
package sms.nasems;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.WeakHashMap;

public class SegmentedTabs {

    public interface LabelProvider<T> {
        String getLabel(T item);
    }

    public interface TabDecorator {
        void decorate(TextView tab);
    }

    public interface OnTabSelectedListener {
        void onSelected(int index);
    }

    /**
     * Keyed weakly by layout, so a discarded layout does not stay reachable through its animator;
     * put replaces any earlier entry for the same layout.
     */
    public static final WeakHashMap<LinearLayout, ValueAnimator> runningAnimators
            = new WeakHashMap<>();

    public static WeakHashMap getRunningAnimators() {
        return runningAnimators;
    }

    /**
     * Gives the share of row width for tab index. With 2 tabs the split is 3 to 2, so the selected
     * tab gets 60%. With 4 tabs the selected tab gets 3 and each other tab 1, which is half the
     * row. With 0 or 1 tab the weight is 1. If selectedIndex matches no tab, every tab gets the
     * same weight.
     */
    public static float weightFor(int index, int count, int selectedIndex) {
        if (count <= 1) {
            return 1f;
        }
        if (count == 2) {
            return (index == selectedIndex) ? 3f : 2f;
        }
        return (index == selectedIndex) ? (count - 1f) : 1f;
    }

    /**
     * Rounds to the nearest whole pixel; for example, 3.5 dp at density 2 gives 7 px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        ));
    }

    /**
     * A selected tab gets a new rounded drawable in darkColor with white text; an unselected tab
     * gets the given drawable resource with dark grey text. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse, but only on the selected path.
     */
    public static void styleTab(
            Context context,
            TextView tab,
            boolean selected,
            String darkColor,
            int lightDrawableRes
    ) {
        int textColor;
        if (selected) {
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setColor(Color.parseColor(darkColor));
            background.setCornerRadius(dpToPx(context, 20));
            tab.setBackground(background);
            textColor = Color.WHITE;
        } else {
            tab.setBackgroundResource(lightDrawableRes);
            textColor = Color.rgb(70, 70, 70);
        }
        tab.setTextColor(textColor);
    }

    /**
     * Replaces any existing children of the layout with one tab per item. selectedIndex is not
     * range-checked; if it is out of range, no tab is styled as selected and every tab gets equal
     * weight.
     */
    public static <T> void createTabs(
            final Context context,
            final LinearLayout layout,
            List<T> items,
            int selectedIndex,
            final String darkColor,
            final int lightDrawableRes,
            LabelProvider<T> labelProvider,
            TabDecorator decorator,
            final OnTabSelectedListener listener
    ) {
        layout.removeAllViews();
        layout.setOrientation(LinearLayout.HORIZONTAL);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dpToPx(context, 20));
        layout.setBackground(background);
        // Elevation exists only from API 21, so older devices get a flat background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setElevation(dpToPx(context, 2));
        }

        int count = items.size();
        for (int index = 0; index < count; index++) {
            final int position = index;
            TextView tab = new TextView(context);
            // The label comes from labelProvider, which must be non-null and is called once per
            // item.
            tab.setText(labelProvider.getLabel(items.get(index)));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setPadding(
                    dpToPx(context, 10),
                    dpToPx(context, 5),
                    dpToPx(context, 10),
                    dpToPx(context, 5)
            );
            // The decorator runs before the tab is styled, so any background or text color it sets
            // is overwritten by styleTab below. Its other changes, such as text size, remain.
            if (decorator != null) {
                decorator.decorate(tab);
            }

            float weight = weightFor(index, count, selectedIndex);
            // Zero width with a weight makes LinearLayout divide the row width in proportion to
            // the weights from weightFor.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    weight
            );
            params.setMargins(
                    dpToPx(context, 3.5f),
                    dpToPx(context, 3.5f),
                    dpToPx(context, 3.5f),
                    dpToPx(context, 3.5f)
            );
            tab.setLayoutParams(params);

            styleTab(context, tab, index == selectedIndex, darkColor, lightDrawableRes);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Restyling happens at once, while the width change animates; the listener
                    // fires only after both have been started.
                    applyTabStyle(context, layout, position, darkColor, lightDrawableRes);
                    animateWeights(layout, position);
                    if (listener != null) {
                        listener.onSelected(position);
                    }
                }
            });
            layout.addView(tab);
        }
    }

    public static void applyTabStyle(
            Context context,
            LinearLayout tabsLayout,
            int selectedIndex,
            String darkColor,
            int lightDrawableRes
    ) {
        styleAllTabs(context, tabsLayout, selectedIndex, darkColor, lightDrawableRes);
    }

    public static void animateWeights(LinearLayout tabsLayout, int selectedIndex) {
        animateTabWeights(tabsLayout, selectedIndex);
    }

    public static void styleAllTabs(
            Context context,
            LinearLayout tabsLayout,
            int selectedIndex,
            String darkColor,
            int lightDrawableRes
    ) {
        // Only TextView children are restyled, but index counts every child, so a child of any
        // other type still takes a position in the index.
        for (int index = 0; index < tabsLayout.getChildCount(); index++) {
            View child = tabsLayout.getChildAt(index);
            if (child instanceof TextView) {
                styleTab(context, (TextView) child, index == selectedIndex, darkColor, lightDrawableRes);
            }
        }
    }

    /**
     * Every child must carry LinearLayout.LayoutParams because of the cast below. Start weights
     * are read from the children's current params, so if a new click interrupts an animation, the
     * new one continues from the widths reached so far.
     */
    public static void animateTabWeights(final LinearLayout tabsLayout, int selectedIndex) {
        final int count = tabsLayout.getChildCount();
        if (count == 0) {
            return;
        }

        ValueAnimator existingAnimator = runningAnimators.get(tabsLayout);
        // cancel() runs the listener's onAnimationCancel and onAnimationEnd at once, and both
        // remove the old map entry before the put below, so the new animator's entry survives.
        if (existingAnimator != null && existingAnimator.isRunning()) {
            existingAnimator.cancel();
        }

        final float[] startWeights = new float[count];
        final float[] targetWeights = new float[count];
        for (int index = 0; index < count; index++) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                    tabsLayout.getChildAt(index).getLayoutParams();
            startWeights[index] = params.weight;
            targetWeights[index] = weightFor(index, count, selectedIndex);
        }

        // The fraction runs from 0 to 1 over 250 ms, slowing toward the end. Each weight is
        // interpolated linearly, so a weight moving from 1 to 3 is 2 at fraction 0.5.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = (float) valueAnimator.getAnimatedValue();
                for (int index = 0; index < count; index++) {
                    View tab = tabsLayout.getChildAt(index);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
                    params.weight = startWeights[index]
                            + (targetWeights[index] - startWeights[index]) * fraction;
                    tab.setLayoutParams(params);
                }
                // A relayout is requested after every frame so the changed weights are measured
                // again.
                tabsLayout.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // The entry is dropped on both cancel and end, so the map holds only animators
                // that are still running.
                SegmentedTabs.getRunningAnimators().remove(tabsLayout);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                SegmentedTabs.getRunningAnimators().remove(tabsLayout);
            }
        });
        runningAnimators.put(tabsLayout, animator);
        animator.start();
    }
}
