/*
 * Shows grouped web search results in an ExpandableListView, with group headers from data.filters
 * and child rows from data.itemGroups. Group rows are recycled through a tag holder, but child
 * rows are inflated fresh on each call, using a folder or item layout chosen by the Item's kind.
 * Binding a child fills in missing title text through ItemFormatter, sets padding, icon and
 * subtitle by kind, and reads the item's mark from HistoryDatabase to pick the star icon. Tapping
 * the mark toggles it on the item and passes the item to the fragment through itemCallbackMark.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.nortator.NortaTorFragment2;
import app.board.ItemFormatter;
import app.history.HistoryDatabase;
import app.settings.ListState;
import app.settings.StarRating;
import app.settings.StorageKey;
import app.settings.StringBooleanPair;
import app.support.Logger;
import app.support.PixelConverter;

import java.util.ArrayList;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;

/**
 * Web検索結果の表示用Adapter
 *
 */
public class WebExpandableAdapter extends BaseExpandableListAdapter
{

	/**
	 * Log tag used by the mark listener.
	 */
	private final static String TAG = "d";
	private final NortaTorFragment2 fragment;
	private final LayoutInflater inflater;
	/**
	 * Queried once per child bind for the stored mark of the item's id.
	 */
	private final HistoryDatabase repository;
	/**
	 * textSize - 2 converted by PixelConverter; list rows use it on all sides, other rows halve
	 * the top and bottom.
	 */
	private final int padding;
	private final Context context;
	private final int textSize;
	/**
	 * Held by reference; filters and itemGroups are read with the same group index.
	 */
	private final ListState data;

