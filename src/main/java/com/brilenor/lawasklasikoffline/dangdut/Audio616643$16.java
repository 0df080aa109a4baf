package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616643$16
	implements Downloader.ResultListener
{
  final Audio616643 activity;
  final AudioItem audioItem;

  @Override
  public final void onResult(DownloadResult metadata)
  {
    this.activity.showTrackInfo(this.audioItem, metadata);
  }

  /**
   * Only codes -3 and -1 record the url. All other codes are ignored.
   */
  @Override
  public final void onError(String url, int code)
  {
    if ((code == -3) || (code == -1))
    {
      this.activity.lastUrl = url;
    }
  }

  Audio616643$16(Audio616643 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
}
