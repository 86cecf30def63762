/*
 * Holds four form text fields, each starting as an empty string.
 */
package app.settings;

public class FormFields {
	public String name = "";
	public String mail = "";
	public String message = "";
	public String subject = "";

	public FormFields() {

	}

}
