package com.cyrevik.bestadhan;

/**
 * Listener for the Shoutcast info lookup of one item: results go to showTrackInfo, and some errors
 * mark the URL.
 */
final class Audio25806_ShoutcastListener implements ShoutcastInfoTask.Listener {
   final Audio25806 owner;
   final AudioItem item;

   Audio25806_ShoutcastListener(Audio25806 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onInfo(ShoutcastMetadata metadata) {
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String url, int code) {
      // Only error codes -3 and -1 record the URL in lastBadUrl; other codes leave it as it was.
      if(code == -3 || code == -1) {
         this.owner.lastBadUrl = url;
      }

   }
}
