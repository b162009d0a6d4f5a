/*
 * Runnable that asks the Nastenka held by the given TextClamp to refresh its visible photos.
 */
package sms.nasems;

public class RefreshRunnable implements Runnable {
    private final TextClamp clamp;

    public RefreshRunnable(TextClamp clamp) {
        this.clamp = clamp;
    }

    @Override
    public void run() {
        clamp.nastenka.refreshVisibleImages();
    }
}
