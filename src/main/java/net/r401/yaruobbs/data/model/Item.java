/*
 * One navigation entry: the board list, a board, a thread, a post, a mark or recent list, or an
 * editor set or set list. It carries its location, paging, read-state and count fields. kind
 * drives most behaviour. resolveMode picks BBS or editor, parent gives the level above, and
 * sameThread and sameSet let SessionManager skip pushing a duplicate head. toEntry and toEditSet
 * convert it to other records, and the Parcelable code carries every field except details.
 */
package net.r401.yaruobbs.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.settings.AaMode;
import app.settings.ItemDraft;
import app.settings.SiteType;
import app.settings.SortOrder;
import app.settings.StarRating;
import app.settings.StorageKey;
import app.settings.ViewType;

@SuppressWarnings("WeakerAccess")
public final class Item implements Parcelable
{
	public        String   memo;
	/**
	 * SessionManager.readLastItem treats an id of 0 as nothing found.
	 */
	public        long     id;
	public        String   name;
	/**
	 * updateScore treats this as seconds, whereas EditAASet.toItem stores milliseconds here.
	 */
	public        Long     timestamp;
	public        StorageKey     kind;
	public        SiteType siteType;
	public        String   boardUrl;
	public        String   category;
	public        String   boardId;
	public        String   threadId;
	public        Long     lastRead;
	public        Long     lastWritten;
	//   Sort options
	public        SortOrder   sortKey;
	public        Integer  page;
	public        Integer  pages;
	public        String   extra;
	//   Mark
	public        StarRating mark;
	public        int      readState;
	//   Counts
	public        Integer  line;
	public        Integer  scrollIndex;
	public        Integer  oldCount;
	public        Integer  posts;
	public        AaMode   viewType;
	/**
	 * Set only by updateScore and read through getScore. It is parcelled and copied with the other
	 * fields.
	 */
	private       float    score;

	public Boolean unread;

	public Integer count;
	public long    position;
	public String  key;
	public Integer size;
	public String  note;

	/**
	 * Not parcelled. copy shares this object, while resetAs and the constructors create a new one.
	 */
	public ItemDetails details;

	/**
	 * sortKey is the first of the kind's sort options, so that list must not be empty or get(0)
	 * throws.
	 */
	public Item(StorageKey storyType)
	{
		this.id = 0;
		this.name = "";
		this.timestamp = 0L;
		this.kind = storyType;
		this.siteType = SiteType.NULL;
		this.boardUrl = "";
		this.category = "";
		this.boardId = "";
		this.threadId = "";
		this.lastRead = 0L;
		this.lastWritten = 0L;

		this.sortKey = storyType.getSortOptions()
			.get(0);
		this.page = this.pages = 1;
		this.extra = "";

		this.mark = StarRating.MARK0;
		this.readState = 0;
		this.line = 0;
		this.scrollIndex = 0;
		this.oldCount = 0;
		this.posts = 0;
		this.viewType = AaMode.AUTO;
		this.score = 0f;

		this.count = 0;
		this.position = 0L;
		this.key = "";
		this.size = 0;
		this.note = "";
		this.unread = false;
		this.details = new ItemDetails();
	}

	public Item() // 　デフォルトコンストラクタ
	{
		this.id = 0;
		this.name = "";
		this.timestamp = 0L;
		this.kind = StorageKey.BBSes;
		this.siteType = SiteType.NULL;
		this.boardUrl = "";
		this.category = "";
		this.boardId = "";
		this.threadId = "";
		this.lastRead = 0L;
		this.lastWritten = 0L;

		// The default kind BBSes gets SortOrder.NULL rather than BBSes' first sort option.
		this.sortKey = SortOrder.NULL;
		this.page = this.pages = 1;
		this.extra = "";

		this.mark = StarRating.MARK0;
		this.readState = 0;
		this.line = 0;
		this.scrollIndex = 0;
		this.oldCount = 0;
		this.posts = 0;
		this.viewType = AaMode.AUTO;
		this.score = 0f;

		this.count = 0;
		this.position = 0L;
		this.key = "";
		this.size = 0;
		this.note = "";
		this.unread = false;
		this.details = new ItemDetails();
	}

