/*
 * A button whose enabled state also sets its text color and background. setEnabled switches
 * between the flat_button drawable with the enabled color and a plain background_disableColor with
 * the disabled color. Both colors are resolved once at construction.
 */
package net.r401.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import net.r401.yaruobbs.R;

public class TextButton extends AppCompatButton {
	private int enabledTextColor;
    private int disabledTextColor;

    public TextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
        initColors();
    }
	
	public TextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initColors();
    }

    private void initColors() {
        enabledTextColor = ContextCompat.getColor(getContext(), R.color.panel_button_text_enable);
        disabledTextColor = ContextCompat.getColor(getContext(), R.color.panel_button_text_disable);
    }
	
    @Override
    public void setEnabled(boolean enabled) {
		if (enabled) {
			super.setEnabled(true);

			setTextColor(enabledTextColor);
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.flat_button));
		} else {
			super.setEnabled(false);

            setTextColor(disabledTextColor);
			setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_disableColor));
		}
	}

    /**
     * Enabling uses colorPrimaryDark and the selector_imageview drawable. Disabling changes only
     * the text color, leaving whatever background was set before.
     */
    public void setEnabledWithSelector(boolean enabled) {
        if (enabled) {
            super.setEnabled(true);

            setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.selector_imageview));
        } else {
            super.setEnabled(false);

            setTextColor(ContextCompat.getColor(getContext(), R.color.gray01));
        }
    }

}
