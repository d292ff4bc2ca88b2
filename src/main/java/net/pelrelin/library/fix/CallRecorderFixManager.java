/*
 * Wraps static CallRecorderFix calls in one shared instance, with fixed pauses on the calling
 * thread: startFixDelayed sleeps 300 ms after starting, and stopFixDelayed sleeps 120 ms before
 * stopping.
 */
package net.pelrelin.library.fix;

public class CallRecorderFixManager {

    public static CallRecorderFixManager getInstance() {
        return InstanceHolder.instance;
    }

    public void startFixDelayed(final int source) {
        CallRecorderFix.startFix(source);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void loadFix() {
        CallRecorderFix.load();
    }

    public void stopFixDelayed() {
        try {
            Thread.sleep(120);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        CallRecorderFix.stopFix();
    }

    // Lazily initialized singleton holder
    static final class InstanceHolder {
        /**
         * Built on the first getInstance call, when the JVM initializes this holder class, which
         * makes the creation thread-safe without locking.
         */
        static final CallRecorderFixManager instance = new CallRecorderFixManager();
    }
}
