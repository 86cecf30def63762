package app.priledor;

/*
 * DigitSpace
 * Enum of padding units available for AA text composition, from dot0 to
 * dot21. Each unit maps to a sequence of Unicode space characters and/or
 * periods.
 */
public enum DigitSpace {
	dot0(0),
	dot1(1),
	dot2(2),
	dot3(3),
	dot4(4),
	dot5(5),
	dot6(6),
	dot7(7),
	dot8(8),
	dot9(9),
	dot10(10),
	dot11(11),
	dot12(12),
	dot13(13),
	dot14(14),
	dot15(15),
	dot20(20),
	dot21(21),
	;

	private final int key;
	DigitSpace(int id) { key = id; }

	/**
	 * Some units use '.' instead of space characters, so the output is not always whitespace.
	 * dot10 and dot15 return the same sequence.
	 */
	public String getSymbol() {
		switch (this) {
			case dot0: return "\u200A"; // hair
			case dot1: return "\u2009"; // thin
			case dot2: return "\u2006";
			case dot3: return ".";
			case dot4: return "\u2009\u2009";
			case dot5: return "\u2005";
			case dot6: return "\u2009.";
			case dot7: return "\u2004";
			case dot8: return "\u2006\u2006";
			case dot9: return "..";
			case dot10: return "\u2009\u2009.";
			case dot11: return "\u2009\u2004";
			case dot12: return "\u2002";
			case dot13: return "\u2007";
			case dot14: return "...";
			case dot15: return "\u2009\u2009.";
			case dot20: return "\u3000";
			case dot21: return "\u2003";
			default: return "\u3000";
		}
	}

}
