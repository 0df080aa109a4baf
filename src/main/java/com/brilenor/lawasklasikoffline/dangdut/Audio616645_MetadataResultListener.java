package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Hands the stream metadata fetched for item to the activity and keeps some error messages.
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
  public final void onError(String message, int code)
  {
    // Only these two error codes keep their message; others are dropped.
    if ((code == Downloader.ERROR_NOT_A_STATUS_PAGE) || (code == Downloader.ERROR_UNREACHABLE))
      this.activity.lastBadHtml = message;
  }
}
