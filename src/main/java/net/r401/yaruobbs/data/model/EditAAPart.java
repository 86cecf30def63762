package net.r401.yaruobbs.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.settings.AntiAliasMode;

/**
 * One part of an edited entry, placed by index and offset and sized in rows and cols.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class EditAAPart implements Parcelable
{
	public long      partId;
	public long      index;
	public long      offset;
	public AntiAliasMode type;
	public String    label;
	public String    text;
	public int       rows;
	public int       cols;
	public boolean   enabled;

	// A new part defaults to NormalAA, empty text, a 0x0 size and enabled false.
	public EditAAPart()
	{
		partId = 0;
		index = 0;
		offset = 0;
		type = AntiAliasMode.NormalAA;
		label = "";
		text = "";
		rows = 0;
		cols = 0;
		enabled = false;
	}

	protected EditAAPart(Parcel in)
	{
		partId = in.readLong();
		index = in.readLong();
		type = AntiAliasMode.fromKey(in.readInt());
		offset = in.readLong();
		label = in.readString();
		text = in.readString();
		rows = in.readInt();
		cols = in.readInt();
		enabled = in.readByte() != 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	// Returns a new part with the given index. partId and enabled are not copied, so the copy has
	// partId 0 and enabled false.
	public EditAAPart withIndex(long i)
	{
		EditAAPart newPart = new EditAAPart();
		newPart.index = i;

		newPart.type = type;
		newPart.offset = offset;

		newPart.label = label;
		newPart.text = text;

		newPart.rows = rows;
		newPart.cols = cols;

		return newPart;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(partId);
		dest.writeLong(index);
		dest.writeInt(type.getKey());
		dest.writeLong(offset);
		dest.writeString(label);
		dest.writeString(text);
		dest.writeInt(rows);
		dest.writeInt(cols);
		dest.writeInt(enabled ? 1 : 0);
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
