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
    public final void onError(String uri, int status) {
        // Only NOT_A_STATUS_PAGE and UNPARSABLE keep the uri in owner.lastBadStatusUri. Every other
        // status is dropped with no effect.
        switch (status) {
            case MetadataTask.NOT_A_STATUS_PAGE:
            case MetadataTask.UNPARSABLE: {
                owner.lastBadStatusUri = uri;
                break;
            }
            default:
                break;
        }
    }
}
