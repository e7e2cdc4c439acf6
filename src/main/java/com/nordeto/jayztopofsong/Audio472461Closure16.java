package com.nordeto.jayztopofsong;

final class Audio472461Closure16 implements 
		HtmlFetchTask.DownloadListener{
	final Audio472461 activity;
	final AudioItem item;

	Audio472461Closure16(
			Audio472461 activity, 
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo itemResult) {
		Audio472461.access$3300(
				activity, 
				item, 
				itemResult);
	}

	@Override
	public final void onHtmlReceived(
			String errorHtml, 
			int httpStatus) {
		switch (httpStatus) {
		case -3:
		case -1:
			activity.lastBadHtml = errorHtml;
			break;
		}
	}
}
