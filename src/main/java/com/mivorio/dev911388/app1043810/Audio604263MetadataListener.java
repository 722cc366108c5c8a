package com.mivorio.dev911388.app1043810;

final class Audio604263MetadataListener implements MetadataTask.Listener {

    private final Audio604263 owner;
    private final AudioItem item;

    Audio604263MetadataListener(Audio604263 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo data) {
        Audio604263.deliverTrackInfo(owner, item, data);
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
