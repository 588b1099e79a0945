/*
 * Plays short MIDI resources through MMAPI players, one sound at a time, using static state shared
 * by all instances under synchronized methods. loadNextPlayer must be called repeatedly before
 * playback, creating one player per call until it returns true. playSound stops whatever is
 * current; if that sound was still playing, the request is parked in pendingSound and tick retries
 * it on the next frame. playSoundIfIdle prepares a player and marks it current without starting
 * it. mute blocks both play methods until unmute.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Runnable, PlayerListener {
   public static volatile Thread playerThread = null;
   public static volatile boolean paused = false;
   public static volatile boolean stopped = false;
   public static volatile boolean enabled = true;
   private static volatile boolean initialized = false;
   private static final String[] midiPaths = new String[]{"/Alien_Hominid_Menu_4CH.mid", "/Fire_Cannon.mid", "/PDA_Die.mid", "/PDA_Jump.mid", "/Fire_Projectile.mid", "/Hit_Obstacle.mid", "/Explode.mid", "/Drop_Kid.mid", "/Stack_Bad.mid", "/Hit_Chicken.mid", "/MM_Fail.mid", "/MM_Theme.mid"};
   /**
    * Maps a sound index to its player slot; playSound returns at once for a -1 entry.
    */
   private static final byte[] soundIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
   private static volatile boolean suspended = false;
   /**
    * -1 means no current sound; stopCurrent and a failed start reset it to -1.
    */
   private static volatile int currentSound = -1;
   private static volatile int loadIndex = 0;
   /**
    * Holds a sound whose start was deferred, or -1; tick passes it back to playSound with
    * pendingVolume and pendingLoops.
    */
   private static volatile int pendingSound = -1;
   private static int pendingVolume;
   private static int pendingLoops;
   private static volatile boolean stopping;
   private static Player[] players = null;
   private static volatile Player currentPlayer = null;
   private static byte[] buffer = null;
   private static ByteArrayOutputStream byteStream = null;
   /**
    * Counted down by GameCore.FRAME_MS per tick; while it is positive, playSound drops requests.
    */
   private static int cooldown = 0;
   private static int[] remainingLoops = null;
   private static boolean[] loopPending = null;
   public static volatile Exception lastError = null;
   public static GameCore game = null;

   private boolean isSoundEnabled(int soundId) {
      // The id is not read; the result depends only on GameCore.soundOn.
      if (!GameCore.soundOn) {
         return false;
      } else {
         return true;
      }
   }

   public void run() {
   }

   public synchronized void pause() {
   }

   public synchronized void resume() {
   }

   public SoundPlayer(GameCore game) {
      SoundPlayer.game = game;
   }

   /**
    * Each call lowers cooldown by one frame's time while it is positive, and retries a sound that
    * playSound deferred into pendingSound.
    */
   public synchronized void tick() {
      if (cooldown > 0) {
         // The value can go below zero; only a positive value blocks playSound.
         cooldown -= GameCore.FRAME_MS;
      }

      if (pendingSound != -1) {
         this.playSound((byte)pendingSound, pendingVolume, pendingLoops);
      }

   }

   public synchronized void mute() {
      suspended = true;
      // The current sound is stopped so nothing keeps playing while suspended.
      this.stopCurrent();
      stopping = false;
   }

   public synchronized void unmute() {
      suspended = false;
   }

   public synchronized boolean loadNextPlayer() {
      // Once every slot is handled, further calls return true without loading again.
      if (loadIndex == midiPaths.length) {
         return true;
      } else {
         System.gc();
         if (players == null) {
            players = new Player[midiPaths.length];
         }

         if (remainingLoops == null) {
            remainingLoops = new int[midiPaths.length];
         }

         if (midiPaths[loadIndex] != null) {
            remainingLoops[loadIndex] = 0;

            try {
               // The MIME type comes from the file extension; a wav file tries audio/x-wav first
               // and falls back to audio/wav.
               if (midiPaths[loadIndex].indexOf(".wav") != -1) {
                  try {
                     players[loadIndex] = Manager.createPlayer(this.getClass().getResourceAsStream(midiPaths[loadIndex]), "audio/x-wav");
                  } catch (Exception e) {
                     players[loadIndex] = Manager.createPlayer(this.getClass().getResourceAsStream(midiPaths[loadIndex]), "audio/wav");
                  }
               } else if (midiPaths[loadIndex].indexOf(".amr") != -1) {
                  players[loadIndex] = Manager.createPlayer(this.getClass().getResourceAsStream(midiPaths[loadIndex]), "audio/amr");
               } else {
                  players[loadIndex] = Manager.createPlayer(this.getClass().getResourceAsStream(midiPaths[loadIndex]), "audio/midi");
               }
            } catch (Exception e) {
            }
         } else {
            players[loadIndex] = null;
         }

         if (++loadIndex == midiPaths.length) {
            System.gc();
            return true;
         } else {
            return false;
         }
      }
   }

   public synchronized void playSound(byte soundIndex, int volume, int loops) {
      byte soundId = soundIds[soundIndex];
      if (soundId == -1) {
         return;
      }

      if (suspended) {
         pendingSound = -1;
         return;
      }

      if (!this.isSoundEnabled(soundId)) {
         pendingSound = -1;
         return;
      }

      if (cooldown > 0) {
         pendingSound = -1;
         return;
      }

      if (players != null && players[soundId] != null) {
         pendingVolume = volume;
         pendingLoops = loops;
         // Requesting the current sound starts its existing player again without stopping it or
         // changing its volume or loop count.
         if (currentSound == soundId & !stopping) {
            currentSound = -1;
         } else {
            // If another sound was still playing, its stop is given a frame to settle: the request
            // is parked for tick, and a second interruption during the retry drops it.
            if (this.stopCurrent()) {
               if (pendingSound != -1 && !stopping) {
                  pendingSound = -1;
                  return;
               }

               stopping = false;
               pendingSound = soundId;
               return;
            }

            stopping = false;
            pendingSound = -1;
            currentPlayer = players[soundId];
            // Advancing to prefetched here shortens the start. Failures are ignored, and start is
            // still attempted.
            if (currentPlayer.getState() == Player.UNREALIZED) {
               try {
                  currentPlayer.realize();
               } catch (Exception e) {
               }
            }

            // Prefetch also runs after a fresh realize, and after stopCurrent has deallocated a
            // player back to REALIZED.
            if (currentPlayer.getState() == Player.REALIZED) {
               try {
                  currentPlayer.prefetch();
               } catch (Exception e) {
               }
            }

            try {
               VolumeControl control;
               if ((control = (VolumeControl)currentPlayer.getControl("VolumeControl")) != null) {
                  // Maps volume 0 to 128 onto the 0 to 100 level range; for example 64 gives 6400
                  // >> 7 = 50, and 128 gives 100.
                  control.setLevel(volume * 100 >> 7);
               }
            } catch (Exception e) {
            }

            remainingLoops[soundId] = loops - 1;

            try {
               // A loops value of 0 becomes -1 (play forever), because MMAPI rejects a loop count
               // of 0; for example loops 3 plays three times and sets remainingLoops to 2.
               currentPlayer.setLoopCount(loops == 0 ? -1 : loops);
            } catch (Exception e) {
            }
         }

         try {
            currentSound = soundId;
            currentPlayer.start();
         } catch (Exception e) {
            // A failed start leaves no current sound, so the next request is not treated as a
            // repeat of this one.
            currentPlayer = null;
            currentSound = -1;
            return;
         }

      } else {
         pendingSound = -1;
      }
   }

   /**
    * Unlike playSound, this does not check cooldown or defer anything; it resets cooldown to 0. It
    * leaves the player prepared and current but unstarted, so a later playSound with the same id
    * takes the restart path and starts it.
    */
   public synchronized void playSoundIfIdle(byte soundIndex, int volume, int loops) {
      if (this.isSoundEnabled(soundIndex)) {
         byte soundId = soundIds[soundIndex];
         if (soundId != -1) {
            if (!suspended) {
               if (players != null) {
                  if (players[soundId] != null) {
                     if (currentSound != soundId) {
                        this.stopCurrent();
                        cooldown = 0;
                        currentPlayer = players[soundId];
                        if (currentPlayer.getState() == Player.UNREALIZED) {
                           try {
                              currentPlayer.realize();
                           } catch (Exception e) {
                           }
                        }

                        if (currentPlayer.getState() == Player.REALIZED) {
                           try {
                              currentPlayer.prefetch();
                           } catch (Exception e) {
                           }
                        }

                        try {
                           VolumeControl control;
                           if ((control = (VolumeControl)currentPlayer.getControl("VolumeControl")) != null) {
                              control.setLevel(volume * 100 >> 7);
                           }
                        } catch (Exception e) {
                        }

                        remainingLoops[soundId] = loops - 1;

                        try {
                           currentPlayer.setLoopCount(loops == 0 ? -1 : loops);
                        } catch (Exception e) {
                        }

                        currentSound = soundId;
                     }
                  }
               }
            }
         }
      }
   }

   public synchronized void playerUpdate(Player player, String event, Object eventData) {
      // Returns in every case without acting on the event.
      if (currentSound != -1 && player == currentPlayer && currentPlayer != null) {
         return;
      }
   }

   /**
    * Returns true only if the player was STARTED. Any player that is not CLOSED is
    * deallocated, and the current player is cleared in every case.
    */
   public synchronized boolean stopCurrent() {
      boolean wasPlaying = false;
      if (currentPlayer != null && currentSound != -1) {
         remainingLoops[currentSound] = 0;
         if (currentPlayer.getState() != Player.CLOSED) {
            try {
               if (currentPlayer.getState() == Player.STARTED) {
                  wasPlaying = true;
                  currentPlayer.stop();
               }
            } catch (Exception e) {
            }

            try {
               // Deallocating drops the player back to REALIZED, so the next start must prefetch
               // it again.
               currentPlayer.deallocate();
            } catch (Exception e) {
            }
         }
      }

      currentPlayer = null;
      currentSound = -1;
      return wasPlaying;
   }

   public synchronized boolean isPlaying() {
      // True only while the current player is in the STARTED state.
      if (currentPlayer != null && currentSound != -1) {
         if (currentPlayer.getState() == Player.STARTED) {
            return true;
         }
         return false;
      }
      return false;
   }
}
