/*
 * Single shared MIDI player. getInstance hands out one instance, play loads a looping track from a
 * fixed path table and starts it, stop releases the player, and applyVolume pushes the static
 * volume to it. volume, currentTrack and requestedTrack are static, so SettingsScreen can change
 * the level and restart the last requested track.
 */
package app.game2;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 音乐类 MusicPlayer
public final class MusicPlayer {
    public static int currentTrack;
    private static MusicPlayer instance;
    private static VolumeControl volumeControl;
    public static byte volume = 60;
    private Player player = null;
    public static int requestedTrack;

    private String[] trackPaths = {
            "/music/menu.mid", "/music/zimu.mid", "/music/cg.mid", "/music/zd1.mid", "/music/zd2.mid",
            "/music/boss.mid", "/music/logo.mid"  };

    private void loadTrack(int track) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(trackPaths[track]), "audio/midi");
            player.prefetch();
            // A loop count of -1 makes the track repeat until it is stopped.
            player.setLoopCount(-1);
            applyVolume();
            // Set only after loading succeeds; any failure in loading or starting is swallowed by
            // the catch blocks.
            currentTrack = track;
        } catch (IOException e) {

        } catch (MediaException e) {

        }
    }

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }


    public final void play(int track) {
        // At volume 0 nothing plays, but requestedTrack is still recorded so that raising the
        // volume later can start the right track.
        if (volume > 0) {
            try {
                if (player == null) {
                    loadTrack(track);
                } else if (currentTrack != track) {
                    stop();
                    loadTrack(track);
                }
                player.start();
            } catch (Exception e) {
            }
        }
        requestedTrack = track;
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                // The cached control belongs to the closed player, so it is cleared and
                // applyVolume fetches the next player's control.
                volumeControl = null;
            }
        } catch (Exception e) {

        }
    }


    public final void applyVolume() {
        if (player != null) {
            if (volumeControl == null) {
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                volumeControl.setLevel(volume);
            } else {
                volumeControl.setLevel(volume);
            }
        }
    }
}
