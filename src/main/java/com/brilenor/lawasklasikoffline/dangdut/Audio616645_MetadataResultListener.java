package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Hands the stream metadata fetched for item to the activity and keeps the URL of some failures.
 */
final class Audio616645_MetadataResultListener
  implements Downloader.ResultListener
{
  final Audio616645 activity;
  final AudioItem item;

  Audio616645_MetadataResultListener(Audio616645 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only these two error codes keep the stream's URL; others are dropped.
    if ((code == Downloader.ERROR_NOT_A_STATUS_PAGE) || (code == Downloader.ERROR_UNREACHABLE))
      this.activity.lastBadHtml = url;
  }
}
