import java.util.Enumeration;

/**
 * List navigation class for menu screen lists.
 */
public final class ListNavigator {

	public static ListNavigator instance = new ListNavigator();

	/** Defines the height of each mode's list. */
	private static final byte[] pageSizes = {4, 2, 2, 2, 2, 3, 3, 4, 3, 3, 3, 2, 4};

	/** Saved offset and cursor of each mode. */
	private static byte[][] savedPositions = new byte[12][2];
	/** Current list navigation mode. */
	private int mode;
	/** Defines the scrolled offset of the list. */
	private int offset;
	/** Defines the currently selected index. */
	private int cursor;
	/** Items of the current list. */
	private ObjectList items = new ObjectList(this);

	/**
	 * Handles navigating between elements in a list, scrolling the view
	 * as necessary.
	 */
	private ListNavigator() {
	}

	/**
	 * Move the cursor for the current list by one item, back on key 1
	 * and forward on key 2, wrapping around at both ends.
	 * 
	 * @return
	 *            {@code true} if cursor moved, {@code false} otherwise.
	 */
	public final boolean moveVertical() {
		// Rows stay in the range 0 to pageSizes[mode]-1 and offset stays in the range 0 to
		// count-pageSize. Key 1 is checked first, so if keys 1 and 2 are both pressed, only the
		// backward move happens.
		int oldOffset = offset;
		int oldCursor = cursor;
		if (Input.isKeyPressed(1))
		{
			if (cursor > 0) {
				cursor--;
			} else
			{
				if (offset > 0)
				{
					offset--;
				} else {
					// Wraps to the last item with a full page shown. For example, 7 items on a
					// 4-row page give offset 3 and cursor 3, which is index 6. 2 items on that
					// page give offset 0 and cursor 1.
					offset  = Math.max((items.count()) - pageSizes[mode], 0);
					cursor = (items.count()) - offset - 1;
				}
			}
		} else
		{
			if (Input.isKeyPressed(2))
			{
				// The cursor moves down until it reaches the last row of the page or the last
				// item. After that the view scrolls instead.
				if (cursor < pageSizes[mode] - 1 && cursor < (items.count()) - 1) {
					cursor++;
				} else
				{
					if (offset < (items.count()) - pageSizes[mode]) { 
						offset++;
					} else { 
						// At the end of the list, wraps back to the first item.
						cursor = offset = 0;
					}
				}

			}

		}
		// A one-item list wraps onto itself, so it reports no change.
		if (oldOffset != offset || oldCursor != cursor) {
			return true;//changed
		} else {
			return false;//not changed
		}
	}

	/**
	 * Move the cursor for the current list by one item, back on key 4
	 * and forward on key 8, wrapping around at both ends.
	 * 
	 * @return {@code true} if cursor moved, {@code false} otherwise.
	 */
	public final boolean moveHorizontal()
	{
		int oldOffset = offset;
		int oldCursor = cursor;
		if (Input.isKeyPressed(4)) {
			if (cursor > 0) {
				cursor--;
			} else {
				if (offset > 0) {
					offset--;
				} else {
					offset  = Math.max((items.count()) - pageSizes[mode], 0);
					cursor = (items.count()) - offset - 1;
				}
			}

		} else {
			if (Input.isKeyPressed(8)) {
				if (cursor < pageSizes[mode] - 1 && cursor < (items.count()) - 1) {
					cursor++;
				} else {
					if (offset < (items.count()) - pageSizes[mode]) { 
						offset++;
					} else { 
						cursor = offset = 0;
					}
				}

			}

		}
		if (oldOffset != offset || oldCursor != cursor) {
			return true;//changed
		} else {
			return false;
		}
	}

