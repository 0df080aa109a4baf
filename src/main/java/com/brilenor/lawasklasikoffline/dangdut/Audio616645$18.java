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
    Audio616645.access$5300(this.activity);
    Audio616645.access$5500(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackComment = "";
    this.activity.trackLocation = this.item.location;
    Audio616645.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
