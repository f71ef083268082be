package android.support.v8.animation;

/**
 * Base of the project's animators, with the listener they report to.
 */
public abstract class AnimatorCompat {

    public interface AnimatorListener {
        void onAnimationStart(AnimatorCompat animation);

        void onAnimationEnd(AnimatorCompat animation);

        void onAnimationCancel(AnimatorCompat animation);

        void onAnimationRepeat(AnimatorCompat animation);
    }
}
