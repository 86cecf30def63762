/*
 * Display extras for an Item, created only in this package with empty strings and hidden false.
 */
package net.r401.yaruobbs.data.model;

public class ItemDetails
{
	public String title;
	public String subtitle;
	public String url;
	public boolean hidden;

	ItemDetails()
	{
		title = "";
		subtitle = "";
		url = "";
		hidden = false;
	}
}
