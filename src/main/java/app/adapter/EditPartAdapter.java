/*
 * Shows the editor's list of parts in a RecyclerView and turns taps, long presses and handle
 * gestures into calls on AaCanvasFragment. Each row's title and handle get the row position as
 * their view id at bind time, and the click handlers read that id back to tell the fragment which
 * part was hit. An int mode chosen with setMode decides the handle icon and behaviour: mode 2
 * deletes on handle click, mode 3 starts a drag on handle touch, and other values show a chevron.
 * Reordering swaps entries in the list the adapter was given, then repeats the swap in the
 * fragment.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.support.PixelConverter;

import java.util.Collections;
import java.util.List;

import synolin.AaCanvasFragment;

import touch.DragStarter;
import touch.ItemTouchListener;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.view.AAImage.CImageView;

/**
 * AA編集用ListView Adapter
 *
 */
public class EditPartAdapter extends RecyclerView.Adapter<EditPartAdapter.PartViewHolder> implements
	ItemTouchListener
{
	private final AaCanvasFragment editor;
	/**
	 * The same list object passed to the constructor, so swaps made in onItemMove are seen by the
	 * caller too.
	 */
	private final List<EditAAPart> parts;
	private final int textSize;
	private final int padding;
	private final DragStarter touchListener;
	/**
	 * Starts at 0; in this adapter only the values 2 and 3 change what the handle does.
	 */
	private int mode;

	/**
	 * Row index of the last delete request, set in blockAndDelete; -1 until the first one.
	 */
	int pendingPosition = -1;
	/**
	 * True for 500 ms after a delete is sent, and any handle click arriving in that time is
	 * dropped.
	 */
	boolean isBlocked = false;

	/**
	 * コンストラクタ
	 *
	 * @param fragment
	 *            AA編集用項目表示Fragment
	 * @param textSize
	 *            表示部フォントSIZE
	 * @param list
	 *            素材、置換、透過目隠しの項目配列
	 * @param listener
	 *            RecyclerView Adapter onTouchイベントリスナー
	 */
	public EditPartAdapter(AaCanvasFragment fragment, List<EditAAPart> list, int textSize,
		DragStarter listener)
	{
		this.mode = 0;
		this.editor = fragment;
		this.parts = list;
		this.touchListener = listener;

		this.textSize = textSize;
		// Padding comes from textSize - 2 run through PixelConverter; for textSize 14 the input is
		// 12.
		this.padding = PixelConverter.toPixels(this.textSize - 2, fragment.requireContext());
	}

	@NonNull
	@Override
	public PartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_canvas_part, parent, false);
		return new PartViewHolder(itemView);
	}

	/**
	 * 項目のクリックを編集Fragmentに渡す
	 *
	 * @param view
	 *            選択Part項目
	 */
	private void onPartClick(View view)
	{
		// The view id holds holder.getAdapterPosition(), which is set in onBindViewHolder.
		this.editor.onItemClick(view, view.getId());
	}

	/**
	 * 長押しの場合は編集or削除対象にするか問い合わせ
	 *
	 * @param view
	 *            選択Part項目
	 */
	private boolean onPartLongClick(View view)
	{
		// Returning true consumes the long press, so the title's plain click listener does not
		// also fire.
		this.editor.onItemLongClick(view.getId());
		return true;
	}

	/**
	 *
	 * @param view
	 *            操作ハンドル
	 */
	private void onHandleClick(View view)
	{
		// The handle's id is the row position set in onBindViewHolder.
		this.blockAndDelete(view.getId());
	}

	/**
	 * 操作選択項目のDrag操作開始イベント
	 *
	 * @param holder
	 *            リスト表示項目
	 * @param v
	 *            操作対象アイテム
	 * @param event
	 *            操作event
	 */
	private boolean onHandleTouch(PartViewHolder holder, View v, MotionEvent event)
	{
		// mode 3: 並べ替え
		if (mode == 3 && event.getAction() == MotionEvent.ACTION_DOWN)
		{
			touchListener.startDrag(holder);
		}
		// Returning false leaves the touch unconsumed, so the handle's click listener still runs
		// after a drag starts.
		return false;
	}

	private void blockAndDelete(int id)
	{
		if (isBlocked)
			return;

		// mode 2: 削除
		if (mode == 2)
		{
			// The block is set before deletePart is called, so a second click during the call or
			// the next 500 ms is ignored.
			isBlocked = true;

			pendingPosition = id;

			// One-shot 500 ms timer: the tick interval equals the duration, onTick does nothing,
			// and onFinish lifts the block.
			new CountDownTimer(500, 500)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
				}

				@Override
				public void onFinish()
				{
					isBlocked = false;
				}
			}.start();

			// The delete goes to the fragment; this adapter's list is not changed here.
			editor.deletePart(id);
		}
	}

	/**
	 * 項目編集モードの指定
	 *
	 * @param modeType
	 *            設定するMode
	 */
	public void setMode(int modeType)
	{
		this.mode = modeType;
		// Every row is rebound so each visible handle picks up the icon for the new mode.
		notifyDataSetChanged();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onBindViewHolder(@NonNull PartViewHolder holder, int position)
	{
		EditAAPart part = this.parts.get(position);

		// A null entry returns early, leaving a recycled row's earlier text and listeners in
		// place.
		if (part == null)
		{
			return;
		}

		if (holder.title != null)
		{
			holder.title.setTextSize(textSize);
			holder.title.setPadding(padding, padding, padding, padding);
			holder.title.setText(part.label);

			// getAdapterPosition is used rather than the position argument, and it is this value
			// that the click handlers receive.
			holder.title.setId(holder.getAdapterPosition());
			holder.title.setOnClickListener(this::onPartClick);
			holder.title.setOnLongClickListener(this::onPartLongClick);
		}

		if (holder.manipulator != null)
		{
			holder.manipulator.setId(holder.getAdapterPosition());

			// Example: mode 3 shows the drag handle and makes it visible, mode 2 shows the remove
			// icon, mode 0 the chevron.
			switch (mode)
			{
				case 3:
					holder.manipulator.setImageResource(R.drawable.ic_drag_handle_black_24dp);
					holder.manipulator.setVisibility(CImageView.VISIBLE);
					break;
				case 2:
					holder.manipulator.setImageResource(
						R.drawable.ic_remove_circle_outline_black_24dp);
					break;
				default:
					holder.manipulator.setImageResource(R.drawable.ic_chevron_right_gray_18dp);
			}

			holder.manipulator.setOnClickListener(this::onHandleClick);
			// The lambda captures this holder so startDrag receives the row being touched.
			holder.manipulator.setOnTouchListener((v, event) -> this.onHandleTouch(holder, v, event));
		}
	}

	@Override
	public int getItemCount()
	{
		return this.parts.size();
	}

	/**
	 * 項目順序の変更
	 *
	 * @param fromPosition
	 *            移動するPart
	 * @param toPosition
	 *            変更後の位置
	 */
	@Override
	public boolean onItemMove(int fromPosition, int toPosition)
	{
		// Returns false, leaving the list untouched, when either position is greater than the list
		// size.
		if (this.parts.size() < fromPosition || this.parts.size() < toPosition)
			return false;

		// The list swap, the move animation and the fragment's swapParts all use the same two
		// positions, e.g. 1 and 2.
		Collections.swap(this.parts, fromPosition, toPosition);
		this.notifyItemMoved(fromPosition, toPosition);
		this.editor.swapParts(fromPosition, toPosition);
		return true;
	}

	/**
	 * Swipe dismissal does nothing in this adapter.
	 */
	@Override
	public void onItemDismiss(int position)
	{

	}

	/**
	 * ViewHolder
	 */
	static class PartViewHolder extends RecyclerView.ViewHolder
	{
		final Integer defaultId;
		final LinearLayout container;
		final TextView title;
		final CImageView manipulator;

		/**
		 * Each child view is looked up once per inflated row; a view missing from the layout stays
		 * null, which onBindViewHolder checks.
		 */
		PartViewHolder(View view)
		{
			super(view);
			container = view.findViewById(R.id.item_container);
			title = view.findViewById(R.id.item_title);
			manipulator = view.findViewById(R.id.item_manip);
			defaultId = -1;
		}
	}
}
