/*
 * A selectable text entry with a list position and a creation time, parcelled in the order
 * position, createdAt, text. PostMail and PostName declare no CREATOR of their own, so an object
 * read back through this CREATOR is a plain SelectPod.
 */
package net.r401.yaruobbs.data.model;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SelectPod implements Parcelable
{
	public int    position;
	public long   createdAt;
	public String text;

	// Unlike PostMail and PostName, the base constructor leaves createdAt at 0.
	public SelectPod()
	{
		position = 0;
		createdAt = 0L;
		text = "";
	}

	//region Implemention for Parcelable
	protected SelectPod(Parcel in)
	{
		position = in.readInt();
		createdAt = in.readLong();
		text = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order must match the Parcel constructor: int, then long, then string.
		dest.writeInt(position);
		dest.writeLong(createdAt);
		dest.writeString(text);
	}

	public static final Creator<SelectPod> CREATOR = new Creator<SelectPod>()
	{
		@Override
		public SelectPod createFromParcel(Parcel in)
		{
			return new SelectPod(in);
		}

		@Override
		public SelectPod[] newArray(int size)
		{
			return new SelectPod[size];
		}
	};
	//endregion
}