	/**
	 * details are not parcelled, so a new empty ItemDetails replaces them. The read order must
	 * match writeToParcel, with pages read before page.
	 */
	protected Item(Parcel in)
	{
		id = in.readLong();
		name = in.readString();
		timestamp = in.readLong();
		kind = StorageKey.fromKey(in.readString());
		siteType = SiteType.fromValue(in.readInt());
		boardUrl = in.readString();
		category = in.readString();
		boardId = in.readString();
		threadId = in.readString();
		lastRead = in.readLong();
		lastWritten = in.readLong();
		sortKey = SortOrder.fromKey(in.readString());
		pages = in.readInt();
		page = in.readInt();
		extra = in.readString();
		mark = StarRating.fromKey(in.readInt());
		readState = in.readInt();
		line = in.readInt();
		scrollIndex = in.readInt();
		oldCount = in.readInt();
		posts = in.readInt();
		viewType = AaMode.fromValue(in.readInt());
		score = in.readFloat();
		count = in.readInt();
		position = in.readLong();
		key = in.readString();
		size = in.readInt();
		note = in.readString();
		unread = in.readInt() == 1;
		details = new ItemDetails();
	}

	//region Utilities
	public ViewType resolveMode()
	{
		// Mark, recent, board, thread and post kinds, and NULL or any unlisted kind, belong to
		// BBS. Set lists and sets belong to EDITOR. SessionManager.push drops items whose mode
		// differs from the current one.
		switch(kind)
		{
			case MARK1:
			case MARK2:
			case MARK3:
			case MARK4:
			case MARK5:
			case MARK6:
			case RECENT_POST:
			case RECENT_READ:
			case BBS:
			case BBSes:
			case THREAD:
			case POST:
				return ViewType.BBS;
			case SetList:
			case AAStorySetList:
			case TextStorySetList:
			case AAPaletteSetList:
			case AAWebSetList:
			case AALocalSetList:
			case AAStorySet:
			case TextStorySet:
			case AAPaletteSet:
			case AALocalSet:
			case AAWebSet:
				return ViewType.EDITOR;
			case NULL:
			default:
				return ViewType.BBS;
		}
	}

	/**
	 * Only six fields carry over: name becomes title, lastRead becomes accessedAt and timestamp
	 * becomes updatedAt.
	 */
	public ItemDraft toEntry()
	{
		ItemDraft newEntry = new ItemDraft();
		newEntry.id = id;
		newEntry.title = name;
		newEntry.siteType = siteType;
		newEntry.boardUrl = boardUrl;
		newEntry.accessedAt = lastRead;
		newEntry.updatedAt = timestamp;

		return newEntry;
	}

	/**
	 * A shallow copy: details is the same object, so changing it through the copy changes the
	 * original.
	 */
	public Item copy()
	{
		Item newItem = new Item();
		newItem.id = id;
		newItem.name = name;
		newItem.timestamp = timestamp;
		newItem.kind = kind;
		newItem.siteType = siteType;
		newItem.boardUrl = boardUrl;
		newItem.category = category;
		newItem.boardId = boardId;
		newItem.threadId = threadId;
		newItem.lastRead = lastRead;
		newItem.lastWritten = lastWritten;

		newItem.sortKey = sortKey;
		newItem.pages = pages;
		newItem.page = page;
		newItem.extra = extra;

		newItem.mark = mark;
		newItem.readState = readState;
		newItem.line = line;
		newItem.scrollIndex = scrollIndex;
		newItem.oldCount = oldCount;
		newItem.posts = posts;
		newItem.viewType = viewType;
		newItem.score = score;

		newItem.count = this.count;
		newItem.position = this.position;
		newItem.key = this.key;
		newItem.size = this.size;
		newItem.note = this.note;
		newItem.unread = this.unread;
		newItem.details = this.details;

		return newItem;
	}

	/**
	 * Only the three kinds below keep their type. AALocalSet, AAWebSet and every other kind become
	 * AAStorySet, so an AAWebSet item comes back from toItem as AAStorySet.
	 */
	public EditAASet toEditSet()
	{
		EditAASet set = new EditAASet();
		set.setId = id;
		set.name = name;
		set.line = line;
		set.createdAt = timestamp;

		StorageKey stype = StorageKey.AAStorySet;
		switch(this.kind)
		{
			case AAStorySet:
				stype = StorageKey.AAStorySet;
				break;
			case TextStorySet:
				stype = StorageKey.TextStorySet;
				break;
			case AAPaletteSet:
				stype = StorageKey.AAPaletteSet;
				break;
			case AALocalSet:
			case AAWebSet:
			default:
				break;
		}

		set.type = stype;

		return set;
	}

	/**
	 * Matches on location, site, kind and extra, not on id or page. this's string fields are
	 * called with equals, so they must not be null.
	 */
	public boolean sameThread(Item other)
	{
		return this.category.equals(other.category) && this.boardId.equals(other.boardId) && this.threadId.equals(
			other.threadId) && this.siteType == other.siteType && kind == other.kind && extra.equals(other.extra);
	}

