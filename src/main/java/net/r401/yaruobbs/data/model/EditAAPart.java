package net.r401.yaruobbs.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.settings.AntiAliasMode;

/**
 * One part of an edited entry: its place in the entry's order and its x and y on the canvas grid.
 * deleted hides the part while it is kept in storage.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class EditAAPart implements Parcelable
{
	public long      partId;
	public long      entryId;
	public long      orderNo;
	public AntiAliasMode type;
	public String    label;
	public String    text;
	public int       x;
	public int       y;
	public boolean   deleted;

	// A new part defaults to NormalAA, empty text, position 0,0 and deleted false.
	public EditAAPart()
	{
		partId = 0;
		entryId = 0;
		orderNo = 0;
		type = AntiAliasMode.NormalAA;
		label = "";
		text = "";
		x = 0;
		y = 0;
		deleted = false;
	}

	protected EditAAPart(Parcel in)
	{
		partId = in.readLong();
		entryId = in.readLong();
		type = AntiAliasMode.fromKey(in.readInt());
		orderNo = in.readLong();
		label = in.readString();
		text = in.readString();
		x = in.readInt();
		y = in.readInt();
		deleted = in.readByte() != 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	// Returns a new part of the given entry. partId and deleted are not copied, so the copy has
	// partId 0 and deleted false.
	public EditAAPart withEntryId(long entryId)
	{
		EditAAPart newPart = new EditAAPart();
		newPart.entryId = entryId;

		newPart.type = type;
		newPart.orderNo = orderNo;

		newPart.label = label;
		newPart.text = text;

		newPart.x = x;
		newPart.y = y;

		return newPart;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(partId);
		dest.writeLong(entryId);
		dest.writeInt(type.getKey());
		dest.writeLong(orderNo);
		dest.writeString(label);
		dest.writeString(text);
		dest.writeInt(x);
		dest.writeInt(y);
		dest.writeInt(deleted ? 1 : 0);
	}

	public static final Creator<EditAAPart> CREATOR = new Creator<EditAAPart>()
	{
		@Override
		public EditAAPart createFromParcel(Parcel in)
		{
			return new EditAAPart(in);
		}

		@Override
		public EditAAPart[] newArray(int size)
		{
			return new EditAAPart[size];
		}
	};
}
