/*
 * Drives a list screen for one playlist: it builds the list from resource arrays, or has a
 * playlist manager service load, expand and save it, shows it through a PlaylistAdapter, and
 * controls playback by sending play, pause, stop, next and previous intents to a bound
 * AudioService. It also binds an AudioCacheService for downloads, deletes and stored progress.
 * Four receivers, registered in onStart and removed in onStop, feed service state back into the
 * seek bar, buttons, title and list. Shuffle and repeat modes live in shared preferences and are
 * copied into both the screen's playlist and the service's. Track details are fetched by a loader
 * started when loading dialog 3 is prepared, while dialog 2 shows the trackInfo fields, which
 * survive re-creation through the saved state.
 */
package com.mivorio.dev313723.app307873;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio34450 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means not yet read; onCreate fills it from ActionBarHelper once and onStart reapplies it.
	 */
	int themeColor = -1;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause, so it spans a
	 * configuration change.
	 */
	private boolean configChanging;

	Playlist playlist;
	CacheStore loader;
	/**
	 * True when the track resources describe an expandable playlist; it decides whether the
	 * refresh action exists and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * List scroll state read in onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;
	/**
	 * Added to a list row position to give the playlist index, and subtracted to turn a playlist
	 * index back into a row.
	 */
	private int listOffset;

	/**
	 * Null while no playback service reference is held; onDestroy clears it.
	 */
	AudioService audioService;

    AudioCacheService audioCacheService;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * serviceConnected and bindRequested together keep onStart from binding twice and tell onStop
	 * whether there is a binding to undo.
	 */
	boolean serviceConnected = false;
	private boolean bindRequested = false;

	// Context menu capabilities
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// Options menu capabilities
	private boolean shareActionEnabled = true;

	/**
	 * Created on the main thread, so runnables posted from onPrepareDialog run there after the
	 * method returns.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection playbackConnection = new AltPlaybackConnection(this);
	private ServiceConnection cacheConnection = new AltCacheConnection(this);
	/**
	 * Blinks the current-time view while playback is paused; the service receiver starts and stops
	 * it.
	 */
	ProgressTicker indicator = new ProgressTicker(new AltBlinkRunnable(this));

	private ImageView background;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitle;
	TextView timeCurrent;
	private TextView timeTotal;
	SeekBar seekBar;

	// Progress
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * shows it then.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; set only for expandable playlists.
	 */
	private boolean needRefreshAction;

	boolean currentTimeHidden = false;
	/**
	 * Last title shown, saved in the instance state and compared with the no-track string by the
	 * service receiver.
	 */
	String statusText;

	// Track info dialog
    private View trackInfoView;
	/**
	 * Whether dialog 2 is showing; with infoItem it decides in onCreate whether the playlist load
	 * asks for no cache age.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched, saved so a re-created screen can prepare dialog 3
	 * again.
	 */
	AudioItem infoItem;
	/**
	 * Loader running for infoItem; onDestroy cancels it and the playlist receiver reshows dialog 3
	 * while it is still PENDING.
	 */
	LoadTask infoTask;

	boolean active;
	private Audio34450$AudioServiceReceiver audioServiceReceiver;
	private Audio34450$SetRingtoneReceiver setRingtoneReceiver;
	private Audio34450$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio34450$AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Cache refresh started by updateCacheStatus; onStop cancels it.
	 */
	CacheRefreshTask loadTask;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Activity setup
		setContentView(R.layout.audio_list);

		// Inflate the music controls section
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id, and the control lookups below find
            // the buttons inside it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

		// Set up music controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}

		// Set the theme
		if (themeColor == -1) {
			themeColor = ActionBarHelper.getThemeColor(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeButtonEnabled(actionBar, false);
			ActionBarHelper.setBackgroundColor(actionBar, themeColor);
		}

		// List view
		ListView list = getListView();

		registerForContextMenu(list);

		// Set background frosting color
		int alpha = 0x7F;
		int red = 0x33;
		int green = 0x33;
		int blue = 0x33;
		int rgbColor = (red << 16) | (green << 8) | blue;
		int argbColor = (alpha << 24) | rgbColor;
		view = findViewById(R.id.background_frosting);
		if (view != null) {
			view.setBackgroundColor(argbColor);
		}

		// Restore state information
		boolean restoringTrackInfo = false;
		// State is restored before the playlist load below because the track info flags choose
		// that load's cache age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was under way or dialog 2 was open when the screen was torn down.
			restoringTrackInfo = infoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Load the playlist
		if (!Audio34450_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio34450_track_types, R.array.Audio34450_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Maximum age of the stored playlist in milliseconds: 86,400,000 is one day; it
				// drops to 0 when track info is being restored.
				long maxAge = 86400000;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAge = 0;
				}
				Intent cmd = new Intent("com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.action.LOAD", null, this, Audio34450_PlaylistManager.class);
				cmd.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME", "Audio34450_playlist.json");
				cmd.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(cmd);
			} else {
				// Tracks that cannot be expanded form the playlist straight from the resource
				// arrays, with the saved shuffle and repeat modes, and show at once.
				playlist = new PlaylistBuilder(this).setName("Audio34450/playlist_307873_313723_34450")
						.setTracks(this, R.array.Audio34450_track_files,
								R.array.Audio34450_track_titles,
								R.array.Audio34450_track_descriptions,
								R.array.Audio34450_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName())
						.build();
				updateList(list);
			}
		} else {
			// After a re-creation these flags came from the saved state; only a cold start must
			// compute them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio34450_track_types, R.array.Audio34450_track_files);
			}

			// An expansion still running keeps its spinner; showProgress defers it if the menu is
			// not built yet.
			if (Audio34450_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Analytics.onCreate();

		AppHooks.attach(this);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

		// The menu is built only for rows that map to a valid playlist index; each item's id holds
		// the row position so onContextItemSelected can add listOffset back.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				// Group ids select the action in onContextItemSelected: 6 info, 1 to 3 ringtone,
				// notification and alarm, 4 share, 14, 16 and 17 play, pause and stop, 12, 11 and
				// 13 download, download and play, and cancel, 18 reset progress, 19 delete from
				// cache.
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}


			if (shareEnabled) {
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
			menu.add(14, info.position, ContextMenu.NONE, R.string.audio_context_menu_play);
			menu.add(16, info.position, ContextMenu.NONE, R.string.audio_context_menu_pause);
			menu.add(17, info.position, ContextMenu.NONE, R.string.audio_context_menu_stop);
			menu.add(12, info.position, ContextMenu.NONE, R.string.audio_context_menu_download);
			menu.add(11, info.position, ContextMenu.NONE, R.string.audio_context_menu_download_and_play);
			menu.add(13, info.position, ContextMenu.NONE, R.string.audio_context_menu_cancel_download);
			menu.add(18, info.position, ContextMenu.NONE, R.string.audio_context_menu_reset_progress);
			menu.add(19, info.position, ContextMenu.NONE, R.string.audio_context_menu_delete_from_cache);
		}
    }

	/**
	 * Checks the request and hands the work to SetRingtoneService: storage must be mounted, a
	 * playlist and item must exist, and the item must not be live; each failure shows a long toast
	 * instead.
	 */
	private void setRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.getTrackType().isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// PHONE_TYPE_NONE means the device has no telephony, so only the ringtone
						// type is refused there; notification and alarm still go through.
						boolean wifi = telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (wifi && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent cmd = new Intent(this, SetRingtoneService.class);
							cmd.putExtra("com.mivorio.dev313723.app307873.SetRingtoneService.AUDIO_ITEM", audioItem);
							cmd.putExtra("com.mivorio.dev313723.app307873.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							cmd.putExtra("com.mivorio.dev313723.app307873.SetRingtoneService.RINGTONE_TYPE", type);
							startService(cmd);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			// getRingtoneTypeName throws for any type other than the three RingtoneManager ones.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type))
					, Toast.LENGTH_LONG).show();
		}
	}

	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		// An id of -1 carries no row position and goes straight to the superclass.
		if (itemId != -1) {
			int index = listOffset + itemId;
			// Any group not listed returns the superclass result without being marked handled.
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case 2:
					if (notificationEnabled) {
						setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 3:
					if (alarmEnabled) {
						setRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4:
					if (shareEnabled) {
						Intent cmd = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String nowPlaying = describeItem(audioItem);
								if (nowPlaying == null || nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											ActionBarHelper.getDefaultTitle(this, themeColor));
								}

								cmd = new Intent(android.content.Intent.ACTION_SEND);
								cmd.setType("text/plain");
								cmd.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (cmd != null) {
							startActivity(cmd);
						}
					}
					break;

				// Records the item and opens the loading dialog; onPrepareDialog starts the
				// matching loader.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.getTrackType().isLive();
							infoItem = audioItem;
							showDialog(3);
						}
					}
					break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items; a bound cache service is called
                        // directly, otherwise a DOWNLOAD intent starts the service with AUTOPLAY
                        // set.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent cmd = new Intent("com.mivorio.dev313723.app307873.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                cmd.putExtra("com.mivorio.dev313723.app307873.extra.FROM_URI", audioItem.getUri());
                                cmd.putExtra("com.mivorio.dev313723.app307873.extra.AUTOPLAY", true);
                                startService(cmd);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent cmd = new Intent("com.mivorio.dev313723.app307873.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                cmd.putExtra("com.mivorio.dev313723.app307873.extra.FROM_URI", audioItem.getUri());
                                cmd.putExtra("com.mivorio.dev313723.app307873.extra.AUTOPLAY", false);
                                startService(cmd);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one the request is dropped.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;

				case 14:
					playIndex(index);
					break;

				case 15:
					playIndex(index);
					break;

				// Pause and stop act only on the current track of the playlist the service is
				// playing; state is saved and auto-resume turned off before the command is sent.
				case 16:
					if (audioService != null && playlist != null) {
						boolean updateService = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);
						if (updateService) {
							audioService.savePlaylistState();
							audioService.setAutoResume(false);
							Intent cmd = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(cmd);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null) {
						boolean updateService = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);
						if (updateService) {
							audioService.savePlaylistState();
							audioService.setAutoResume(false);
							Intent cmd = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(cmd);
						}
					}
					break;

				// On the playing row the service also seeks to 0; on any other row only the
				// cache's stored progress is zeroed, which needs a bound cache service. The list
				// redraws after either.
				case 18:
					if (audioService != null && playlist != null) {
						boolean listUpdated = false;
						boolean updateService = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);
						if (updateService) {
							audioService.savePlaylistState();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							}
							listUpdated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							listUpdated = true;
						}
						if (listUpdated) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

                // Delete follows download: a direct call when the cache service is bound, a DELETE
                // intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.getUri());
                            } else {
                                Intent cmd = new Intent("com.mivorio.dev313723.app307873.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                cmd.putExtra("com.mivorio.dev313723.app307873.extra.FROM_URI", audioItem.getUri());
                                startService(cmd);
                            }
                        }
                    }
                    break;

				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		Analytics.onBeforePause();

		Analytics.onPause();

		super.onPause();

		// Save current list position
		saveListPosition();

		// Cleared on each pause; onRetainNonConfigurationInstance sets it again when a
		// configuration change follows.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 refills its rows from the trackInfo fields every time it shows, so a reused
		// dialog never keeps an older track's details.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or missing title shows the no-title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional field hides its heading, divider and text together when empty and
				// shows all three otherwise; album, year, shoutcast and description repeat this.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
                        // The scroll step is posted so it runs after the dialog has been laid out.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                        }
					}
				}
			}
		} else if (id == 3) {
			AudioItem audioItem = infoItem;
			if (audioItem != null) {
				PlayerType mediaType = audioItem.getTrackType();
				if (mediaType.isLive()) {
					infoItem = audioItem;
					StreamMetadataCallback callback = new StreamMetadataCallback(this, audioItem);
					UrlInfoLoader loader = new UrlInfoLoader(callback);
					infoTask = loader;
					loader.execute(audioItem.getUri());
				} else {
					infoItem = audioItem;
					ItemInfoCallback callback = new ItemInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoLoader loader = new AssetInfoLoader(callback);
						infoTask = loader;
						if (playlist == null) {
							// A re-created screen has no playlist (the assets folder) yet: the loader waits
							// until Audio34450$PlaylistManagerReceiver shows this dialog again with it.
							return;
						}
						try {
							String trackName = audioItem.getUri();
							String folderName = playlist.getFolder();
							// Assets sit under the playlist folder: folder music with track a.mp3
							// opens music/a.mp3.
							if (folderName != null && !"".equals(folderName)) {
								folderName = folderName + "/";
								trackName = folderName + trackName;
							}
							AssetFileDescriptor fd = getAssets().openFd(trackName);
							loader.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							infoItem = null;
							Handler h = handler;
							if (h != null) {
								h.post(new ShowTrackInfoTask(this, audioItem));
							}
						}
					} else {
						RemoteInfoLoader loader = new RemoteInfoLoader(callback);
						infoTask = loader;
						loader.execute(audioItem.getUri());
					}
				}
			} else {
				// No item to describe: the error runnable is posted rather than run during
				// preparation.
				Handler h = handler;
				if (h != null) {
					h.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the stored modes; any shuffle mode other than
		// SEQUENTIAL checks the on entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem mi = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// Any other repeat mode falls back to checking the off entry.
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists report the restart.
		if (playlistExpandable) {
			Analytics.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and cleared, so later resumes keep the user's current scroll.
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}

		Analytics.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		ListView listView = getListView();
		listState = listView.onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Stored only when set; onCreate reads a missing entry as null.
		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 shows; otherwise no
		// TrackInfoScrollY is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

        Analytics.onStart();

		ActionBarHelper.setBackgroundColor(getSupportActionBar(), themeColor);

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds at most once per start; bindRequested also covers a bind that playIndex already
		// asked for.
		if (!serviceConnected) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.mivorio.dev313723.app307873.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("com.mivorio.dev313723.app307873.extra.PLAYER_TYPE", 0);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered only while null and onStop nulls them after unregistering, so
		// each start and stop pair registers each one once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev313723.app307873.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev313723.app307873.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev313723.app307873.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev313723.app307873.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev313723.app307873.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio34450$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev313723.app307873.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// This receiver's screen is set through its field, before registration, so onReceive
			// never sees it null.
			cacheServiceReceiver = new Audio34450$AudioCacheServiceReceiver();
			cacheServiceReceiver.activity = this;
			registerReceiver(cacheServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev313723.app307873.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev313723.app307873.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio34450$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio34450$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the seek bar in line with whatever the service is doing, if it is already bound.
		updateSeekBar();
    }

	/**
	 * Posted on the seek bar by updateSeekBar, one second ahead, while the service plays.
	 */
	Runnable progressRunnable = new AltProgressUpdater(this);

	/**
	 * Builds "title (album, artist, year)" with empty parts skipped, adds the URI for shoutcast
	 * items, uses the URI when there is no title, and wraps the result in the listening_to string.
	 * Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999).
	 */
	@SuppressWarnings("SameReturnValue")
    private String describeItem(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			nowPlaying = audioItem.getTitle();
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					boolean needComma = false;
					if (hasAlbum) {
						nowPlaying += album;
						needComma = true;
					}
					if (hasArtist) {
						if (needComma) {
							nowPlaying += ", ";
						}
						nowPlaying += artist;
						needComma = true;
					} else {
						// With no artist, a comma before the year is needed only if an album was
						// written.
						needComma = hasAlbum;
					}
					if (hasYear) {
						if (needComma) {
							nowPlaying += ", ";
						}
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				if (audioItem.isShoutcast()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					String uri = audioItem.getUri();
					nowPlaying += uri;
				}
			} else {
				// With no title the URI stands in, or an empty string when that is missing too.
				String uri = audioItem.getUri();
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.getUri();
				} else {
					nowPlaying = "";
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it can be expanded
		if (playlistExpandable && !Audio34450_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// cancel(true) also interrupts the task's worker thread if it is running.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinds only when a bind was made, then clears both flags so the next onStart binds
		// again.
		if (serviceConnected || bindRequested) {
			unbindService(playbackConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		// A null trackTitle makes updateSeekBar refill the title from the service on the next
		// start; the seek bar is looked up again there.
		trackTitle = null;
		seekBar = null;

		// Stops any refresh spinner and drops a pending spinner request.
		hideProgress();

		Analytics.onStop();
	}

	@Override
    protected void onDestroy() {
		Analytics.onDestroy();

		super.onDestroy();

		// The track info loader is cancelled and the fetch state dropped, then the background
		// image is released.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		audioService = null;
		if (background != null) {
			background.setImageDrawable(null);
			background.setBackgroundDrawable(null);
			background = null;
		}
    }

	@Override
	protected void onUserLeaveHint() {
	}

	void updateList(ListView list) {
		if (list != null) {
			int curItem = 0;
			// Creates the adapter the first time and later only swaps its playlist, then restores
			// the scroll saved by saveListPosition.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio34450));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// List position lives in this activity's own preferences file, apart from the named
			// file that holds the modes; nothing saved gives row 0 at offset 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				curItem = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(curItem, top);
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected if it is part of the new playlist.
	 */
	void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list is not the screen's current one but is the same
				// playlist, the service's track position is carried into the new list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Look up the service's playing track in the new playlist
					int pos = servicePlaylist.getCurrentIndex();
					// The old index stays only if the new list holds the same track there;
					// otherwise the playing item is looked up with indexOf, then by URI. Example:
					// service at index 2 playing X, new list with X at 4, gives index 4.
					if (pos == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(pos), audioService.getCurrentItem())) {
						AudioItem playing = audioService.getCurrentItem();
						if (playing != null) {
							pos = newPlaylist.indexOf(playing);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(playing.getUri());
							}
						} else {
							pos = -1;
						}
					}
					// A lookup that found nothing (-1) leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// The player state is copied whenever the service already had a list, even an
				// identical one.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// A service holding a different playlist is left alone, as the early return skips this
			// handover.
			audioService.setPlaylist(newPlaylist);
			audioService.savePlaylistState();
		}
	}

	void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Modes outside the listed cases show the off icon.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					v.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					break;

				case SHUFFLE:
					v.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_on));
					break;

				default:
					v.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
			// Turning shuffle on reshuffles the screen's list; the service's list is shuffled only
			// when hasSameOrder reports a different order from the screen's.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.setShuffleMode(shuffleMode);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !p.hasSameOrder(playlist)) {
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Stored under PLAYLIST_MODE, where getShuffleMode reads it back.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev313723.app307873.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			switch (repeatMode) {
				case OFF:
					v.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;

				case ONE_TRACK:
					v.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_one));
					break;

				case ALL_TRACKS:
					v.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_all));
					break;

				default:
					v.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the screen's playlist, stores it under REPEAT_MODE for
	 * getRepeatMode, then shows the message if one is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev313723.app307873.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			boolean controllingPlaylist;
			ShuffleMode newShuffleMode;
			int id = view.getId();
			// Play hands the screen's playlist to the service before asking it to play the current
			// index, or 0 without a playlist.
			if (id == R.id.play) {
                AudioService service = audioService;
				if (service != null) {
					service.setPlaylist(playlist);
					service.savePlaylistState();
					Intent intent = new Intent(service.getPlayAction(), null, this,
							service.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev313723.app307873.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev313723.app307873.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
                AudioService service = audioService;
				if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this,
							service.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
                AudioService service = audioService;
				if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this,
							service.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service when it plays this playlist; otherwise
				// only the screen's list moves and redraws.
				controllingPlaylist = isPlayingPlaylist();
                if (controllingPlaylist) {
					Intent cmd = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(cmd);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				controllingPlaylist = isPlayingPlaylist();
                if (controllingPlaylist) {
					Intent cmd = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(cmd);
				} else if (playlist != null) {
					playlist.next(TrackAdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					newShuffleMode = ShuffleMode.SHUFFLE;
					setShuffleMode(newShuffleMode, "Shuffle is on.");
				} else {
					newShuffleMode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(newShuffleMode, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				RepeatMode newRepeatMode;
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a message
				// for each step.
				switch (repeatMode) {
					case OFF:
						newRepeatMode = RepeatMode.ONE_TRACK;
						setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						newRepeatMode = RepeatMode.ALL_TRACKS;
						setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						newRepeatMode = RepeatMode.OFF;
						setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Show a short message, reusing a single toast.
	 *
	 * @param msg The message to display.
	 */
	private void showMessage(String msg) {
		// One toast is created and reused, so quick calls replace its text rather than stacking
		// new toasts.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		Analytics.onBackPressed(this);

        super.onBackPressed();
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Ids: 0 about, 2 track info, 3 indeterminate loading while a loader runs;
			// onPrepareDialog runs on each show of 2 and 3.
			case 0:
				dialog = AboutDialogs.create(this);
				break;

			case 2:
                // Kept so onPrepareDialog and onSaveInstanceState can reach its rows and scroll
                // view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogDismissClickListener(this))
                        .setOnCancelListener(new LoadCancelListener(this))
                        .create();
                break;

			case 3:
				ProgressDialog loadingDialog = new ProgressDialog(this);
				dialog = loadingDialog;
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setOnCancelListener(new LoadTaskCancelListener(this));
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// The provider's intent is built here from buildShareIntent and stays until the
				// menu is created again.
				ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();
                sap.setShareHistoryFileName("share_history.xml");
                sap.setShareIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefreshAction is set; once it exists, a spinner
		// requested earlier is shown on it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
                AudioService service = audioService;
				if (service != null) {
					Intent intent = new Intent(service.getStopAction(), null, this,
							service.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// The position is saved first so the list returns to it when the expanded playlist
				// arrives.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				Intent cmd = buildShareIntent();
				startActivity(cmd);
				handled = true;
				break;

			// Shuffle entries leave handled false, so the item also passes on to ActionBarHelper
			// and the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService current = audioService;
					// Jumps to the service's current track, turned back into a row position;
					// otherwise reports that there is no current track.
					if (isPlayingPlaylist() && current.getState() != PlayerState.Stopped) {
						setSelection(current.getPlaylist().getCurrentIndex() - listOffset);
						return true;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;

			default:
				break;
		}

		// Unhandled items go to ActionBarHelper, then to the superclass.
		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Build the intent to use to share the currently playing item.
	 */
	@SuppressWarnings("SameReturnValue")
    private Intent buildShareIntent() {
		// Prefers the service's now-playing text, skipping the no-track string, plus the URI for
		// shoutcast; otherwise describes the screen's current item; an empty result falls back to
		// listening_to with the default title.
		String nowPlaying = "";
		if (audioService != null && audioService.hasTrack()) {
			String titleStr = audioService.getNowPlayingText();
			if (titleStr != null && titleStr.length() > 0
					&& !titleStr.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, titleStr);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.isShoutcast()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = describeItem(playlist.getCurrentItem());
		}

		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getDefaultTitle(this, themeColor));
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

		return intent;
	}

    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row position plus listOffset gives the playlist index; negative results are ignored.
		int index = position + listOffset;
		if (index >= 0) {
			playIndex(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Without the refresh item the request waits in progressWhenReady until onCreateOptionsMenu.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears both the shown spinner and any pending request.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Play the item referenced by the index.
	 *
	 * @param index The index of an item in a playlist.
	 */
	private void playIndex(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The list adapter, set by updateList, is asked for the same index.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if (audioItem != null) {
			AudioService service = audioService;
			if (service != null) {
				service.setPlaylist(playlist);
				service.savePlaylistState();
				service.setAutoResume(false);

				Intent intent = new Intent(service.getPlayAction(), null, this,
						service.getClass());
				intent.putExtra("com.mivorio.dev313723.app307873.extra.TRACK_INDEX", index);
				startService(intent);

                // Clearing trackTitle makes updateSeekBar reload the title from the service.
                trackTitle = null;

				// Without a connection the play intent doubles as the bind intent and the seek bar
				// is not synced here.
				if (!serviceConnected) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
                    updateSeekBar();
				}
			}
		}
	}

	final void updateSeekBar() {
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Enabled only when the service plays this screen's playlist; the max is the track
			// duration, and -1 from position or duration shows 0:00.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}
					// Removing first leaves a single pending update instead of stacking callbacks.
					if (audioService.isPlaying()) {
						seekBar.removeCallbacks(progressRunnable);  // one update a second
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is set on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Pause shows only when playing and the service holds this screen's playlist; otherwise play
	 * shows.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// The playlist index of the list's first row, handed to the service on connect.
	final int currentIndex() {
		return listOffset;
	}

	/**
	 * True when a service and playlist exist and the service holds this same playlist; the service
	 * receiver ignores broadcasts otherwise.
	 */
	final boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/** Runs the cache status sync once this screen's own cache file is loaded and its playlist is present. */
	final void updateCacheStatus() {
		if (playlist != null && audioCacheService != null
				&& "Audio34450_cache.dat".equals(audioCacheService.loadedFileName)) {
			// Each call makes a new task; the field keeps only the latest for onStop to cancel.
			loadTask = new CacheRefreshTask();
			loadTask.activity = this;
			loadTask.execute();
		}
	}

	/**
	 * A URI counts as cached when the cache service maps it to a file path that exists; false
	 * without a bound service or with an empty URI.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * statusText changes even when the view is missing, so the title still reaches the saved
	 * state.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	private void setTotalTime(String s) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(s);
		}
	}

	void setCurrentTime(String s) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(s);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for anything else.
	 */
	private String getRingtoneTypeName(int type) {
		String name = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Saves the first visible row and its top pixel offset so setSelectionFromTop can restore the
	 * exact scroll; an empty list stores offset 0. The player state and current track are stored
	 * too when a playlist exists.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Sends a playlist built with no tracks, plus the resource ids of the track arrays, to the
	 * manager with a request to expand and then save it; PLAYLIST_EXPANDED brings the result and
	 * hides the spinner.
	 */
	final void expandPlaylist() {
		Intent cmd = new Intent("com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.action.EXPAND", null, this,
				Audio34450_PlaylistManager.class);
		Playlist expanded = new PlaylistBuilder(this).setName("Audio34450/playlist_307873_313723_34450")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName())
				.build();

		if (expanded != null) {
			cmd.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST", expanded);
			cmd.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio34450_track_files);
			cmd.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio34450_track_titles);
			cmd.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio34450_track_descriptions);
			cmd.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio34450_track_types);
			cmd.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME",
					"Audio34450_playlist.json");
			cmd.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(cmd);
			showProgress();
		} else {
			// The builder gave no playlist: report it and refill the list with the current one.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	/**
	 * Saves the screen's playlist to Audio34450_playlist.json, the file the LOAD request in
	 * onCreate names.
	 */
	final void savePlaylist() {
		Intent cmd = new Intent(
				"com.mivorio.dev313723.app307873.Audio34450.PlaylistManager.action.SAVE", null, this,
				Audio34450_PlaylistManager.class);
		cmd.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.FILENAME",
				"Audio34450_playlist.json");
		cmd.putExtra("com.mivorio.dev313723.app307873.PlaylistManager.extra.PLAYLIST", playlist);
		startService(cmd);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when unset; a stored name that is not a RepeatMode
	 * makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev313723.app307873.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when unset; a stored name that is not a
	 * ShuffleMode makes valueOf throw.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev313723.app307873.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
}
