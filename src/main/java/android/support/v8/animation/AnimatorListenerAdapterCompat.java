/*
 * Gives every AnimatorCompat.AnimatorListener callback an empty body, so a subclass overrides only
 * the events it handles and ignores the rest.
 */
package android.support.v8.animation;

public abstract class AnimatorListenerAdapterCompat implements AnimatorCompat.AnimatorListener {
    @Override
    public void onAnimationCancel(AnimatorCompat animation) {
    }

    @Override
    public void onAnimationEnd(AnimatorCompat animation) {
    }

    @Override
    public void onAnimationRepeat(AnimatorCompat animation) {
    }

    @Override
    public void onAnimationStart(AnimatorCompat animation) {
    }
}
