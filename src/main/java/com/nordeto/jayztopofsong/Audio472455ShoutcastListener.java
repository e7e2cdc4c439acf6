package com.nordeto.jayztopofsong;

/**
 * Passes a live stream's Shoutcast status on to the activity and keeps the address whose status page failed (code -1 or -3).
 */
final class Audio472455ShoutcastListener implements HtmlFetchTask.DownloadListener
{
	final Audio472455 outer;
	final AudioItem item;
	
	Audio472455ShoutcastListener(Audio472455 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		Audio472455.showShoutcastInfo(outer, item, info);
	}

	@Override
	public final void onHtmlReceived(String url, int code)
	{
		// Any other code changes nothing, so lastBadHtml keeps the address that failed before.
		switch(code)
		{
		case -1:
		case -3:
			outer.lastBadHtml = url;
			break;
		}
	}
}
