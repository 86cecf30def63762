/*
 * Hosts an inflated AsciiArtTextView and forwards text, typeface and size to it. Taps and long
 * presses on this container go through a GestureDetector and are replayed as a click or long-click
 * on the inner text view. On each draw, fitTextSize tries sizes from maxTextSize down to
 * minTextSize, measures the widest line at each snapped size, and applies the first one that fits
 * within availableWidth.
 */
package net.r401.yaruobbs.view.size16px;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import net.r401.yaruobbs.R;

import app.priledor.TextWidth;


public class AsciiArtScrollTextView extends LinearLayout {
	private float scaledDensity;
	private Resources resources;
	private LayoutInflater layoutInflater;
	private AsciiArtTextView textView;

	// 自動の文字サイズ変更に関する変数群
	private float availableWidth;
	private int minTextSize;
	private int maxTextSize;

	// 長押しメニューを出すためのジェスチャー対応
	private GestureDetector gestureDetector;

	/**
	 * onTouchEvent feeds the detector, which replays the gesture on textView so that view's own
	 * click and long-click handlers respond.
	 */
	private void initGestures(Context context) {
	    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

	        @Override
	        public void onLongPress(MotionEvent e) {
	            if (textView != null) {
	                textView.performLongClick();
	            }
	        }

	        @Override
	        public boolean onSingleTapUp(MotionEvent e) {
	            if (textView != null) {
	                textView.performClick();
	            }
	            return false;
	        }
	    });
	}
	
	
	/**
	 * Scales by scaledDensity, then steps down to a multiple of 16 with 16 as the floor: 20 at
	 * density 2.0 gives 40, then 32, and 5 gives 10, then 16.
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

	public AsciiArtScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(attrs, 0);
	    initGestures(context);
	}

	public AsciiArtScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(attrs, defStyle);
	    initGestures(context);
	}
	private void initViews(AttributeSet attrs, int defStyle) {

		resources = getContext().getResources();
		layoutInflater = LayoutInflater.from(getContext());

		// Inflating with this as root attaches the layout's children here, so textView must be
		// found inside the inflated result.
		View inflatedView = layoutInflater.inflate(R.layout.asciiart_scroll_textview, this);
		textView = inflatedView.findViewById(R.id.item_aa_body);

		// スケールするピクセル数の取得
		scaledDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
	}

	private void fitTextSize() {

		// 最小と最大が同じなら調整しなくてよい
		if (minTextSize == maxTextSize) {
			return;
		}
		if (textView == null) {
			return;
		}

		// ゆっくりと自動で設定する
		int newSize = maxTextSize;

		String text = textView.getText().toString();
		Typeface typeface = textView.getTypeface();

		while (newSize > minTextSize) {
			// 最大の文字サイズで折り返さずに表示できるか試す。
			float tryTextSize = snapTextSize(newSize);
			// This is the width of the widest line in pixels at the snapped size.
			float tryWidth = TextWidth.measureMaxWidth(text, typeface, tryTextSize);

			// 幅に収まるなら終了
			if (tryWidth + (newSize * 16.0F) < availableWidth) {
				// The already snapped pixel value goes to AsciiArtTextView.setTextSize, which
				// multiplies it by the density and snaps it again.
				setTextSize(tryTextSize);
				return;
			}

			// ダメなら小さくして試す
			newSize -= 1;
		}

		// 最小まで小さくしてもダメなら最小サイズにする
		setTextSize(minTextSize);


	}


	@Override
	public void onDraw(Canvas canvas) {

		// サイズの自動設定
		fitTextSize();
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// タップと長押しを検出する
		gestureDetector.onTouchEvent(event);
	    return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
	    super.performClick();
	    // Always reports the click as handled, whatever the superclass listeners do.
	    return true;
	}



	public void setText(String text) {
		textView.setText(text);
	}

	public void setTextSize(float size) {
		textView.setTextSize( size);
	}

	public void setTypeface(Typeface tf) {
		textView.setTypeface(tf);
	}
}
