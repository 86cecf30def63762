/*
 * A LinearLayout used as a button, whose icon and label are children found by the tags "button"
 * (ImageView) and "text" (TextView). Colors are resolved once in the constructor. Each enable
 * method sets the enabled state, then clears or applies a fixed color filter on the icon and
 * recolors the label. Some methods also switch the background between the flat_button drawable and
 * the gray04 color. The enable methods skip missing children, but setImageResource and setText
 * need them.
 */
package net.r401.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.r401.yaruobbs.R;

public class PanelButton extends LinearLayout {

    /**
     * Label color for the enabled state in setEnabled and setTextEnabled.
     */
    private int normalTextColor;
    private int enabledTextColor;
    private int disabledTextColor;

	private int imageResId = 0;
    /**
     * Read from R.color.panel_button_text_enable, the same resource as enabledTextColor. Used for
     * the label when the background variants disable.
     */
    private int secondaryTextColor;

    public PanelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
        setColor(context);
	}
	
	public PanelButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        setColor(context);
    }

        private void setColor(Context context) {
        normalTextColor = ContextCompat.getColor(context, R.color.textColor);
        enabledTextColor = ContextCompat.getColor(context, R.color.panel_button_text_enable);
        disabledTextColor = ContextCompat.getColor(context, R.color.panel_button_text_disable);
        secondaryTextColor = ContextCompat.getColor(context, R.color.panel_button_text_enable);
    }

    /**
     * Leaves the background untouched. Disabling tints the icon through
     * ImageView.setColorFilter(int), which uses SRC_ATOP.
     */
    @Override
    public void setEnabled(boolean enabled) {

    	ImageView button = (ImageView)this.findViewWithTag("button");
    	TextView text = (TextView)this.findViewWithTag("text");

		if (enabled) {
			super.setEnabled(true);

            if (button != null)
                button.clearColorFilter();

            if (text != null) {
                text.setTextColor(normalTextColor);
            }
		} else {
            super.setEnabled(false);

            if (button != null)
			    button.setColorFilter(0xBBCCCCCC);

            if (text != null) {
                text.setTextColor(disabledTextColor);
            }
		}
    }

    /**
     * Enabling restores the flat_button drawable. Disabling replaces it with a plain gray04 color,
     * so only a later enable brings the drawable back.
     */
    public void setEnabledWithBackground(boolean enabled) {
        ImageView button = (ImageView)this.findViewWithTag("button");
        TextView text = (TextView)this.findViewWithTag("text");

        if (enabled) {
            super.setEnabled(true);

            if (button != null) {
                button.clearColorFilter();
            }

            if (text != null) {
                text.setTextColor(enabledTextColor);
            }

            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.flat_button));
        } else {
            super.setEnabled(false);

            if (button != null) {
                button.setColorFilter(0xBBCCCCCC);
            }

            if (text != null) {
                text.setTextColor(secondaryTextColor);
            }
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray04));
        }
    }

    /**
     * Changes only the enabled state and label color; the icon filter and the background stay as
     * they were.
     */
    public void setTextEnabled(boolean enabled) {
        ImageView button = (ImageView)this.findViewWithTag("button");
        TextView text = (TextView)this.findViewWithTag("text");

        if (enabled) {
            super.setEnabled(true);

            if (text != null)
                text.setTextColor(normalTextColor);
        } else {
            super.setEnabled(false);

            if (text != null)
                text.setTextColor(disabledTextColor);
        }
    }

    /**
     * Same as setEnabledWithBackground, except enabled text uses R.color.yellow.
     */
    public void setEnabledHighlighted(boolean enabled) {
        ImageView button = (ImageView)this.findViewWithTag("button");
        TextView text = (TextView)this.findViewWithTag("text");

        if (enabled) {
            super.setEnabled(true);

            if (button != null) {
                button.clearColorFilter();
            }

            if (text != null) {
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow));
            }

            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.flat_button));
        } else {
            super.setEnabled(false);

            if (button != null) {
                button.setColorFilter(0xBBCCCCCC);
            }

            if (text != null) {
                text.setTextColor(secondaryTextColor);
            }
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray04));
        }
    }

    /**
     * The "button" child must exist, or the cast view is null and this throws
     * NullPointerException.
     */
    public void setImageResource(int imageResId) {
		ImageView imageView = (ImageView)this.findViewWithTag("button");
		imageView.setImageResource(imageResId);
		this.imageResId = imageResId;
	}
	
	/**
	 * Same requirement for the "text" child.
	 */
	public void setText(int stringResId) {
		TextView textView = (TextView)this.findViewWithTag("text");
		textView.setText(stringResId);
	}

}
