/*
 * Represents a star rating from MARK0 to MARK6, whose integer key equals its mark number, and maps
 * each rating to a star drawable, either a 24dp icon or a 36dp icon with a separate variant for
 * the enabled and the disabled state.
 */
package app.settings;

import net.r401.yaruobbs.R;

public enum StarRating{
	MARK0(0), MARK1(1), MARK2(2), MARK3(3), MARK4(4), MARK5(5), MARK6(6);

	private final int key;
	
	private StarRating(int key){
		this.key = key;
	}
	
	/**
	 * Any key outside 0 to 6 returns MARK0, the same result as key 0, so an unknown key cannot be
	 * told apart from MARK0 after lookup.
	 */
	public static StarRating fromKey(final int key) {
        for(StarRating type : values()) {
        	if(type.getKey() == key) { return type; }
        }
        return MARK0;
	}
	
	public int getKey() {
		return this.key;
	}
	
	public int getSmallIcon(){
		switch (this){
			case MARK1:
				return R.drawable.ic_star1_24dp;
			case MARK2:
				return R.drawable.ic_star2_24dp;
			case MARK3:
				return R.drawable.ic_star3_24dp;
			case MARK4:
				return R.drawable.ic_star4_24dp;
			case MARK5:
				return R.drawable.ic_star5_24dp;
			case MARK6:
				return R.drawable.ic_star6_24dp;
			default:
				return R.drawable.ic_star0_24dp;
		}
	}
	
	/**
	 * When enable is false, MARK1 to MARK6 switch to the rstar drawables, but MARK0 returns
	 * ic_star0_36dp in both states.
	 */
	public int getIcon(boolean enable){
		if(enable){
			switch (this){
				case MARK1:
					return R.drawable.ic_star1_36dp;
				case MARK2:
					return R.drawable.ic_star2_36dp;
				case MARK3:
					return R.drawable.ic_star3_36dp;
				case MARK4:
					return R.drawable.ic_star4_36dp;
				case MARK5:
					return R.drawable.ic_star5_36dp;
				case MARK6:
					return R.drawable.ic_star6_36dp;
				default:
					return R.drawable.ic_star0_36dp;
			}
		}else{
			switch (this){
				case MARK1:
					return R.drawable.ic_rstar1_36dp;
				case MARK2:
					return R.drawable.ic_rstar2_36dp;
				case MARK3:
					return R.drawable.ic_rstar3_36dp;
				case MARK4:
					return R.drawable.ic_rstar4_36dp;
				case MARK5:
					return R.drawable.ic_rstar5_36dp;
				case MARK6:
					return R.drawable.ic_rstar6_36dp;
				default:
					return R.drawable.ic_star0_36dp;
			}
		}
	}
	
}
