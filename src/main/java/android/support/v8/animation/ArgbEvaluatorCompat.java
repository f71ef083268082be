/*
 * Blends two packed ARGB colour ints by fraction, interpolating alpha, red, green and blue
 * separately and then repacking them into one int.
 */
package android.support.v8.animation;

public class ArgbEvaluatorCompat implements TypeEvaluatorCompat {
    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        int startInt = (Integer) startValue;
        int startA = (startInt >> 24) & 255;
        int startR = (startInt >> 16) & 255;
        int startG = (startInt >> 8) & 255;
        int startB = startInt & 255;
        int endInt = (Integer) endValue;
        int endA = (endInt >> 24) & 255;
        int endR = (endInt >> 16) & 255;
        int endG = (endInt >> 8) & 255;
        int endB = endInt & 255;
        // Each channel is cast to int, which truncates toward zero; for example, blue going from 0
        // to 255 at fraction 0.5 gives 127.
        return (int) ((endB - startB) * fraction + startB)
                | ((int) ((endA - startA) * fraction + startA) << 24)
                | ((int) ((endR - startR) * fraction + startR) << 16)
                | ((int) ((endG - startG) * fraction + startG) << 8);
    }
}
