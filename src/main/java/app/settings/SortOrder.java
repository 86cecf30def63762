/*
 * Lists sort and filter orders, each tied to a string key that finds the order in fromKey, names
 * the string resource shown for it, and sits beside a segment-button layout chosen per order.
 */
package app.settings;

import android.content.Context;

import app.support.AppUtil;
import net.r401.yaruobbs.R;

public enum SortOrder {
	NAME_ASC("name_asc"), NAME_DESC("name_desc"), URL_ASC("url_asc"), URL_DESC("url_desc"), 
	DATE_ASC("date_asc"), DATE_DESC("date_desc"), 
	PDATE_ASC("published_date_asc"), PDATE_DESC("published_date_desc"),
	POSTS_PER_DAY("order_posts_per_day"), THREAD("order_thread"), 
	FILTER_UID("filter_post_uid"), FILTER_TRIP("filter_post_trip"),
	USE_ASC("use_asc"), USE_DESC("use_desc"),
	MARK1("o_mark1"),MARK2("o_mark2"),MARK3("o_mark3"),MARK4("o_mark4"),MARK5("o_mark5"),MARK6("o_mark6"),
	RECENT_READ("o_recent_read"), RECENT_POST("o_recent_post"),
	NULL("");

	private final String key;

	private SortOrder(String key) {
		this.key = key;
	}

	/**
	 * Calls equals on each order's key in declaration order, so a null or unmatched key returns
	 * NULL, and so does the empty string, which is NULL's own key.
	 */
	public static SortOrder fromKey(String key) {
		for (SortOrder type : values()) {
			if (type.getKey().equals(key)) {
				return type;
			}
		}
		return NULL;
	}

	/**
	 * The key is passed to AppUtil.getStringByName, so changing a key also changes which string
	 * is looked up.
	 */
	public String getDisplayName(Context context) {
		return AppUtil.getStringByName(this.key, context);
	}

	public String getKey() {
		return key;
	}
	
	/**
	 * Only the six MARK orders get their own segment layouts; every other order, NULL included,
	 * falls through to segment_button_no_border.
	 */
	public int getLayoutRes(){
		switch (this){
			case MARK1:
				return R.layout.segment_button_mark1;
			case MARK2:
				return R.layout.segment_button_mark2;
			case MARK3:
				return R.layout.segment_button_mark3;
			case MARK4:
				return R.layout.segment_button_mark4;
			case MARK5:
				return R.layout.segment_button_mark5;
			case MARK6:
				return R.layout.segment_button_mark6;
			default:
				return R.layout.segment_button_no_border;
		}
	}
	
}
