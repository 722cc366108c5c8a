package com.mivorio.dev911388.app1043810;

/**
 * Forwards metadata for one item to the activity that requested it.
 */
final class MetadataListener implements MetadataTask.Listener {
    final Audio604745 activity;
    final AudioItem item;

    MetadataListener(Audio604745 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio604745.deliverTrackInfo(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 keep the message as lastBadHtml; other errors are dropped.
        if ((status == -3) || (status == -1))
            this.activity.lastBadHtml = message;
    }
}
