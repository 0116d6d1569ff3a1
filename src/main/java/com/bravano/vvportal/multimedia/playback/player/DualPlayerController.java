/*
 * Routes playback commands to up to two Player instances, primaryPlayer and secondaryPlayer, each
 * installed through its own setter. A player counts only when it is non-null and isAvailable() is
 * true. Volume, surface and start go to every player that counts, while source and headers go only
 * to the primary. Single-target calls (seekTo, pause, stop, isPlaying, getCurrentPosition) use the
 * primary when it counts and fall back to the secondary otherwise.
 */
package com.bravano.vvportal.multimedia.playback.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

public class DualPlayerController {
    private Player primaryPlayer;
    private Player secondaryPlayer;

    /**
     * Touches only the secondary player; pause() prefers the primary, so this is the call that
     * reaches the secondary while the primary is available.
     */
    public void pauseSecondary() {
        if (secondaryPlayer != null && secondaryPlayer.isAvailable()) {
            secondaryPlayer.pause();
        }
    }

    /**
     * Event callbacks for a player; onBufferUpdate is the only one that carries a player index.
     */
    public interface PlayerListener {
        void onInfo(int what);

        void onSizeChanged(int width, int height);

        void onPrepared();

        void onBufferUpdate(int playerIndex, int percent, int what);

        void onError(int what, int extra);

        void onCompletion();

        void onRelease();
    }

    public void setVolume(float left, float right) {
        if (primaryPlayer != null && primaryPlayer.isAvailable()) {
            primaryPlayer.setVolume(left, right);
        }

        if (secondaryPlayer != null && secondaryPlayer.isAvailable()) {
            secondaryPlayer.setVolume(left, right);
        }
    }

    public void setSurface(Surface surface) {
        if (primaryPlayer != null && primaryPlayer.isAvailable()) {
            primaryPlayer.setSurface(surface);
        }

        if (secondaryPlayer != null && secondaryPlayer.isAvailable()) {
            secondaryPlayer.setSurface(surface);
        }
    }

    public void setPrimaryPlayer(Player player) {
        primaryPlayer = player;
    }

    /**
     * The secondary player gets no source or headers from this class; prepareSource(false, ...) is
     * the only call here that hands it a Uri.
     */
    public void setSource(String source) {
        if (primaryPlayer != null && primaryPlayer.isAvailable()) {
            primaryPlayer.setSource(source);
        }
    }

    public void setHeaders(String xUserId, String authorization, String vvIdentity, String xAccessToken) {
        if (primaryPlayer != null && primaryPlayer.isAvailable()) {
            primaryPlayer.setHeaders(xUserId, authorization, vvIdentity, xAccessToken);
        }
    }

    /**
     * No null or availability check is made: the chosen player must already be installed through
     * its setter, or a NullPointerException is thrown. IOException from prepare propagates to the
     * caller.
     */
    public void prepareSource(boolean isPrimaryPlayer, Context context, Uri uri) throws IOException {
        if (isPrimaryPlayer) {
            primaryPlayer.prepare(context, uri);
        } else {
            secondaryPlayer.prepare(context, uri);
        }
    }

    /**
     * Example: primary set but not available and secondary available, so the secondary seeks and
     * true is returned; with neither available, nothing seeks and false is returned.
     */
    public boolean seekTo(int offset) {
        Player player;
        if (primaryPlayer != null && primaryPlayer.isAvailable()) {
            player = primaryPlayer;
        } else if (secondaryPlayer != null && secondaryPlayer.isAvailable()) {
            player = secondaryPlayer;
        } else {
            return false;
        }

        player.seekTo(offset);
        return true;
    }

    /**
     * Also unchecked: isReady(false) with no secondary installed throws NullPointerException.
     */
    public boolean isReady(boolean isPrimary) {
        Player player = isPrimary ? primaryPlayer : secondaryPlayer;

        return player.isReady();
    }

    public void start() {
        if (primaryPlayer != null && primaryPlayer.isAvailable()) {
            primaryPlayer.start();
        }

        if (secondaryPlayer != null && secondaryPlayer.isAvailable()) {
            secondaryPlayer.start();
        }
    }

    public void setSecondaryPlayer(Player player) {
        secondaryPlayer = player;
    }

    public boolean pause() {
        Player player;

        if (primaryPlayer != null && primaryPlayer.isAvailable()) {
            player = primaryPlayer;
        } else if (secondaryPlayer != null && secondaryPlayer.isAvailable()) {
            player = secondaryPlayer;
        } else {
            return false;
        }

        player.pause();
        return true;
    }

    public boolean stop() {
        Player player;

        if (primaryPlayer != null && primaryPlayer.isAvailable()) {
            player = primaryPlayer;
        } else if (secondaryPlayer != null && secondaryPlayer.isAvailable()) {
            player = secondaryPlayer;
        } else {
            return false;
        }

        player.stop();
        return true;
    }

    public boolean isPlaying() {
        Player player;

        if (primaryPlayer != null && primaryPlayer.isAvailable()) {
            player = primaryPlayer;
        } else if (secondaryPlayer != null && secondaryPlayer.isAvailable()) {
            player = secondaryPlayer;
        } else {
            return false;
        }

        return player.isPlaying();
    }

    /**
     * Returns 0 when no player counts, which can't be told apart from a real position of 0.
     */
    public int getCurrentPosition() {
        Player player;

        if (primaryPlayer != null && primaryPlayer.isAvailable()) {
            player = primaryPlayer;
        } else if (secondaryPlayer != null && secondaryPlayer.isAvailable()) {
            player = secondaryPlayer;
        } else {
            return 0;
        }

        return player.getCurrentPosition();
    }
}
