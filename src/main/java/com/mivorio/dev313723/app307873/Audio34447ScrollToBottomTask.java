/*
 * Runnable that scrolls the view to the saved vertical offset trackInfoScrollY, read when it runs
 * rather than when it is built.
 */
package com.mivorio.dev313723.app307873;

import android.widget.ScrollView;

final class Audio34447ScrollToBottomTask implements Runnable
{
	Audio34447ScrollToBottomTask(Audio34448 audio, ScrollView scrollView)
	{
		this.audio = audio;
		this.scrollView = scrollView;
	}

	public final void run()
	{
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}

	private final Audio34448 audio;
	private final ScrollView scrollView;
}
