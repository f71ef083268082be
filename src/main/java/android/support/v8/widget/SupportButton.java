/*
 * A Button subclass whose two constructors, for code and for inflation with attributes, pass
 * straight to Button.
 */
package android.support.v8.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SupportButton extends Button {
    public SupportButton(Context context) {
        super(context);
    }

    public SupportButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
