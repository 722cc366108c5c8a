package com.mivorio.dev911388.app1043810;

/**
 * Handles metadata results for one item on behalf of owner.
 */
final class Audio604269_MetadataCallback implements
		MetadataTask.Listener {
	final Audio604269 owner;
	final AudioItem item;

	Audio604269_MetadataCallback(Audio604269 audio604269,
			AudioItem item) {
		owner = audio604269;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Audio604269.deliverTrackInfo(owner, item,
				trackInfo);
	}

	@Override
	public final void onError(String uri, int status) {
		// The uri is kept in lastBadStatusUri only for UNPARSABLE or NOT_A_STATUS_PAGE. Every other
		// error is ignored.
		switch(status) {
		case MetadataTask.NOT_A_STATUS_PAGE :
		case MetadataTask.UNPARSABLE :
			owner.lastBadStatusUri = uri;
			break;
		default:
			break;
		}
	}
}
