/*
 * Text view that turns every text-size request into a pixel size that is a multiple of 16 and at
 * least 16, whatever unit the caller asks for.
 */
package net.r401.yaruobbs.view.size16px;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AsciiArtTextView extends AppCompatTextView {
	private int scaledDensityRounded;
	private float scaledDensity;

	public boolean sizeLocked=false;

	public AsciiArtTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public AsciiArtTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	/**
	 * Scales by scaledDensity, then rounds down to a multiple of 16 with a floor of 16: 18 at
	 * density 3.0 gives 54, then 48.
	 */
	private float snapTextSize(float wantedSize) {


		float pixelSize = Math.round(wantedSize*scaledDensity);
		
		// 16pxの倍数を選択する
		while (pixelSize > 16) {
			if (pixelSize %16 == 0) {
				break;
			}
			pixelSize -= 1;
		}
		if (pixelSize <= 16) {
			pixelSize = 16;
		}
		return pixelSize;
	}

	private void setup(Context context) {
		// スケールするピクセル数の取得
		scaledDensityRounded = Math.round(context.getResources().getDisplayMetrics().scaledDensity);
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, snapTextSize(size));
	}

	@Override
	public void setTextSize(int unit, float size) {
		// The unit argument is ignored, and size is always treated as a value to scale by
		// scaledDensity.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, snapTextSize(size));
	}



}
