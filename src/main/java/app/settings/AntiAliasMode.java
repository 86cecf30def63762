/*
 * Converts anti-alias modes to and from two separate integer numberings, a key and a code, and
 * falls back to NormalAA for any number it does not know; getLabel gives "TEXT" for
 * NonTransparency and "AA" for every other mode.
 */
package app.settings;

public enum AntiAliasMode {
	NonTransparency(3), NormalAAWithPad(1), NormalAA(2), DeleteRight(13), DeleteLeft(4);

	private final int key;
	
	AntiAliasMode(int key){
		this.key = key;
	}
	
	/**
	 * fromValue and getCode are inverses over codes 0 to 4, but the keys differ from the codes, so
	 * fromValue(3) returns DeleteRight while fromKey(3) returns NonTransparency.
	 */
	public static AntiAliasMode fromValue(int value){
		switch (value){
		case 0: return AntiAliasMode.NonTransparency;
		case 1: return AntiAliasMode.NormalAAWithPad;
		case 2: return AntiAliasMode.NormalAA;
		case 3: return AntiAliasMode.DeleteRight;
		case 4: return AntiAliasMode.DeleteLeft;
		default: return AntiAliasMode.NormalAA;
		}
	}
	
	public static AntiAliasMode fromKey(final int key) {
        for(AntiAliasMode type : values()) {
            if(type.getKey() == key) { return type; }
        }
        return AntiAliasMode.NormalAA;
    }
	
	public int getCode() {
		switch (this) {
		case NonTransparency: return 0;
		case NormalAAWithPad: return 1;
		case NormalAA: return 2;
		case DeleteRight: return 3;
		case DeleteLeft: return 4;
		default: return 2;
		}
    }
	
	public int getKey() {
		return this.key;
    }
	
	public String getLabel() {
		switch (this) {
		case NonTransparency: return "TEXT";
		default: return "AA";
		}
    }
	
}
