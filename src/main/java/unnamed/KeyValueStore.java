package unnamed;

public final class KeyValueStore
{
	private TrieNode store;
	int mode = 0;

	/**
	 * Constructs empty map T
	 */
	public KeyValueStore()
	{
		store = new TrieNode(this, (char) 0);
	}

	/**
	 * Add key-Object pair to the map. Null keys are not allowed.
	 * @param key Java String
	 * @param obj Object to store in the map
	 * @throws NullPointerException if Object or key are <code>null</code>
	 */
	public final Object put(String key, Object obj)
	{
		if ((obj == null) || (key == null))
		{
			throw new NullPointerException("Key or Object are null");
		}

		return store.put(key, obj);
	}

	/**
	 * Performs prefix search on sub string of {@code String key}. Allowed range
	 * is between <code>0</code> and {@code String key} length
	 * 
	 * @param key
	 *            the key under which the Object is indexed in T
	 * @param startsWith
	 *            the starting offset of a sub-string of the key
	 * @param endsAt
	 *            the end offset of a sub-string of the {@code String key}
	 * @return <code>Object</code> coresponding to the {@code String key}
	 *         sub-string
	 * @throws <code>java.lang.NullPointerException</code> if key is null
	 * @throws <code>java.lang.ArrayIndexOutOfBoundsException</code> if either of the offsets
	 *          is out of [0,key.length] range
	 */
	public final Object getRange(String key, int startsWith, int endsAt)
	{
		if (key == null)
		{
			throw new NullPointerException("Key is null");
		}

		if ((startsWith < 0) || (endsAt > key.length()))
		{
			throw new ArrayIndexOutOfBoundsException(
					"Check first/last parameters");
		}

		if (startsWith > endsAt)
		{
			throw new IllegalArgumentException("first > last");
		}

		return store.get(key, startsWith, endsAt);
	}

	public final void clear()
	{
		store.compact();
	}
}
