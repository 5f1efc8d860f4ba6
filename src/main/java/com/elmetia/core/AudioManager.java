package com.elmetia.core;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Plays voice messages, one at a time, and quiets the game's own sound (by taking the audio focus)
 * while the SDK records or plays.
 */
public class AudioManager {
    /** Paths of voice messages waiting to be played. */
    public static final LinkedList<String> queue = new LinkedList<String>();
    /** Local files of downloaded voice messages, by message id. */
    public static final Map<String, String> cache = new HashMap<String, String>();

    private static AudioManager instance;
    private MediaPlayer player;
    private String playingTarget;

    public static synchronized AudioManager getInstance() {
        if (instance == null) {
            instance = new AudioManager();
        }
        return instance;
    }

    private android.media.AudioManager system() {
        return (android.media.AudioManager) AppContextHolder.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Asks the game's sound to pause. */
    public void pauseSound() {
        system().requestAudioFocus(null, android.media.AudioManager.STREAM_MUSIC,
                android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /** Gives the sound back to the game. */
    public void resumeSound() {
        system().abandonAudioFocus(null);
    }

    /** Plays the voice file of a conversation with targetId, stopping what played before. */
    public void play(String targetId, String path) throws IOException {
        stop(playingTarget);
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(path);
        mp.setOnCompletionListener(done -> stop(targetId));
        mp.prepare();
        pauseSound();
        mp.start();
        player = mp;
        playingTarget = targetId;
    }

    /** Stops the voice playing for targetId, if any. */
    public void stop(String targetId) {
        if (player == null || targetId == null || !targetId.equals(playingTarget)) {
            return;
        }
        player.release();
        player = null;
        playingTarget = null;
        resumeSound();
    }
}
