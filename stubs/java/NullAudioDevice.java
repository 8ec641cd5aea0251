/*
 * Offers a Java Sound mixer whose only source line counts the frames written to it and paces write
 * and drain against a clock that runs only between start and stop. Position, available and drain
 * all come from framesPlayed, which caps the clock's count at the frames written.
 */
import java.util.ServiceLoader;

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
 * Stand-in for an audio device, for machines that have none (a device is not rebuilt here). It is
 * a Java Sound mixer offering the SourceDataLine that the MIDI synthesizer asks for; the line takes
 * its samples at its own rate, as a sound card would, and discards them. It is offered only where
 * no other mixer has such a line, so a machine with a real device keeps it. Registered through
 * META-INF/services for the tests and for the README's start command.
 */
public final class NullAudioDevice extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Null audio device", "stubs", "Discards its samples", "1") {
    };

    static final Line.Info SOURCE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100f, 16, 2, true, false));

    private static boolean realDevice() {
        for (MixerProvider p : ServiceLoader.load(MixerProvider.class)) {
            if (p instanceof NullAudioDevice) {
                continue;
            }
            for (Mixer.Info info : p.getMixerInfo()) {
                if (p.getMixer(info).getSourceLineInfo(new Line.Info(SourceDataLine.class)).length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public Mixer.Info[] getMixerInfo() {
        return realDevice() ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException(String.valueOf(info));
        }
        return new NullMixer();
    }

    /** The mixer: every request for a SourceDataLine gets a new discarding line. */
    static final class NullMixer extends BaseLine implements Mixer {

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {SOURCE};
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
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("not supported: " + info);
            }
            AudioFormat format = info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0
                ? ((DataLine.Info) info).getFormats()[0] : new AudioFormat(44100f, 16, 2, true, false);
            return new NullLine(format);
        }

        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }
    }

    /** A line that consumes frames in real time at its format's rate and drops them. */
    static final class NullLine extends BaseLine implements SourceDataLine {
        private AudioFormat format;
        private int bufferSize;
        private boolean running;
        private long startNanos;
        private long framesWritten;

        NullLine(AudioFormat format) {
            this.format = format;
            this.bufferSize = (int) (format.getFrameRate() / 2) * format.getFrameSize();
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            open();
        }

        public void open(AudioFormat format) {
            open(format, (int) (format.getFrameRate() / 2) * format.getFrameSize());
        }

        /** Frames the device has taken since start. */
        private synchronized long framesPlayed() {
            if (!running) {
                return Math.min(framesWritten, played);
            }
            long now = (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
            return Math.min(framesWritten, played + now);
        }

        private long played;

        /**
         * A len that is not a whole number of frames is accepted with its leftover bytes
         * uncounted, whereas the SourceDataLine contract throws IllegalArgumentException. Before
         * start or after stop, this write returns at once however much is queued, whereas a Java
         * Sound line blocks until its buffer has room.
         */
        public int write(byte[] b, int off, int len) {
            int frameSize = Math.max(1, format.getFrameSize());
            long frames = len / frameSize;
            synchronized (this) {
                framesWritten += frames;
            }
            // Blocks while more than the buffer's worth waits to be played.
            long bufferFrames = Math.max(1, bufferSize / frameSize);
            while (isOpen() && running && framesWritten - framesPlayed() > bufferFrames) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return len;
        }

        public synchronized void start() {
            if (!running) {
                running = true;
                startNanos = System.nanoTime();
            }
        }

        public synchronized void stop() {
            if (running) {
                played = framesPlayed();
                running = false;
            }
        }

        public void drain() {
            while (isOpen() && running && framesPlayed() < framesWritten) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public synchronized void flush() {
            framesWritten = framesPlayed();
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            long waiting = (framesWritten - framesPlayed()) * Math.max(1, format.getFrameSize());
            return (int) Math.max(0, bufferSize - waiting);
        }

        public int getFramePosition() {
            return (int) framesPlayed();
        }

        public long getLongFramePosition() {
            return framesPlayed();
        }

        public long getMicrosecondPosition() {
            return (long) (framesPlayed() * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format);
        }

        public void close() {
            stop();
            super.close();
        }
    }

    /** Open state, listeners and (no) controls, shared by the mixer and its lines. */
    abstract static class BaseLine implements Line {
        private boolean open;

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are ignored here, so no OPEN, CLOSE, START or STOP event ever reaches one.
         * Java Sound lines send these LineEvents to their registered listeners.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }
}
