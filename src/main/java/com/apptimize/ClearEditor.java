/*
 * Edit step that empties the editor, so applying its changes removes every key;
 * ContextProvider.clear passes one to edit.
 */
package com.apptimize;

import android.content.SharedPreferences;

class ClearEditor implements PreferencesEditor {

    final ContextProvider contextProvider;

    ClearEditor(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public void editPreferences(SharedPreferences settings, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
