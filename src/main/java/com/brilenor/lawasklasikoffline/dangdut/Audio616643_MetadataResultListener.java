/*
 * Download callback bound to one item: a result goes with that item to the activity's
 * showTrackInfo, and certain errors store the failing url in lastUrl.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616643_MetadataResultListener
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
   * Only these two codes record the url. All other codes are ignored.
   */
  @Override
  public final void onError(String url, int code)
  {
    if ((code == Downloader.ERROR_NOT_A_STATUS_PAGE) || (code == Downloader.ERROR_UNREACHABLE))
    {
      // Each qualifying error overwrites any url stored earlier.
      this.activity.lastUrl = url;
    }
  }

  Audio616643_MetadataResultListener(Audio616643 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
}
