package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616499$16
implements Downloader.ResultListener
{
	final Audio616499 audio;
	final AudioItem item;

	Audio616499$16(Audio616499 audio, AudioItem item)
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
	public final void onError(String html, int errorPage)
	{
		// Only error codes -3 and -1 keep the returned HTML; every other code is ignored.
		if(errorPage != -3 &&
		   errorPage != -1)
			return;

		audio.lastBadHtml = html;
	}
}
