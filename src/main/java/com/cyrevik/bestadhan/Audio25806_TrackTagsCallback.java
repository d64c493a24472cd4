/*
 * Receives the tags for one AudioItem, closes one dialog and ends the lookup on the owning
 * Audio25806. It then copies the item's title and description and the tag values into the owner's
 * track-info fields, refreshes them and shows another dialog.
 */
package com.cyrevik.bestadhan;

final class Audio25806_TrackTagsCallback implements TrackTagsCallback {
   final Audio25806 owner;
   final AudioItem item;

   Audio25806_TrackTagsCallback(Audio25806 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTagsLoaded(TrackTags tags) {
      this.owner.removeDialog(3);
      this.owner.finishTrackInfoLookup();
      this.owner.trackInfoTitle = this.item.title;
      if(tags != null) {
         this.owner.trackInfoArtist = tags.artist;
         this.owner.trackInfoAlbum = tags.album;
         this.owner.trackInfoYear = tags.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfoFields();
      this.owner.showingTrackInfo = true;
      this.owner.prepareTrackInfoDialog();
      this.owner.showDialog(2);
   }
}
