/*
 * Runnable that shows currentTimeView if currentTimeHidden says it is hidden and hides it
 * otherwise, then inverts the flag. With no view, nothing changes. It posts nothing itself.
 */
package com.mivorio.dev313723.app307873;

import android.view.View;

final class TickerCallback implements Runnable
{
	TickerCallback(Audio34448 audio)
	{
		this.audio = audio;
	}

	public final void run()
	{
		if (audio.currentTimeView != null)
		{
			// toggles the view on each run so it blinks
			if (audio.currentTimeHidden)
			{
				audio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			audio.currentTimeHidden = !audio.currentTimeHidden;
		}
	}

	private final Audio34448 audio;
}