	/**
	 * コンストラクタ
	 *
	 * @param fragment
	 *            親Fragment
	 * @param data
	 *            AA選択表示
	 * @param fontSize
	 *            フォントのpx指定
	 */
	public WebExpandableAdapter(NortaTorFragment2 fragment, ListState data, int fontSize)
	{
		this.context = fragment.requireContext();
		this.fragment = fragment;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.textSize = fontSize;

		this.padding = PixelConverter.toPixels(this.textSize - 2, this.context);
		this.repository = HistoryDatabase.getInstance(fragment.getContext());

		this.data = data;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		if (groupPosition < data.itemGroups.size())
		{
			return data.itemGroups.get(groupPosition).get(childPosition);
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int group, int child, boolean isLastChild, View view,
		ViewGroup parent)
	{
		// The group index is checked against filters, though the list itself is read from
		// itemGroups.
		if (data.filters.size() <= group)
			return view;

		final ArrayList<Item> list = data.itemGroups.get(group);
		if (list == null)
			return view;

		final Item item = list.get(child);

		if (item == null)
			return view;

		ChildHolder holder;

		// convertViewは再利用せず毎回生成する
		if (item.kind.isWebOrLocalList())
		{
			// Because convertView is not reused, each row always gets the layout for this item's
			// kind, folder or item.
			view = inflater.inflate(R.layout.list_aa_web_selector1_folder, null);
		}
		else
		{
			view = inflater.inflate(R.layout.list_aa_web_selector1_item, null);
		}

		holder = new ChildHolder();

		holder.container = view.findViewById(R.id.item_list_linear);
		holder.icon = view.findViewById(R.id.item_icon);
		holder.title = view.findViewById(R.id.item_title);
		holder.line1 = view.findViewById(R.id.item_line1);
		holder.mark = view.findViewById(R.id.item_mark);
		holder.nextArrow = view.findViewById(R.id.item_next);

		// The holder is still stored in the tag even though child views are not reused.
		view.setTag(holder);

		// Formatting runs when the title is empty or hidden is set, then hidden is cleared, so an
		// item that has a title is not formatted again on later binds.
		if (item.details.title.isEmpty() || item.details.hidden)
		{
			// List kinds get only a tag, set kinds a tag and date, and all other kinds the update
			// date.
			if (item.kind.isWebOrLocalList())
			{
				ItemFormatter.bindTag(item, context);
			}
			else if (item.kind.isLocalOrWebSet())
			{
				ItemFormatter.bindTagAndDate(item, context);
			}
			else
			{
				ItemFormatter.bindUpdateDate(item, context);
			}

			item.details.hidden = false;
		}

		if (holder.container != null)
		{
			if (item.kind.isWebOrLocalList())
			{
				holder.container.setPadding(padding, padding, padding, padding);
			}
			else
			{
				// Example: padding 12 gives 12 on every side for list rows and 12 left and right
				// with 6 top and bottom otherwise; odd values round down.
				holder.container.setPadding(padding, padding / 2, padding, padding / 2);
			}
		}

		if (holder.title != null)
		{

			holder.title.setTextSize(this.textSize);
			holder.title.setText(item.details.title);
		}

		if (holder.line1 != null)
		{
			// An empty subtitle hides the second line; otherwise it is shown 2 units smaller than
			// the title.
			if (item.details.subtitle.isEmpty())
			{
				holder.line1.setVisibility(View.GONE);
			}
			else
			{
				holder.line1.setTextSize(this.textSize - 2);
				holder.line1.setText(item.details.subtitle);
				holder.line1.setVisibility(View.VISIBLE);
			}
		}

		if (holder.icon != null)
		{
			// Only AAWebSet rows show the letter icon, 12 units larger than textSize; every other
			// kind hides it.
			if (item.kind == StorageKey.AAWebSet)
			{
				holder.icon.setTextSize(this.textSize + 12);
				holder.icon.setText("P");
			}
			else
			{
				holder.icon.setVisibility(View.GONE);
			}
		}

		if (holder.mark != null)
		{
			// A new listener is made on each bind, tied to this row's Item.
			holder.mark.setOnClickListener(new MarkClickListener(item));

			// The stored mark overwrites the item's in-memory mark on each bind, so the icon shows
			// what the database returns for item.id.
			Item stored = repository.getAAWebItem(item.id);
			item.mark = stored.mark;
			holder.mark.setImageResource(stored.mark.getSmallIcon());
		}

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		if (groupPosition < data.itemGroups.size())
		{
			return data.itemGroups.get(groupPosition).size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		if (groupPosition < data.itemGroups.size())
		{
			return data.itemGroups.get(groupPosition);
		}
		return null;
	}

	@Override
	public int getGroupCount()
	{
		if (data != null && data.filters != null)
		{
			return data.filters.size();
		}
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	/**
	 * Group ListView 表示更新
	 *
	 * @param section
	 *            分類項目
	 * @param view
	 *            選択項目View
	 * @param parent
	 *            親View
	 * @return view
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int section, boolean isExpanded, View view, ViewGroup parent)
	{
		// An out-of-range section or null filter returns the passed view, which may be null.
		if (data.filters.size() <= section)
			return view;

		final StringBooleanPair filter = data.filters.get(section);

		if (filter == null)
			return view;

		GroupHolder holder;

		//convertViewはlistviewの使いまわし用（通常移動で表示枠に出てしまったやつの再利用って意味）
		if (view != null)
		{
			// A recycled group view carries the GroupHolder stored in its tag below.
			holder = (GroupHolder) view.getTag();
		}
		else
		{
			view = inflater.inflate(R.layout.list_eindex_group, null);

			holder = new GroupHolder();
			holder.title = view.findViewById(R.id.item_title);

			view.setTag(holder);
		}
		// Text and size are set after both branches so reused and new rows are treated alike.
		holder.title.setText(filter.name);
		holder.title.setTextSize(this.textSize);
		return view;
	}

	/**
	 * Group View ViewHolder
	 */
	static class GroupHolder
	{
		TextView title;
	}

	/**
	 * Child View ViewHolder
	 */
	static class ChildHolder
	{
		LinearLayout container;
		TextView icon;
		TextView title;
		TextView line1;
		ImageView nextArrow;
		ImageView mark;
	}

	/**
	 * Markアイコンのクリックリスナー
	 *
	 */
	private class MarkClickListener implements View.OnClickListener
	{

		/**
		 * The item this row was bound with; the toggle changes its mark field directly.
		 */
		private final Item item;

		/**
		 * Mark ClickListener
		 */
		private MarkClickListener(Item item)
		{
			this.item = item;
		}

		@Override
		public void onClick(View view)
		{
			Logger.logTagged(TAG, "ITEM Mark CLICK: " + item.name + " ");

			// Only MARK1 turns off; every other mark, MARK0 included, becomes MARK1.
			item.mark = (item.mark == StarRating.MARK1) ? StarRating.MARK0
				: StarRating.MARK1;
			// The fragment gets the updated item first, then the clicked icon is changed directly
			// without refreshing the list.
			fragment.itemCallbackMark(item);
			((ImageView) view).setImageResource(item.mark.getSmallIcon());
		}
	}
}
