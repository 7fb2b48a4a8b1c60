/*
 * When run, reports a pause by passing the presenter's adInterface to the listener's
 * onOemFiveAdPause; the listener must be non-null.
 */
package com.elvovia.oemad;

final class PauseNotifier implements Runnable {
    final AdPresenter presenter;
    final OemFiveAdListener listener;

    PauseNotifier(AdPresenter presenter, OemFiveAdListener listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.onOemFiveAdPause(this.presenter.adInterface);
    }
}
