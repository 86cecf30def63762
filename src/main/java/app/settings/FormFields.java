package app.settings;

public class FormFields {
	/**
	 * Fields start as empty strings, not null.
	 */
	public String primary = "";
	public String secondary = "";
	public String tertiary = "";
	public String quaternary = "";

	public FormFields() {

	}

}
