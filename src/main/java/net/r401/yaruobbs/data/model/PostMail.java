/*
 * A SelectPod for a mail field, at position 0 and stamped with the current time in milliseconds.
 */
package net.r401.yaruobbs.data.model;

public class PostMail extends SelectPod
{
	public PostMail()
	{
		position = 0;
		createdAt = System.currentTimeMillis();
		text = "";
	}

	public PostMail(String s)
	{
		position = 0;
		createdAt = System.currentTimeMillis();
		text = s;
	}
}
