/*
 * Runnable that replaces dialog 3 with dialog 2 for the item, showing only its title and
 * description with artist, album, year and shoutcast cleared, after clearing pending info,
 * disabling the info button and resetting the scroll.
 */
package com.mivorio.dev911388.app1043810;

final class Audio604269_ShowTrackInfoTask implements Runnable {
	final Audio604269 owner;
	final AudioItem item;

	Audio604269_ShowTrackInfoTask(Audio604269 audio604269,
			AudioItem item) {
		owner = audio604269;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio604269.clearPendingInfo(owner);
		Audio604269.disableInfoButton(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio604269.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
