/*
 * Linearly interpolates between two numbers as floats: start plus fraction times the difference,
 * boxed as a Float.
 */
package android.support.v8.animation;

public class FloatEvaluatorCompat implements TypeEvaluatorCompat<Number> {
    @Override
    public Float evaluate(float fraction, Number startValue, Number endValue) {
        float startFloat = startValue.floatValue();
        return Float.valueOf((endValue.floatValue() - startFloat) * fraction + startFloat);
    }
}
