/*
 * Numbers each screen and navigation target. fromKey matches on the key, not on declaration order,
 * so fromKey(14) gives GO_EDITOR_THREAD, and an unknown key falls back to BBS.
 */
package app.settings;

public enum ViewType {
    BBS(2), EDITOR(1), GO_EDITOR_THREAD(14), GO_EDITOR_INDEX(13), GO_BBS_THREAD(12), GO_BBS_INDEX(11);

    private final int key;

    ViewType(int i) {
        this.key = i;
    }

    public static ViewType fromKey(int i) {
        for (ViewType viewType : values()) {
            if (viewType.getKey() == i) {
                return viewType;
            }
        }
        return BBS;
    }

    public int getKey() {
        return this.key;
    }
}
