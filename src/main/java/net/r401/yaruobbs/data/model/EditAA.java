/*
 * Holds one edited entry of a thread: its ids, its place in order, a quoted flag, its body text
 * and its parts. toPost turns it into a Post for display, and the parcel code writes and reads the
 * fields in one fixed order.
 */
package net.r401.yaruobbs.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.settings.AaMode;

import java.util.ArrayList;

public class EditAA implements Parcelable
{
	public long					entryId;
	public long					threadId;
	public int					orderNo;
	public boolean				quoted;
	public String				body;
	public ArrayList<EditAAPart>	parts;

	public EditAA()
	{
		entryId = 0;
		threadId = 0;
		orderNo = 0;
		quoted = false;
		body = "";
		parts = new ArrayList<>();
	}

	protected EditAA(Parcel in)
	{
		entryId = in.readLong();
		threadId = in.readLong();
		orderNo = in.readInt();
		quoted = in.readByte() != 0;
		body = in.readString();
		parts = in.createTypedArrayList(EditAAPart.CREATOR);
	}

	/**
	 * The long ids are cast to int, so values beyond int range wrap. parts are not carried over,
	 * and a quoted entry gets a fixed marker string as its mail field.
	 */
	public Post toPost(AaMode viewMode)
	{
		Post post = new Post();
		post.id = (int)entryId;
		post.threadId = (int)threadId;
		post.number = orderNo;
		post.mail = quoted ? "引用済み" : "";
		post.body = body;
		post.aaMode = viewMode;

		return post;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(entryId);
		dest.writeLong(threadId);
		dest.writeInt(orderNo);
		dest.writeInt(quoted ? 1 : 0);
		dest.writeString(body);
		dest.writeTypedList(parts);
	}

	public static final Creator<EditAA> CREATOR = new Creator<EditAA>()
	{
		@Override
		public EditAA createFromParcel(Parcel in)
		{
			return new EditAA(in);
		}

		@Override
		public EditAA[] newArray(int size)
		{
			return new EditAA[size];
		}
	};
}
