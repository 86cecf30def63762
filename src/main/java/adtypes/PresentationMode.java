/*
 * Two display modes, dialog or inline, as plain enum constants.
 */
package adtypes;

public enum PresentationMode {
    DIALOG,         // ダイアログボックス
    INLINE          // インライン表示
}
