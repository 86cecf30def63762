/*
 * Record of one editor set: its id, name, line position, creation time in milliseconds and type.
 * It is parcelled field by field, and toItem turns it into an Item so the set can sit on the
 * session's editor stack.
 */
package net.r401.yaruobbs.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.settings.AaMode;
import app.settings.StorageKey;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class EditAASet implements Parcelable
{
	public long      setId;
	public String    name;
	public int       line;
	public long      createdAt;
	public StorageKey      type;

	public EditAASet()
	{
		setId = 0;
		name = "";
		line = 0;
		// A new set is stamped with the current time in milliseconds and defaults to the
		// AAStorySet type.
		createdAt = System.currentTimeMillis();
		type = StorageKey.AAStorySet;
	}

	protected EditAASet(Parcel in)
	{
		setId = in.readLong();
		name = in.readString();
		line = in.readInt();
		createdAt = in.readLong();
		// The type travels as its string key and is mapped back with StorageKey.fromKey.
		type = StorageKey.fromKey(in.readString());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(setId);
		dest.writeString(name);
		dest.writeInt(line);
		dest.writeLong(createdAt);
		dest.writeString(type.getKey());
	}

	// line becomes Item.line and createdAt becomes timestamp. Item.toEditSet maps them back. Only
	// TextStorySet is shown as TEXT; every other type is shown as AA.
	public Item toItem()
	{
		Item item = new Item();
		item.id = setId;
		item.name = name;
		item.line = line;
		item.timestamp = createdAt;
		item.kind = this.type;
		if(type == StorageKey.TextStorySet)
		{
			item.viewType = AaMode.TEXT;
		}
		else
		{
			item.viewType = AaMode.AA;
		}

		return item;
	}

	public static final Creator<EditAASet> CREATOR = new Creator<EditAASet>()
	{
		@Override
		public EditAASet createFromParcel(Parcel in)
		{
			return new EditAASet(in);
		}

		@Override
		public EditAASet[] newArray(int size)
		{
			return new EditAASet[size];
		}
	};
}
