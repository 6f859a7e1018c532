/**
 * A growing list of objects; remove(index) closes the gap, so a list walked from its end can drop
 * the current entry.
 */
public final class ObjectList
{
	public int size;
	private Object[] items = new Object[16];

	public final void add(Object item)
	{
		if(size == items.length)
		{
			// Doubles the capacity: 16, 32, 64 and so on. size is at least 16 here, so the new
			// length is never zero.
			Object[] grown = new Object[size << 1];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = item;
	}

	public final Object get(int index)
	{
		return items[index];
	}

	public final void remove(int index)
	{
		// Shifts every entry after index down by one, then clears the freed last slot so the list
		// keeps no reference to it.
		System.arraycopy(items, index + 1, items, index, --size - index);
		items[size] = null;
	}

	public final void clear()
	{
		while(size > 0) items[--size] = null;
	}
}
