/*
 * Contract for post-movie prompts: shown, hidden, and exposing optional icon, body, action views
 * and container.
 */
package com.elvovia.oemad;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

interface Prompt {
    void show();
    void hide();
    @Nullable View getIconView();
    @Nullable View getBodyView();
    @Nullable View getActionView();
    @Nullable FrameLayout getContainer();
}
