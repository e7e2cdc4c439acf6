/*
 * Receives the results of an HTML fetch for one audio item: Shoutcast details go to the activity's
 * static display method, and failed fetches are recorded on the activity.
 */
package com.nordeto.jayztopofsong;

final class Audio472461ShoutcastListener implements 
		HtmlFetchTask.DownloadListener{
	final Audio472461 activity;
	final AudioItem item;

	Audio472461ShoutcastListener(
			Audio472461 activity, 
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio472461.showShoutcastInfo(
				activity, 
				item, 
				info);
	}

	@Override
	public final void onHtmlReceived(
			String url, 
			int code) {
		// Codes -3 and -1 both store the URL in `lastBadHtml`; every other code is ignored.
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		}
	}
}
