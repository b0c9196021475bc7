/*
 * Stop callback that forwards a stop notification to MirrorSession.reportMirrorStopped for the
 * session it was built with.
 */
package com.belnenex.mirror;

final class SessionStopCallback implements StopCallback {
    final MirrorSession session;

    SessionStopCallback(MirrorSession session) {
        this.session = session;
    }

    @Override
    public void onStopped() {
        MirrorSession.reportMirrorStopped(this.session);
    }
}
