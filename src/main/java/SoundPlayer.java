/*
 * Keeps one shared MIDI Player for a table of at most eight resource tracks, with two volume
 * channels in 0..100. init must run first because it allocates the tables; addTrack then registers
 * paths. play tears down any current player before building a new one and applies the channel
 * volume. Media errors are swallowed throughout, so a failing call leaves playback as far as it
 * got.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SoundPlayer {
   private static MIDlet midlet;
   private static Player player;
   private static int currentTrack;
   private static int[] trackChannels;
   private static int[] channelVolumes = new int[]{100, 100};
   private static String[] trackPaths;
   private static int capacity;
   private static int trackCount;

   public static void init(MIDlet app, int reserved) {
      capacity = 8;
      trackChannels = new int[capacity];
      trackPaths = new String[capacity];
      midlet = app;
      trackCount = 0;
      currentTrack = -1;
   }

   /**
    * Returns -1 when all eight slots are used, and otherwise the new count, which is one above the
    * index play takes: the first track returns 1 and is played as play(0, ...). A leading slash
    * makes getResourceAsStream resolve the path from the resource root rather than the class's
    * package.
    */
   public static int addTrack(String path, int flags) {
      if(trackCount == capacity) {
         return -1;
      } else {
         trackChannels[trackCount] = 0;
         if(path.startsWith("/")) {
            trackPaths[trackCount] = path;
         } else {
            trackPaths[trackCount] = new StringBuffer().append("/").append(path).toString();
         }

         return ++trackCount;
      }
   }

   public static void play(int track, boolean loop) {
      // A track whose channel volume is 0 is not played, and the current player is left untouched.
      if(track >= 0 && track < trackCount && channelVolumes[trackChannels[track]] > 0) {
         try {
            // State 400 is Player.STARTED, so asking for the track that is already running does
            // nothing.
            if(player == null || currentTrack != track || player.getState() != 400) {
               if(player != null) {
                  if(player.getState() == 400) {
                     player.stop();
                  }

                  player.deallocate();
                  player.close();
                  player = null;
               }

               InputStream stream = midlet.getClass().getResourceAsStream(trackPaths[track]);
               Player created = null;
               String path = trackPaths[track];
               // only MIDI resources get a player
               int format = path.endsWith(".mid") ? 1 : 0;
               switch(format) {
               case 1:
                  created = Manager.createPlayer(stream, "audio/midi");
                  break;
               default:
                  break;
               }

               // Any other extension leaves created null, so the calls below throw and the catch
               // ends play with player null.
               if(created != null) {
                  created.realize();
                  created.prefetch();
               }

               player = created;
               applyVolume(created, channelVolumes[trackChannels[track]]);
               // A loop count of -1 repeats until the player is stopped.
               player.setLoopCount(loop?-1:1);
               player.start();
               currentTrack = track;
            }
         } catch (Throwable e) {
            ;
         }

      }
   }

   private static void applyVolume(Player target, int level) {
      VolumeControl control;
      // VolumeControl levels run 0..100, and the level is set only when it differs.
      if((control = (VolumeControl)target.getControl("VolumeControl")) != null && control.getLevel() != level) {
         control.setLevel(level);
      }

   }

   /**
    * Unlike pause, this releases the player, so resume does nothing until play builds a new one.
    */
   public static void stop(boolean flag) {
      if(player != null) {
         try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
         } catch (Exception e) {
            ;
         }
      }

   }

   public static void resume() {
      if(player != null) {
         try {
            player.start();
         } catch (MediaException e) {
            ;
         }
      }

   }

   public static void pause() {
      if(player != null) {
         try {
            player.stop();
         } catch (Exception e) {
            ;
         }
      }

   }

   public static void increaseVolume(int channel) {
      // In steps of 20, 80 becomes 100 and stays there, while 100 becomes 120 and then wraps to 0
      // (stopping playback) or is held at 100. Only channel 0 changes the running player.
      channelVolumes[channel] += 20;
      if(channelVolumes[channel] > 100) {
         // either wraps around to silence or stays at the maximum
         if(Options.isVolumeWrap()) {
            channelVolumes[channel] = 0;

            try {
               player.stop();
            } catch (Exception e) {
               ;
            }
         } else {
            channelVolumes[channel] = 100;
         }
      }

      if(player != null && channel == 0) {
         applyVolume(player, channelVolumes[channel]);
      }

   }

   public static void decreaseVolume(int channel) {
      // From 0, the value -20 wraps to 100 or is held at 0; playback is not stopped here, only its
      // level changes.
      channelVolumes[channel] -= 20;
      if(channelVolumes[channel] < 0) {
         if(Options.isVolumeWrap()) {
            channelVolumes[channel] = 100;
         } else {
            channelVolumes[channel] = 0;
         }
      }

      if(player != null && channel == 0) {
         applyVolume(player, channelVolumes[channel]);
      }

   }

   public static void setVolume(int volume, int channel) {
      // The value is not clamped and is not applied to the running player; it takes effect at the
      // next play on this channel.
      channelVolumes[channel] = volume;
   }

   public static int getVolume(int channel) {
      return channelVolumes[channel];
   }

   public static void release() {
      if(player != null) {
         try {
            if(player.getState() == 400) {
               player.stop();
            }

            player.deallocate();
            player.close();
            player = null;
         } catch (Exception e) {
            ;
         }
      }

   }
}
