/*
 * Keeps two navigation stacks of Items, one for BBS browsing and one for the editor, plus a mode
 * that picks which stack each call works on. push puts an item on the head of the current stack,
 * and pop removes the head. Both record the item in SharedPreferences as the last session for that
 * mode. restore later reads that record back through the history database and pushes the item.
 * mode, skipFirst and both stacks are parcelled, so the session survives Android's state saving.
 */
package net.r401.yaruobbs.data.Session;

import android.content.SharedPreferences;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import app.history.HistoryDatabase;
import app.settings.StorageKey;
import app.settings.ViewType;
import app.support.Logger;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.NoSuchElementException;

import net.r401.yaruobbs.data.model.Item;

@SuppressWarnings({"WeakerAccess"})
public class SessionManager implements Parcelable
{
	// Used as a stack: push, getFirst and removeFirst all work on the head, so the head is the
	// item currently shown in BBS mode.
	private Deque<Item>	bbsStack;
	// Selects the stack that peek, push, pop and popVisible use. Its key is saved under
	// LAST_SESSION_APP_MODE.
	private ViewType	mode;
	private Deque<Item>	editorStack;
	// Set by every push call and cleared by every pop. While it is set, pop throws away one extra
	// head item before taking the one it returns.
	private boolean		skipFirst;

	// Starts in BBS mode, with each stack holding only its root item.
	public SessionManager()
	{
		mode = ViewType.BBS;

		bbsStack = new ArrayDeque<>();
		bbsStack.add(new Item(StorageKey.BBSes));

		editorStack = new ArrayDeque<>();
		editorStack.add(new Item(StorageKey.SetList));

		skipFirst = false;
	}

	// Gives the same start state as the no-arg constructor. It also writes -1 to both saved ids,
	// so a later readLastItem falls back to the root items; the saved mode key is left alone.
	public SessionManager(SharedPreferences settings)
	{
		// Clear all saved sessions
		settings.edit().putLong("LAST_SESSION_EDITOR", -1).apply();
		settings.edit().putLong("LAST_SESSION_BBS", -1).apply();
		mode = ViewType.BBS;

		bbsStack = new ArrayDeque<>();
		bbsStack.push(new Item(StorageKey.BBSes));

		editorStack = new ArrayDeque<>();
		editorStack.push(new Item(StorageKey.SetList));
	}

	// Each stack is rebuilt from the parcelled items, head first, which already hold its root item
	// unless it was popped empty. Null entries are dropped. A BadParcelableException is logged, and
	// the stacks keep whatever was built before it.
	protected SessionManager(Parcel in)
	{
		mode = ViewType.fromKey(in.readInt());
		skipFirst = in.readInt() != 0;

		bbsStack = new ArrayDeque<>();

		editorStack = new ArrayDeque<>();

		try
		{
			Object[] bs = in.readArray(Item.class.getClassLoader());
			if(bs != null)
			{
				for(Object obj : bs)
				{
					Item i = (Item)obj;
					if(i != null)
						bbsStack.add(i);
				}
			}

			Object[] es = in.readArray(Item.class.getClassLoader());
			if(es != null)
			{
				for(Object obj : es)
				{
					Item i = (Item)obj;
					if(i != null)
						editorStack.add(i);
				}
			}
		}
		catch(BadParcelableException e)
		{
			Logger.logTagged("SessionManager", "Parcel Error");
		}
	}

	// Sets mode from the saved key, defaulting to BBS, then looks up the id saved for that mode.
	// Example: mode EDITOR with LAST_SESSION_EDITOR 5 gives db.getEditAASet(5).toItem(). A saved
	// -1, or a looked-up item whose id is 0, gives the mode's root item instead.
	private Item readLastItem(SharedPreferences settings, HistoryDatabase db)
	{
		mode = ViewType.fromKey(settings.getInt("LAST_SESSION_APP_MODE", ViewType.BBS.getKey()));

		// 最後のセッションの位置を読み込む
		String tag = mode == ViewType.EDITOR ? "LAST_SESSION_EDITOR" : "LAST_SESSION_BBS";
		long lastSessionId = settings.getLong(tag, -1L);
		if(lastSessionId == -1)
			return mode == ViewType.EDITOR ? new Item(StorageKey.SetList) : new Item(StorageKey.BBSes);

		Item item = mode == ViewType.EDITOR ? db.getEditAASet(lastSessionId)
			.toItem() : db.getCacheItem(lastSessionId);
		if(item.id != 0)
			return item;
		else
			return mode == ViewType.EDITOR ? new Item(StorageKey.SetList) : new Item(StorageKey.BBSes);
	}

	// Ids are stored per mode, so only the slot of the current mode is overwritten and the other
	// mode's last item is kept.
	private void saveLast(Item item, SharedPreferences settings)
	{
		settings.edit().putInt("LAST_SESSION_APP_MODE", mode.getKey()).apply();
		settings.edit()
			.putLong(mode == ViewType.EDITOR ? "LAST_SESSION_EDITOR" : "LAST_SESSION_BBS", item.id)
			.apply();
	}

	// Getters and Setters
	public ViewType getMode()
	{
		return mode;
	}

	// Saves the head of the newly chosen mode's stack as the last session. An empty editor stack
	// saves a fresh AAStorySetList item with id 0.
	public void setMode(ViewType mode, SharedPreferences settings)
	{
		this.mode = mode;

		Item item;
		if(mode == ViewType.EDITOR)
		{
			if(editorStack.size() > 0)
				item = editorStack.getFirst();
			else
				item = new Item(StorageKey.AAStorySetList);
		}
		else
		{
			if(bbsStack.size() > 0)
				item = bbsStack.getFirst();
			else
				item = new Item(StorageKey.BBSes);
		}

		saveLast(item, settings);
	}

