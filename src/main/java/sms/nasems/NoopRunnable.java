/*
 * Runnable whose run does nothing; TextClamp queues one on the UI thread.
 */
package sms.nasems;

public class NoopRunnable implements Runnable {
    private final TextClamp clamp;

    public NoopRunnable(TextClamp clamp) {
        this.clamp = clamp;
    }

    @Override
    public void run() {


    }
}
