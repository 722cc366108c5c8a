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
	public final void onError(String content, int status) {
		// Content is kept in lastBadHtml only for status -1 or -3. Every other error is ignored.
		switch(status) {
		case -3 :
		case -1 :
			owner.lastBadHtml = content;
			break;
		default:
			break;
		}
	}
}
