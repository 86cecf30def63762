/*
 * Callbacks the three context menu fragments send: confirmation, converted text, inserted symbol,
 * merge mode.
 */
package app.texteditor;

import app.settings.AntiAliasMode;

public interface ContextMenuListener {
    void onConfirm();

    void onConvert(String convertedText);

    void onInsert(String symbol);

    void onMergeModeSelected(AntiAliasMode antiAliasMode);
}