	// Maps the head item's kind to a screen. The checks run in order: AA story set, set list,
	// thread, indexable. Every other kind also goes to the BBS index.
	public ViewType resolveDestination()
	{
		Item item;

		if(mode == ViewType.EDITOR)
		{
			if(editorStack.size() == 0)
				item = new Item(StorageKey.SetList);
			else
				item = editorStack.getFirst();
		}
		else
		{
			if(bbsStack.size() == 0)
				item = new Item(StorageKey.BBSes);
			else
				item = bbsStack.getFirst();
		}

		if(item.kind.isAaStorySet())
			return ViewType.GO_EDITOR_THREAD;
		else if(item.kind.isSetList())
			return ViewType.GO_EDITOR_INDEX;
		else if(item.kind.isThread())
			return ViewType.GO_BBS_THREAD;
		else if(item.kind.isIndexable())
			return ViewType.GO_BBS_INDEX;
		else
			return ViewType.GO_BBS_INDEX;
	}

	// Manipulators
	public Item peek()
	{
		// Returns the head without removing it. An empty stack yields a new root item, which is
		// not added to the stack.
		if(mode == ViewType.EDITOR)
		{
			try
			{
				return editorStack.getFirst();
			}
			catch(NoSuchElementException e)
			{
				return new Item(StorageKey.SetList);
			}
		}
		else
		{
			try
			{
				return bbsStack.getFirst();
			}
			catch(NoSuchElementException e)
			{
				return new Item(StorageKey.BBSes);
			}
		}
	}

	public Item restore(SharedPreferences settings, HistoryDatabase db)
	{
		// readLastItem sets mode again from the same key. The item is pushed without the duplicate
		// check and without saveLast, so a root fallback lands above the root already there.
		mode = ViewType.fromKey(settings.getInt("LAST_SESSION_APP_MODE", ViewType.BBS.getKey()));
		Item item;

		item = readLastItem(settings, db);
		if(mode == ViewType.EDITOR)
		{
			editorStack.push(item);
		}
		else
		{
			bbsStack.push(item);
		}

		return item;
	}

	// Removes and returns the head and saves it as the last session. If a push has set skipFirst,
	// the head is discarded first. skipFirst is cleared on every path, so it affects one pop only.
	// An empty stack returns a root item and saves nothing.
	public Item pop(SharedPreferences settings)
	{
		Item item;
		if(mode == ViewType.EDITOR)
		{
			try
			{
				// Example: the stack is [A, root] and skipFirst is set. A is discarded, and root
				// is removed, saved and returned. With only one item left, the second removeFirst
				// throws and the catch returns a new root.
				if(skipFirst)
				{
					editorStack.removeFirst();
				}
				item = editorStack.removeFirst();
				saveLast(item, settings);
				skipFirst = false;
				return item;
			}
			catch(NoSuchElementException e)
			{
				e.printStackTrace();
				skipFirst = false;
				return new Item(StorageKey.SetList);
			}
		}
		else
		{
			try
			{
				if(skipFirst)
				{
					bbsStack.removeFirst();
				}
				item = bbsStack.removeFirst();
				saveLast(item, settings);
				skipFirst = false;
				return item;
			}
			catch(NoSuchElementException e)
			{
				e.printStackTrace();
				skipFirst = false;
				return new Item(StorageKey.BBSes);
			}
		}
	}

	public void push(Item item, SharedPreferences settings)
	{
		// Set before any check, so it stays set even when the item is rejected below.
		skipFirst = true;

		if(mode == ViewType.EDITOR)
		{
			if(editorStack.size() > 0)
			{
				if(editorStack.getFirst()
					.sameSet(item))
				{
					return;
				}
			}
		}
		else
		{
			if(bbsStack.size() > 0)
			{
				if(bbsStack.getFirst()
					.sameThread(item))
				{
					return;
				}
			}
		}

		// An item is dropped unsaved when it matches the head (sameSet in the editor, sameThread
		// in BBS), or when its own resolveMode is not the current mode.
		if(mode == ViewType.EDITOR)
		{
			if(item.resolveMode() != ViewType.EDITOR)
			{
				return;
			}

			editorStack.push(item);
		}
		else
		{
			if(item.resolveMode() != ViewType.BBS)
			{
				return;
			}

			bbsStack.push(item);
		}

		saveLast(item, settings);
	}

	// Pops until the popped item is not a skipped kind. The editor skips AAWebSetList and BBS
	// skips any mark or recent kind. Each pop saves its item, so the returned item is the last one
	// saved. The item set before each loop is always overwritten.
	public Item popVisible(SharedPreferences settings)
	{
		Item item;
		if(mode == ViewType.EDITOR)
		{
			item = new Item(StorageKey.AALocalSetList);
			boolean loop = true;
			while(loop)
			{
				loop = false;
				item = pop(settings);
				if(item.kind == StorageKey.AAWebSetList)
				{
					loop = true;
				}
			}
		}
		else
		{
			item = new Item(StorageKey.BBSes);
			boolean loop = true;
			while(loop)
			{
				item = pop(settings);
				loop = item.kind.isMarkOrRecent();
			}
		}

		return item;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	// The write order must match the Parcel constructor. ArrayDeque.toArray lists the head first,
	// so add in that constructor rebuilds the same order.
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mode.getKey());
		dest.writeInt(skipFirst ? 1 : 0);
		dest.writeArray(bbsStack.toArray());
		dest.writeArray(editorStack.toArray());
	}

	public static final Creator<SessionManager> CREATOR = new Creator<SessionManager>()
	{
		@Override
		public SessionManager createFromParcel(Parcel in)
		{
			return new SessionManager(in);
		}

		@Override
		public SessionManager[] newArray(int size)
		{
			return new SessionManager[size];
		}
	};
}
