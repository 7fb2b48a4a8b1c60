/*
 * When run, reports a start by passing the presenter's adInterface to the listener's
 * onOemFiveAdStart; the listener must be non-null.
 */
package com.elvovia.oemad;

final class StartNotifier implements Runnable {
    final AdPresenter presenter;
    final OemFiveAdListener listener;
    StartNotifier(AdPresenter presenter, OemFiveAdListener listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.onOemFiveAdStart(this.presenter.adInterface);
    }
}
