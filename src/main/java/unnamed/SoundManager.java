/*
 * Keeps up to 12 realized media players, one per slot, and plays at most one of them at a time.
 * load reads a .wav, .amr or .mid block from ResourceIndex, creates and realizes a player for it
 * and returns its slot id. play stops whatever slot current names, sets the volume and starts the
 * chosen slot. All player state is static and shared through the single instance from getInstance.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    private static SoundManager instance;
    private boolean enabled = true;
    public static int volume = 60;
    private static Player[] players;
    private static int[] playerTypes;
    private static int count;
    private static int current;

    private SoundManager() {
        players = new Player[12];
        playerTypes = new int[12];
        // count is the last slot handed out, so -1 means none yet.
        count = -1;
    }

    public static final SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }

        return instance;
    }

    public final void play(int soundId, boolean repeat, boolean interrupt) {
        // Ids of 12 or more, and -1, are ignored.
        if (soundId < 12 && soundId != -1) {
            if (this.enabled) {
                // With interrupt set, a lower id never cuts off a higher id that is still playing:
                // with slot 5 playing, play(3, ..., true) returns, while play(7, ..., true) stops
                // 5 and starts 7.
                if (interrupt) {
                    this.refreshCurrent();
                    if (current > soundId) {
                        return;
                    }
                }

                this.stop(current);
                // Slots that never loaded keep type 0, so for them play only stops the current
                // sound.
                switch (playerTypes[soundId]) {
                    case 2:
                        VolumeControl volCtrl;
                        if ((volCtrl = (VolumeControl) players[soundId].getControl("VolumeControl")) != null) {
                            volCtrl.setLevel(volume);
                        }

                        int started = 0;
                        int attempt = 0;

                        // Try up to five times to start the player.
                        while (started == 0 && attempt < 5) {
                            try {
                                players[soundId].start();
                                // current changes only once start succeeds.
                                current = soundId;
                                started = 1;
                            } catch (Exception e) {
                                e.printStackTrace();
                                ++attempt;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void stop(int id) {
        if (id < 12 && id != -1) {
            switch (playerTypes[id]) {
                case 2:
                    int stopped = 0;

                    // The loop retries while the player is still started; a player that has ended
                    // or closed has nothing to stop, and stop would fail on it for ever.
                    while (stopped == 0 && players[id].getState() == Player.STARTED) {
                        try {
                            players[id].stop();
                            stopped = 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                // Falls through from case 2, so current is cleared after any stop, even when id is
                // not the slot that is playing.
                default:
                    current = -1;
            }
        }
    }

    public final int load(String path) {
        // count goes up before any check, so a failed load still uses up a slot id: if the first
        // load fails, the next successful one gets 1.
        ++count;
        if (path == null) {
            return -1;
        } else if (count >= 12) {
            return -1;
        } else {
            String ext = path.substring(path.lastIndexOf('.')).toLowerCase();
            if (!(ext.equals(".wav") | ext.equals(".amr") | ext.equals(".mid"))) {
                return -1;
            } else {
                byte[] data;
                if ((data = ResourceIndex.getInstance().getBytes(path)) == null) {
                    return -1;
                } else {
                    try {
                        ByteArrayInputStream stream = new ByteArrayInputStream(data);
                        Player player;
                        (player = ext.equals(".mid") ? Manager.createPlayer(stream, "audio/midi") : Manager.createPlayer(stream, "audio/" + ext.substring(1))).realize();
                        players[count] = player;
                        playerTypes[count] = 2;
                        return count;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return -1;
                    }
                }
            }
        }
    }

    public final int refreshCurrent() {
        if (current != -1) {
            switch (playerTypes[current]) {
                case 2:
                    // Any state but STARTED means playback has ended, so current is cleared.
                    if (players[current].getState() != Player.STARTED) {
                        current = -1;
                    }
                default:
            }
        }

        return current;
    }

    public final void stopAll() {
        // Stops every slot handed out so far; with count at -1, the loop does nothing.
        for (int i = 0; i <= count; ++i) {
            this.stop(i);
        }
    }
}
