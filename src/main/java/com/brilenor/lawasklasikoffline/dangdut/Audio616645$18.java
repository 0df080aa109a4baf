package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616645$18
  implements Runnable
{
  final Audio616645 activity;
  final AudioItem item;

  Audio616645$18(Audio616645 paramAudio616645, AudioItem paramAudioItem)
  {
    this.activity = paramAudio616645;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
