/*
 * Lets screens ask their host activity to show a message, optionally with a clickable action.
 */
package com.callazo.carimbaai.user;

import android.view.View;

public interface MessageView {
    void showMessage(int messageId);

    void showMessageWithAction(int messageId, View.OnClickListener clickListener);
}
