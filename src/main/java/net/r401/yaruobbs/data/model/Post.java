/*
 * Plain data holder for one post or AA entry, with public fields and an explicit Parcel layout.
 * The no-argument constructor fills every string with "" and sets the AA mode to AUTO. The parcel
 * constructor and writeToParcel must list the same fields in the same order and with the same
 * types, or every later field is read from the wrong place. headerText and bodyText are left out
 * of the parcel, so they are null after a round trip.
 */
package net.r401.yaruobbs.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import app.settings.AaMode;

/**
 * One post of a thread, or one AA of an editor set. In a thread userId holds the poster's ID; in
 * an editor set id and threadId hold the EditAA and set ids, and mail the quoted label.
 * headerText and bodyText are built by ItemFormatter and are not parcelled.
 */
public class Post implements Parcelable
{
	public int     id;
	public int     threadId;
	public int     number;
	public int     index;
	public String  name;
	public String  trip;
	public String  mail;
	public String  date;
	public String  userId;
	public String  idCount;
	public String  body;
	/**
	 * Defaults to AUTO. It is written as its key and read back through fromValue.
	 */
	public AaMode  aaMode;
	/**
	 * These stay null until they are built, both on a new Post and on one read from a parcel.
	 */
	public Spanned headerText;
	public Spanned bodyText;

	/**
	 * Every string starts as "", so a new Post has no null text fields.
	 */
	public Post()
	{
		id = 0;
		threadId = 0;
		number = 0;
		index = 0;
		name = "";
		trip = "";
		mail = "";
		date = "";
		userId = "";
		idCount = "";
		body = "";
		aaMode = AaMode.AUTO;
	}

	//region Implemention for Parcelable
	protected Post(Parcel in)
	{
		id = in.readInt();
		threadId = in.readInt();
		number = in.readInt();
		index = in.readInt();
		// readString gives null only if null was written, which can happen because the fields are
		// public.
		name = in.readString();
		trip = in.readString();
		mail = in.readString();
		date = in.readString();
		userId = in.readString();
		idCount = in.readString();
		body = in.readString();
		// fromValue must accept every key that getKey produces, or restoring the post fails.
		aaMode = AaMode.fromValue(in.readInt());
	}

	@Override
	public int describeContents()
	{
		// The parcel carries no file descriptors.
		return 0;
	}

	// The order must match Post(Parcel).
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeInt(threadId);
		dest.writeInt(number);
		dest.writeInt(index);
		dest.writeString(name);
		dest.writeString(trip);
		dest.writeString(mail);
		dest.writeString(date);
		dest.writeString(userId);
		dest.writeString(idCount);
		dest.writeString(body);
		dest.writeInt(aaMode.getKey());
	}

	public static final Creator<Post> CREATOR = new Creator<Post>()
	{
		@Override
		public Post createFromParcel(Parcel in)
		{
			return new Post(in);
		}

		@Override
		public Post[] newArray(int size)
		{
			// Part of the Parcelable contract, used when arrays of Post are unparcelled.
			return new Post[size];
		}
	};
	//endregion
}
