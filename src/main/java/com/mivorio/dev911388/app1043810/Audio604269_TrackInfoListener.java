/*
 * Metadata callback that closes dialog 3, clears pending info and opens dialog 2 for the item,
 * filling artist, album and year from the metadata, or with empty strings when it is null; the
 * title and description always come from the item.
 */
package com.mivorio.dev911388.app1043810;

final class Audio604269_TrackInfoListener implements
		MetadataCallback {
	final Audio604269 owner;
	final AudioItem item;

	Audio604269_TrackInfoListener(Audio604269 audio604269,
			AudioItem item) {
		owner = audio604269;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.removeDialog(3);
		Audio604269.clearPendingInfo(owner);
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio604269.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio604269.disableInfoButton(owner);
		owner.showDialog(2);
	}
}
