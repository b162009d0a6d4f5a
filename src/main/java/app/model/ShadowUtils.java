/*
 * Gives views a rounded, translucent drop shadow through the Android elevation and outline APIs.
 * applyShadow drops null views and devices below API 21. It then calls applyShadowApi21, which
 * sets the elevation, a rounded outline with the given alpha and, from API 28, black shadow
 * colours with the same alpha. Sizes are given in dp and converted to pixels.
 */
package app.model;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

public class ShadowUtils {

    public static void applyDefaultShadow(View target) {
        applyShadow(target, 10f, 0.4, 12f);
    }

    public static void applyShadow(View target, float elevationDp, double alphaTransparent, float corderDp) {

        if (target == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        applyShadowApi21(target, elevationDp, alphaTransparent, corderDp);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyShadowApi21(View target, float elevationDp, double alphaTransparent, float corderDp) {

        final int cornerRadius = sms.nasems.NasemsUtils.dpToPx(corderDp);

        // Alpha is clamped to 0 to 1 because Outline.setAlpha expects that range. For example, 1.5
        // becomes 1.0 and -0.2 becomes 0.0.
        float alphaValue = (float) clampUnit(alphaTransparent);

        target.setElevation(sms.nasems.NasemsUtils.dpToPx(elevationDp));
        // Resetting translationZ leaves the elevation alone to set the shadow depth.
        target.setTranslationZ(0f);

        // Without clipping, content outside the rounded outline still draws, and the outline only
        // shapes the shadow.
        target.setClipToOutline(false);

        target.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The view's size is read at each outline request, so the shape follows later
                // resizes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                outline.setAlpha(alphaValue);
            }
        });

        if (Build.VERSION.SDK_INT >= 28) {
            // Example: alpha 0.4 gives (int)(0.4 × 255) = 102 as the colour's alpha byte.
            final int alphaByte = (int) (clampUnit(alphaTransparent) * 255.0);
            final int shadowBlack = Color.argb(alphaByte, 0, 0, 0);

            target.setOutlineAmbientShadowColor(shadowBlack);
            target.setOutlineSpotShadowColor(shadowBlack);
        }

        // Posted so the outline is rebuilt once the view has been laid out with its real size.
        target.post(new Runnable() {
            @Override
            public void run() {
                target.invalidateOutline();
                target.invalidate();
            }
        });
    }

    public static double clampUnit(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
