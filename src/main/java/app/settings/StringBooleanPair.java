/*
 * Name with a boxed on/off flag, which can therefore be null.
 */
package app.settings;

public class StringBooleanPair {
    public Boolean enabled;
    public String name;

    public StringBooleanPair(String str, Boolean bool) {
        this.name = str;
        this.enabled = bool;
    }
}