	/**
	 * Refresh the currently selected list.
	 * 
	 * The cursor position is preserved if possible.
	 */
	public final void refresh() {

		items.clear();

		Enumeration e = null;
		PlayerCharacter player = GameWorld.player;
		switch (mode) {
			case 0:
				// Four fixed slots, in this order, whether or not each lookup finds an item.
				items.add( (ItemInfo)(player.items.get(player.stats[36]+"" )) );
				items.add( (ItemInfo)(player.items.get(player.stats[37]+"" )) );
				items.add( (ItemInfo)(player.items.get(player.stats[38]+"" )) );
				items.add( (ItemInfo)(player.items.get(player.stats[35]+"" )) );
				break;
			case 1:
				// The equipment lists start with a null entry. An item that passes isEquipSlot
				// goes through add(item, 0), and every other item is appended.
				items.add(null);
				e = GameWorld.player.items.keys();
				while (e.hasMoreElements())
				{
					ItemInfo item = (ItemInfo)(player.items.get(e.nextElement()));
					if (item.getWeight() == 3) {
						if (PlayerCharacter.canUseItem(item)) {
							if (player.isEquipSlot(item)) {
								items.add(item, 0);
							} else {
								items.add(item);
							}
						}
					}
				}// end while (e.hasMoreElements())
				break;
			case 2:
				items.add(null);
				e = GameWorld.player.items.keys();
				while (e.hasMoreElements())
				{
					ItemInfo item = (ItemInfo)(player.items.get(e.nextElement()));
					if (item.getWeight() == 0) {
						if (PlayerCharacter.canUseItem(item)) {
							if (player.isEquipSlot(item)) {
								items.add(item, 0);
							} else {
								items.add(item);
							}
						}
					}
				}// end while (e.hasMoreElements())
				break;
			case 3:
				items.add(null);
				e = player.items.keys();
				while (e.hasMoreElements())
				{
					ItemInfo item = (ItemInfo)(player.items.get(e.nextElement()));
					if (item.getWeight() == 2) {
						if (PlayerCharacter.canUseItem(item)) {
							if (player.isEquipSlot(item)) {
								items.add(item, 0);
							} else {
								items.add(item);
							}
						}
					}
				}// end while (e.hasMoreElements())
				break;
			case 4:
				items.add(null);
				e = player.items.keys();
				while (e.hasMoreElements())
				{
					ItemInfo item = (ItemInfo)(player.items.get(e.nextElement()));
					if (item.getWeight() == 4) {
						if (PlayerCharacter.canUseItem(item)) {
							if (player.isEquipSlot(item)) {
								items.add(item, 0);
							} else {
								items.add(item);
							}
						}
					}
				}// end while (e.hasMoreElements())
				break;
			case 5:
				e = GameWorld.player.consumables.keys();
				while (e.hasMoreElements()) {
					ItemInfo item = (ItemInfo)(player.consumables.get(e.nextElement()));
					// Mode 5 takes consumables whose weight is not 4. Modes 7 and 8 take the rest.
					if (item.getWeight()!= 4) {
						items.add(item);
					}
				}// end  while (e.hasMoreElements())
				break;
			case 6:
				e = GameWorld.player.items.keys();
				while (e.hasMoreElements()) {
					ItemInfo item = (ItemInfo)(player.items.get(e.nextElement()));
					items.add(item);
				}// end  while (e.hasMoreElements())
				break;
			case 7:
				e = GameWorld.player.consumables.keys();
				while (e.hasMoreElements()) {
					ItemInfo item = (ItemInfo)(player.consumables.get(e.nextElement()));
					if (item.getWeight()== 4) {
						items.add(item);
					}
				}// end  while (e.hasMoreElements())
				break;
			case 8:
				e = GameWorld.player.consumables.keys();
				while (e.hasMoreElements()) {
					ItemInfo item = (ItemInfo)(player.consumables.get(e.nextElement()));
					if (item.getWeight()== 4) {
						items.add(item);
					}
				}// end  while (e.hasMoreElements())
				break;
			case 9:
				ItemInfo[] entries = ItemInfo.createList(GameMenu.getMenuMode(), (byte)0);
				for (int i = 0; i < entries.length; i++) {
					items.add(entries[i]);
				}
				break;
			case 10:
				entries = ItemInfo.createList(GameMenu.getMenuMode(), (byte)1);
				for (int i = 0; i < entries.length; i++) {
					items.add(entries[i]);
				}
				break;
			case 11:
				items.add(null);
				e = player.items.keys();
				while (e.hasMoreElements())
				{
					ItemInfo item = (ItemInfo)(player.items.get(e.nextElement()));
					if (item.getWeight() == 1) {
						if (PlayerCharacter.canUseItem(item)) {
							if (player.isEquipSlot(item)) {
								items.add(item, 0);
							} else {
								items.add(item);
							}
						}
					}
				}// end while (e.hasMoreElements())
				break;
		}// ends switch (mode)
		// Runs when the selection is on the last item or past it, or still -1 from an empty list.
		// The selection is moved to the last item and the page is filled. For example, with 3 items
		// and 2 rows this gives offset 1 and cursor 1. An empty list gives offset 0 and cursor -1.
		if(cursor < 0 || offset + cursor >= items.count()-1 ) {
			offset  = Math.max((items.count()) - pageSizes[mode], 0);
			cursor = (items.count()) - offset -1;
		}

	}// ends ListNavigator::refresh()


	/**
	 * Set the cursor mode for new lists.
	 * 
	 * Preserves the cursor position by default.
	 * @param newCursorType
	 * 		List mode index to change to.
	 * @param resetPosition
	 * 		If {@code true}, start at the top of list.
	 */
	public final void setMode(int newCursorType, boolean resetPosition)
	{
		// The position of the mode being left is saved before the mode changes. This lets a later
		// setMode(..., false) restore it. Values are stored as bytes.
		savedPositions[mode][0] = (byte)offset;
		savedPositions[mode][1] = (byte)cursor;
		mode = (byte)newCursorType;

		if (resetPosition)
		{
			offset = cursor = 0;
		} else {
			offset = savedPositions[mode][0];
			cursor = savedPositions[mode][1];
		}

		// Rebuilding the list also clamps a restored position that is now past the end.
		refresh();
	}

	/**
	 *  Get the hovered item in currently navigated list.
	 *  @return
	 *  		Currently hovered item in displayed list.
	 */
	public final ItemInfo getCurrent()
	{
		// The count check covers the empty case, where cursor is -1.
		return (items.count() > 0 ? (ItemInfo) items.get(offset + cursor) : null);
	}

	/**
	 * Get the index offset for displaying current list.
	 * @return
	 * 		Index of first item for current list view.
	 */
	public final int getOffset() 
	{
		return offset;
	}

	/**
	 * Get the current cursor position in displayed list.
	 * @return
	 * 		Currently selected index cursor in current list view.
	 */
	public final int getCursor()
	{
		return cursor;
	}

	/**
	 * Get the number of items in the displayed list.
	 * @return
	 *		Number of items in current list.
	 */
	public final int getCount()
	{
		return items.count();
	}

	/**
	 * Get an item at a specific index in the displayed list.
	 * @param index
	 * 		Index to get item at in current list.
	 * @return
	 * 		Item at index for current list.
	 */
	public final ItemInfo getItem(int index)
	{
		return (index >= 0 && index < items.count() ? (ItemInfo)items.get(index) : null);
	}

	/**
	 * Get the maximum number of visible lines for this list.
	 * The minimum of this mode's pageSize and the number
	 * of items held internally.
	 * @return
	 * 		The number of items that should be visible.
	 */
	public final int getVisibleCount()
	{
		// This is the smaller of the page height and the item count.
		return (pageSizes[mode] > items.count() ? items.count() : pageSizes[mode]);
	}

}
