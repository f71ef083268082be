/*
 * Animates one float property of a target by reflection. The constructor looks up the public float
 * setter right away, so a missing property fails in ofFloat and not on the first frame. A
 * ValueAnimator runs only the fraction from 0 to 1. start fixes the start and end values, reading
 * the getter only when a single value was given. Each frame then maps the fraction through the
 * shared evaluator and calls the setter. Listeners added to the wrapper get the framework
 * callbacks with the wrapper passed as the animation.
 */
package android.support.v8.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v8.util.NoSuchPropertyExceptionCompat;

import java.lang.reflect.Method;

/**
 * Animates a float property of a target through its setter, such as "alpha" through setAlpha.
 * With a single value the animation runs from the property's current value, read through its
 * getter. Timing comes from a ValueAnimator; values come from FloatEvaluatorCompat.
 */
public class ObjectAnimatorCompat extends AnimatorCompat {
    private static final FloatEvaluatorCompat EVALUATOR = new FloatEvaluatorCompat();

    private final Object target;
    private final String property;
    private final Method setter;
    private final float[] values;
    /**
     * Carries timing and fraction only; the property values are chosen in start, so setDuration
     * and listeners act on this animator.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    private ObjectAnimatorCompat(Object target, String propertyName, float... values) {
        this.target = target;
        // Upper-cases the first letter, so "alpha" becomes "Alpha" and gives setAlpha and
        // getAlpha; an empty name throws here from charAt.
        this.property = Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
        // getMethod finds only public methods, inherited ones included, and needs an exact float
        // parameter, so a setter taking a Float or a double is not found.
        this.setter = method("set" + property, float.class);
        this.values = values;
    }

    /**
     * Throws NoSuchPropertyExceptionCompat when the target has no such float setter.
     */
    public static ObjectAnimatorCompat ofFloat(Object target, String propertyName, float... values) {
        return new ObjectAnimatorCompat(target, propertyName, values);
    }

    /**
     * Returns this, so ofFloat(...).setDuration(...) can be chained.
     */
    public ObjectAnimatorCompat setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public void addListener(final AnimatorListener listener) {
        // Each framework callback is passed on with this wrapper in place of the inner
        // ValueAnimator.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(ObjectAnimatorCompat.this);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(ObjectAnimatorCompat.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel(ObjectAnimatorCompat.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat(ObjectAnimatorCompat.this);
            }
        });
    }

    public void start() {
        // With two or more values the first is the start and the last the end, and any values
        // between are ignored. With one value the current value comes from the getter, so
        // ofFloat(view, "alpha", 0f) on a view at 1 runs from 1 to 0. The getter's boxed result is
        // cast to Float.
        final Float start = values.length > 1 ? values[0] : (Float) invoke(method("get" + property));
        final Float end = values[values.length - 1];
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame hands the animated fraction, start and end to the evaluator and gives
                // the result to the cached setter.
                invoke(setter, EVALUATOR.evaluate(animation.getAnimatedFraction(), start, end));
            }
        });
        animator.start();
    }

    private Method method(String name, Class<?>... parameters) {
        try {
            return target.getClass().getMethod(name, parameters);
        } catch (NoSuchMethodException e) {
            // The message names the capitalised property and the target class, not the full method
            // name.
            throw new NoSuchPropertyExceptionCompat("No property " + property + " on " + target.getClass().getName());
        }
    }

    private Object invoke(Method method, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (Exception e) {
            // Every failure of the reflective call, including an exception thrown inside the
            // setter or getter, becomes the property exception and keeps only the message.
            throw new NoSuchPropertyExceptionCompat(e.getMessage());
        }
    }
}
