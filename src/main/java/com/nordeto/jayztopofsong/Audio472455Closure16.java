package com.nordeto.jayztopofsong;

/**
 * Passes downloaded track info on to the activity and keeps the downloaded content when the error code is -1 or -3.
 */
final class Audio472455Closure16 implements HtmlFetchTask.DownloadListener
{
	final Audio472455 outer;
	final AudioItem item;
	
	Audio472455Closure16(Audio472455 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo result)
	{
		Audio472455.access$3300(outer, item, result);
	}

	@Override
	public final void onHtmlReceived(String downloadedContent, int errorMessageId)
	{
		switch(errorMessageId)
		{
		case -1:
		case -3:
			outer.lastBadHtml = downloadedContent;
			break;
		}
	}
}
