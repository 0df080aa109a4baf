package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616645$17
  implements TrackInfoListener
{
  final Audio616645 activity;
  final AudioItem item;

  Audio616645$17(Audio616645 paramAudio616645, AudioItem paramAudioItem)
  {
    this.activity = paramAudio616645;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio616645.access$5300(this.activity);
    this.activity.trackTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackComment = "";
    this.activity.trackLocation = this.item.location;
    Audio616645.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio616645.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
