package com.mivorio.dev313723.app307873;

/**
 * State of the AudioService player. Broadcast by name() in the STATE extra and read back with
 * valueOf, so the names keep their case.
 */
enum PlayerState {
   Stopped, Preparing, Playing, Paused
}
