package com.mivorio.dev911388.app1043810;

final class Audio604235MetadataListener implements MetadataTask.Listener {

    private final Audio604235 owner;
    private final AudioItem item;

    Audio604235MetadataListener(Audio604235 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo data) {
        Audio604235.deliverTrackInfo(owner, item, data);
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 keep the message in owner.lastBadHtml. Every other status is
        // dropped with no effect.
        switch (status) {
            case -3:
            case -1: {
                owner.lastBadHtml = message;
                break;
            }
            default:
                break;
        }
    }
}
