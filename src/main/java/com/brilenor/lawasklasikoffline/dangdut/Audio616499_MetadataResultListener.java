package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616499_MetadataResultListener
implements Downloader.ResultListener
{
	final Audio616499 audio;
	final AudioItem item;

	Audio616499_MetadataResultListener(Audio616499 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult metadata)
	{
		Audio616499.handleDownloadResult(audio, item, metadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these two error codes keep the stream's URL; every other code is ignored.
		if(code != Downloader.ERROR_NOT_A_STATUS_PAGE &&
		   code != Downloader.ERROR_UNREACHABLE)
			return;

		audio.lastBadHtml = url;
	}
}
