/*
 * A SelectPod for a name field, at position 0 and stamped with the current time in milliseconds.
 */
package net.r401.yaruobbs.data.model;

public class PostName extends SelectPod
{
	public PostName()
	{
		position = 0;
		createdAt = System.currentTimeMillis();
		text = "";
	}

	public PostName(String s)
	{
		position = 0;
		createdAt = System.currentTimeMillis();
		text = s;
	}
}
