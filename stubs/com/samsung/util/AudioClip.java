/*
 * Stand-in for the Samsung handset sound API (com.samsung.util.AudioClip), which no registry serves.
 * It holds only the members the game calls and hands each clip to a javax.microedition.media Player.
 * Where the host cannot play the clip (no sound device, unknown format) the clip stays silent and
 * the game goes on.
 */
package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioClip {

    private final byte[] data;
    private Player player;

    public AudioClip(int type, byte[] data, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    /** Plays the clip loop times (255 keeps music going) at volume 0..5. */
    public void play(int loop, int volume) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), contentType());
            if (player == null) {
                return;
            }
            player.realize();
            player.setLoopCount(loop);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 20);
            }
            player.start();
        } catch (Throwable noSound) {
            player = null;
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable noSound) {
        }
        player = null;
    }

    private String contentType() {
        return data.length > 3 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd'
                ? "audio/midi" : "audio/x-wav";
    }
}
