/*
 * Shows an item's info without reading its tags. It dismisses dialog 3, ends the lookup, then
 * opens dialog 2 with only the item's title and description filled.
 */
package com.cyrevik.bestadhan;

final class Audio25806_ShowItemInfo implements Runnable {
   final Audio25806 owner;
   final AudioItem item;

   Audio25806_ShowItemInfo(Audio25806 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.finishTrackInfoLookup();
      this.owner.prepareTrackInfoDialog();
      this.owner.trackInfoTitle = this.item.title;
      // Artist, album, year and Shoutcast are blanked, so values from an earlier lookup on the
      // shared owner fields do not remain.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfoFields();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
