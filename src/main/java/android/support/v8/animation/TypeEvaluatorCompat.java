/*
 * Computes a value of type T between two endpoints for a given fraction.
 */
package android.support.v8.animation;

public interface TypeEvaluatorCompat<T> {
    T evaluate(float fraction, T startValue, T endValue);
}
