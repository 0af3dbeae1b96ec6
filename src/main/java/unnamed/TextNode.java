package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Class represents a node in a tree of text values
 */
final class TextNode
{
	private StringBuffer text; // Node text
	private boolean hasChildren;
	private Vector children; // children
	private StringBuffer data; // value of the leaf node

	TextNode()
	{
		hasChildren = false;
		data = null;
		text = null;
		children = null;
	}

	final void setText(String text)
	{
		this.text = new StringBuffer(text);
	}

	final String getText()
	{
		return this.text.toString();
	}

	final boolean hasChildren()
	{
		return this.hasChildren;
	}

	/**
	 * call to set the nodes text when we know that it doesn't have any children
	 */
	final void setLeafValue(String value)
	{
		hasChildren = false;
		children = null;
		data = new StringBuffer(value);
	}

	/**
	 * appends to the leaf value
	 */
	final void appendValue(String value)
	{
		data.append(value);
	}

	/**
	 * recursively checks for the value of the leaf node.
	 */
	final String getValue()
	{

		if ((hasChildren == true) && countChildren() >= 1)
		{

			TextNode tnode = (TextNode) children.elementAt(0);

			return tnode.getValue();
		}
		else
		{
			return (data != null ? data.toString() : null);
		}

	}

	/**
	 * adds a new child to this node
	 */
	final void addChild(TextNode node)
	{

		if (hasChildren == false)
		{
			hasChildren = true;
			data = null;
		}

		if (children == null)
		{
			children = new Vector(5);
		}

		children.addElement(node);
	}

	/**
	 * returns a Vector which contains this node's children or null if
	 * this node doesn't have children
	 */
	final Vector getChildren()
	{

		if (hasChildren == false)
		{
			return null;
		}

		return children;
	}

	/**
	 * returns the number of children in this node's children array or 0 if this
	 * node has no children or 1 if this node has a leaf value
	 */
	private int countChildren()
	{

		return (getChildren() != null ? children.size()
				: (getValue() != null ? 1 : 0));

	}

	/**
	 * Returns true if this node has a leaf value "T"
	 */
	final boolean isTrue()
	{
		String value = getValue();
		return "T".equals(value);
	}

	/**
	 * attempts to parse the node's value as a number. Returns -1 on error.
	 */
	final int getInt()
	{
		String value = getValue();
		int result = -1;
		try
		{
			if (value == null)
			{
				return -1;
			}
			else
			{
				result = Integer.parseInt(value);
			}

		}
		catch (NumberFormatException e)
		{
			return result; // -1
		}

		return result;
	}

	/**
	 * Returns a String array containing all of this node's children's values in
	 * order or an empty String array if none
	 */
	final String[] getValues()
	{
		int num;
		Vector children;

		String[] dummyElem = new String[0];
		if (hasChildren == false)
		{
			String value;
			if ((value = getValue()) == null || value.length() == 0)
			{
				return dummyElem;
			}
			else
			{
				String[] sArray = { value, };
				return sArray;
			}

		}
		else if ((children = getChildren()) == null || children.isEmpty())
		{
			return dummyElem;
		}
		else
		{
			num = children.size();
			String[] res = new String[num];
			for (int i = 0; i < num; i++)
			{
				res[i] = ((TextNode) children.elementAt(i)).getValue();
			}

			return res;
		}

	}

	/**
	 * Returns a mapping of this node's children values in order to use as a map
	 * recursively accessing the hierarchy to retrieve values for the map. The
	 * keys are determined using index firstCol and values using index scndCol
	 */
	final Hashtable getMap(int firstCol, int scndCol)
	{
		Vector childList, mapsData;
		TextNode aNode;
		Hashtable map = new Hashtable();
		String key, value;

		if (hasChildren == false)
		{ // no children then look at own values
			String nodeVal;
			if ((nodeVal = getValue()) != null)
			{
				if (nodeVal.length() == 0)
				{
					return map;
				}

				map.put(nodeVal, nodeVal);
			}
		}
		else
		{

			if ((childList = getChildren()) != null && (!childList.isEmpty()))
			{


				Enumeration els = childList.elements();
				while (els.hasMoreElements())
				{
					aNode = (TextNode) els.nextElement();
					if (aNode.hasChildren == false)
					{
						key = aNode.getValue();
						value = key; // just fill it in
						if (key != null) map.put(key, value); // an empty group has no value
					}
					else
					{
						if ((mapsData = aNode.getChildren()) != null
								&& mapsData.size() > firstCol)
						{

							key = ((TextNode) mapsData.elementAt(firstCol))
									.getValue();
							value = "";
							// if there's an element at scndCol in the
							// children, make that the value
							if (mapsData.size() > scndCol)
							{

								TextNode nodeAtSecondCol = (TextNode) mapsData
										.elementAt(scndCol);
								value = nodeAtSecondCol.getValue();
								// we need to go deeper
								if (nodeAtSecondCol.hasChildren == true
										&& nodeAtSecondCol.countChildren() >= 2)
								{

									value = ((TextNode) (nodeAtSecondCol
											.getChildren()).elementAt(1))
											.getValue();

								}
								else if (nodeAtSecondCol.hasChildren == true)
								{

									collectMap(nodeAtSecondCol, map);
								}

							}

							if (key != null) map.put(key, value != null ? value : "");
						}

					}
				}


			}

		}

		return map;

	}

	/**
	 * Just like get map but recurses to find all leaf values for the map.
	 */
	private void collectMap(TextNode node, Hashtable map)
	{
		Vector children = node.getChildren();
		TextNode aNode;
		for (int i = 0; i < children.size(); i++)
		{
			if ((aNode = (TextNode) children.elementAt(i)).hasChildren == false)
			{
				int valueIndex = children.size() - 1;
				String value = valueIndex > 0 ? ((TextNode) children
						.elementAt(valueIndex)).getValue() : "";
				if (aNode.getValue() != null) map.put(aNode.getValue(), value != null ? value : "");
				break;
			}
			else
			{
				collectMap(aNode, map);
			}
		}
	}

}
