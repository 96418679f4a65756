import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for a sound card, for machines (and CI) without one. Java Sound finds it through
 * META-INF/services, so the JDK's MIDI synthesizer, and with it MicroEmulator's MIDI player, can
 * open an output line. One instance is the mixer and each line it hands out is another one: a line
 * takes any PCM format and discards what is written, but a write returns only once the audio queued
 * fits in the buffer again, so the synthesizer's thread runs in real time instead of spinning.
 */
public final class SilentSoundCard implements Mixer, SourceDataLine {
   /** The service registered for Java Sound. */
   public static final class Provider extends MixerProvider {
      public Mixer.Info[] getMixerInfo() {
         return new Mixer.Info[] {INFO};
      }

      public Mixer getMixer(Mixer.Info info) {
         // A null info is accepted as well as this provider's own.
         if (info != null && info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
         }
         return new SilentSoundCard();
      }
   }

   static final Mixer.Info INFO = new Mixer.Info("Silent sound card", "test", "Discards all output", "1") {
   };
   /** Any rate, size, channel count and byte order of the three PCM encodings. */
   private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
         any(AudioFormat.Encoding.PCM_SIGNED), any(AudioFormat.Encoding.PCM_UNSIGNED), any(AudioFormat.Encoding.PCM_FLOAT)},
         32, AudioSystem.NOT_SPECIFIED);

   private AudioFormat format;
   private int bufferSize;
   private volatile boolean open, running;
   /** Frames written, and frames played before the last start and the time of that start. */
   private long written, playedBeforeStart, startNanos;

   private static AudioFormat any(AudioFormat.Encoding encoding) {
      int n = AudioSystem.NOT_SPECIFIED;
      return new AudioFormat(encoding, n, n, n, n, n, false);
   }

   // ---- the mixer

   public Mixer.Info getMixerInfo() {
      return INFO;
   }

   public Line.Info[] getSourceLineInfo() {
      return new Line.Info[] {LINE};
   }

   public Line.Info[] getTargetLineInfo() {
      return new Line.Info[0];
   }

   public Line.Info[] getSourceLineInfo(Line.Info info) {
      return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
   }

   public Line.Info[] getTargetLineInfo(Line.Info info) {
      return new Line.Info[0];
   }

   public boolean isLineSupported(Line.Info info) {
      return info.matches(LINE);
   }

   public Line getLine(Line.Info info) {
      if (!isLineSupported(info)) {
         throw new IllegalArgumentException("not supported: " + info);
      }
      // Each line is a new instance, so lines never share a buffer or a position.
      return new SilentSoundCard();
   }

   public int getMaxLines(Line.Info info) {
      return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
   }

   public Line[] getSourceLines() {
      return new Line[0];
   }

   public Line[] getTargetLines() {
      return new Line[0];
   }

   public void synchronize(Line[] lines, boolean maintainSync) {
      // Matches isSynchronizationSupported, which always returns false.
      throw new IllegalArgumentException("no synchronization");
   }

   public void unsynchronize(Line[] lines) {
   }

   public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
   }

   // ---- the line (and, for open and close, the mixer)

   public Line.Info getLineInfo() {
      return LINE;
   }

   public void open() {
      open = true;
   }

   public void open(AudioFormat format) {
      // About half a second of audio. The cast applies before the division, so 44100 Hz with
      // 4-byte frames gives 22050 * 4 = 88200 bytes.
      open(format, (int) format.getFrameRate() / 2 * format.getFrameSize());
   }

   public synchronized void open(AudioFormat format, int bufferSize) {
      if (!isLineSupported(new DataLine.Info(SourceDataLine.class, format))) {
         throw new IllegalArgumentException("not PCM: " + format);
      }
      this.format = format;
      // Rounded down to whole frames and never below one frame: 1001 bytes with 4-byte frames
      // gives 1000, and 3 gives 4.
      this.bufferSize = Math.max(bufferSize - bufferSize % format.getFrameSize(), format.getFrameSize());
      written = playedBeforeStart = 0;
      open = true;
   }

   public void close() {
      // Stopping first stores the played position before the line is marked closed.
      stop();
      open = false;
   }

   public boolean isOpen() {
      return open;
   }

   public synchronized void start() {
      // A second start must not restart the clock, or the frames due would be counted from the
      // wrong time.
      if (!running) {
         startNanos = System.nanoTime();
         running = true;
      }
   }

   public synchronized void stop() {
      // Read while still running, since the position is only computed from the clock while running
      // is true.
      playedBeforeStart = getLongFramePosition();
      running = false;
   }

   public boolean isRunning() {
      return running;
   }

   public boolean isActive() {
      return running;
   }

   /** Played frames: those due since the last start, but never more than were written. */
   public synchronized long getLongFramePosition() {
      if (!running) {
         return playedBeforeStart;
      }
      // Frames due from elapsed time, so 0.5 s at 44100 Hz gives 22050. The cap keeps the position
      // from passing the written audio on an underrun.
      long due = (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
      return Math.min(written, playedBeforeStart + due);
   }

   public int getFramePosition() {
      return (int) getLongFramePosition();
   }

   public long getMicrosecondPosition() {
      return format == null ? 0 : (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
   }

   public int available() {
      if (format == null) {
         return 0;
      }
      long queued;
      synchronized (this) {
         // Locked so that written and the position are read as one consistent pair.
         queued = (written - getLongFramePosition()) * format.getFrameSize();
      }
      return (int) Math.max(0, bufferSize - queued);
   }

   /** Takes the bytes at once and returns once the queued audio fits in the buffer again. */
   public int write(byte[] bytes, int offset, int length) {
      // A trailing partial frame is dropped and left out of the count. With 4-byte frames, 10
      // bytes gives 8.
      length -= length % format.getFrameSize();
      synchronized (this) {
         written += length / format.getFrameSize();
      }
      // Polls until played time frees buffer space. close() ends the wait.
      while (open && available() == 0) {
         try {
            Thread.sleep(5);
         } catch (InterruptedException e) {
            // Restores the interrupt flag and returns the write at once.
            Thread.currentThread().interrupt();
            break;
         }
      }
      return length;
   }

   public void drain() {
   }

   public synchronized void flush() {
      // Discards queued audio, so available() is back to the full buffer.
      written = getLongFramePosition();
   }

   public AudioFormat getFormat() {
      return format;
   }

   public int getBufferSize() {
      return bufferSize;
   }

   public float getLevel() {
      return AudioSystem.NOT_SPECIFIED;
   }

   public Control[] getControls() {
      return new Control[0];
   }

   public boolean isControlSupported(Control.Type type) {
      return false;
   }

   public Control getControl(Control.Type type) {
      throw new IllegalArgumentException("no controls");
   }

   public void addLineListener(LineListener listener) {
   }

   public void removeLineListener(LineListener listener) {
   }
}
