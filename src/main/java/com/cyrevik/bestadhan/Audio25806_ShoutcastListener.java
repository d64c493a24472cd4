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
      // Only parse and connection errors record the URL in lastBadUrl; others leave it as it was.
      if(code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_CONNECTION) {
         this.owner.lastBadUrl = url;
      }

   }
}
