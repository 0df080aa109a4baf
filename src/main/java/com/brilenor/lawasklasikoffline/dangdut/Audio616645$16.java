package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Hands the stream metadata fetched for item to the activity and keeps some error messages.
 */
final class Audio616645$16
  implements Downloader.ResultListener
{
  final Audio616645 activity;
  final AudioItem item;

  Audio616645$16(Audio616645 paramAudio616645, AudioItem paramAudioItem)
  {
    this.activity = paramAudio616645;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(DownloadResult paramStreamMetadata)
  {
    this.activity.showTrackInfo(this.item, paramStreamMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep their message; others are dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
