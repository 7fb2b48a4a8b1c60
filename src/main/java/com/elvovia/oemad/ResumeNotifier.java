/*
 * When run, reports a resume by passing the presenter's adInterface to the listener's
 * onOemFiveAdResume; the listener must be non-null.
 */
package com.elvovia.oemad;

final class ResumeNotifier implements Runnable {
    final AdPresenter presenter;
    final OemFiveAdListener listener;
    ResumeNotifier(AdPresenter presenter, OemFiveAdListener listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.onOemFiveAdResume(this.presenter.adInterface);
    }
}