	/**
	 * Matches on key, kind, id and extra. Like sameThread, this's key and extra must not be null.
	 */
	public boolean sameSet(Item other)
	{
		return this.key.equals(other.key) && kind == other.kind && id == other.id && extra.equals(other.extra);
	}

	/**
	 * Same as copy, but with mark and readState cleared. The returned item still shares details
	 * with this one.
	 */
	public Item copyReset()
	{
		Item i = copy();
		i.mark = StarRating.MARK0;
		i.readState = 0;

		return i;
	}

	/**
	 * siteType, boardUrl, category, boardId and threadId are kept, so parent() can go up a level without
	 * losing the location.
	 */
	public void resetAs(StorageKey type)
	{
		this.id = 0;
		this.name = "";
		this.timestamp = 0L;
		this.kind = type;
		this.lastRead = 0L;
		this.lastWritten = 0L;

		this.sortKey = type.getSortOptions()
			.get(0);
		this.page = this.pages = 1;
		this.extra = "";

		this.mark = StarRating.MARK0;
		this.readState = 0;
		this.line = 0;
		this.scrollIndex = 0;
		this.oldCount = 0;
		this.posts = 0;
		this.viewType = AaMode.AUTO;
		this.score = 0f;

		this.count = 0;
		this.position = 0L;
		this.key = "";
		this.size = 0;
		this.note = "";
		this.unread = false;
		this.details = new ItemDetails();
	}

	public Item parent()
	{
		// Example: a POST copy is reset to THREAD and a THREAD copy to BBS, both keeping their
		// board and thread ids. AALocalSet goes to AALocalSetList, the other editor kinds go to a
		// fresh SetList root, and everything else goes to a fresh BBSes root.
		switch(this.kind)
		{
			case AALocalSet:
				Item setList = this.copy();
				setList.resetAs(StorageKey.AALocalSetList);
				return setList;
			case AAStorySet:
			case AAWebSet:
			case TextStorySet:
			case AAPaletteSet:
			case AAStorySetList:
			case TextStorySetList:
			case AAPaletteSetList:
			case AAWebSetList:
			case AALocalSetList:
				return new Item(StorageKey.SetList);
			case POST:
				Item thread = this.copy();
				thread.resetAs(StorageKey.THREAD);
				return thread;
			case THREAD:
				Item board = this.copy();
				board.resetAs(StorageKey.BBS);
				return board;
			case RECENT_POST:
			case RECENT_READ:
			case MARK1:
			case MARK2:
			case MARK3:
			case MARK4:
			case MARK5:
			case MARK6:
			case BBSes:
			case NULL:
			case BBS:
				return new Item(StorageKey.BBSes);

			default:
				return new Item(StorageKey.BBSes);
		}
	}

	public void updateScore(long nowMillis)
	{
		// Gives the posts per day since timestamp. Example: 120 posts and an age of 172800 seconds
		// (2 days) give 60. Only an age of exactly 0 maps to 0, which avoids dividing by zero.
		long age = (nowMillis / 1000L - this.timestamp);
		float timesincetimestamp = (age / 60f / 60f / 24f);
		if(timesincetimestamp == 0f)
		{
			this.score = 0f;
		}
		else
		{
			this.score = (float)this.posts / timesincetimestamp;
		}
	}

	/**
	 * Returns the float boxed as a Float.
	 */
	public Float getScore()
	{
		return this.score;
	}
	//endregion

	//region Implemention for Parcelable

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Must stay in the same order as the Parcel constructor, with pages before page. details
		// is not written.
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeLong(timestamp);
		dest.writeString(kind.getKey());
		dest.writeInt(siteType.getValue());
		dest.writeString(boardUrl);
		dest.writeString(category);
		dest.writeString(boardId);
		dest.writeString(threadId);
		dest.writeLong(lastRead);
		dest.writeLong(lastWritten);
		dest.writeString(sortKey.getKey());
		dest.writeInt(pages);
		dest.writeInt(page);
		dest.writeString(extra);
		dest.writeInt(mark.getKey());
		dest.writeInt(readState);
		dest.writeInt(line);
		dest.writeInt(scrollIndex);
		dest.writeInt(oldCount);
		dest.writeInt(posts);
		dest.writeInt(viewType.getKey());
		dest.writeFloat(score);
		dest.writeInt(count);
		dest.writeLong(position);
		dest.writeString(key);
		dest.writeInt(this.size);
		dest.writeString(note);
		dest.writeInt(unread ? 1 : 0);
	}

	public static final Creator<Item> CREATOR = new Creator<Item>()
	{
		@Override
		public Item createFromParcel(Parcel in)
		{
			return new Item(in);
		}

		@Override
		public Item[] newArray(int size)
		{
			return new Item[size];
		}
	};

}
//endregion
