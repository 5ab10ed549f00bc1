package com.callera.ui.common;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Short UI sounds, loaded once from local resources. The output line keeps
 * playing silence for a moment after each sound so that a quick follow-up
 * does not wait for the line to restart, and voices are mixed so that
 * consecutive clicks overlap, with the sum clamped against clipping.
 * Playback happens through one dedicated mixer thread, so callers — also
 * inside JavaFX handlers — never block on audio.
 */
public final class Sounds {

    // Sample files shared by several sounds.
    private static final String TAP = "minimal-click";
    private static final String OPEN_UP = "minimal-confirm";
    private static final String CLOSE_DOWN = "minimal-cancel";
    private static final String THUD = "minimal-error";
    private static final String FANFARE = "minimal-success";

    /** Share of the practice volume for UI sounds. */
    private static final double UI_LEVEL = 0.55;

    /** Volume group — practice signals or UI feedback. */
    public enum Group { PRACTICE, UI }

    /** All sounds with their sample file and volume group. */
    public enum Sound {
        TICK(TAP, Group.PRACTICE),
        IMAGE(OPEN_UP, Group.PRACTICE),
        SKIP(OPEN_UP, Group.UI),
        GO(OPEN_UP, Group.PRACTICE),
        BREAK(CLOSE_DOWN, Group.PRACTICE),
        FINISH(FANFARE, Group.PRACTICE),
        // UI feedback
        CLICK(TAP, Group.UI),
        NAV(TAP, Group.UI),
        TOGGLE_ON(OPEN_UP, Group.UI),
        TOGGLE_OFF(CLOSE_DOWN, Group.UI),
        SWITCH(TAP, Group.UI),
        OPEN(OPEN_UP, Group.UI),
        CLOSE(CLOSE_DOWN, Group.UI),
        CONFIRM(OPEN_UP, Group.UI), // success: applied, saved, finished
        ERROR(THUD, Group.UI), // cancelled, failed, blocked
        QUESTION(OPEN_UP, Group.UI), // needs a decision before continuing
        DROP(TAP, Group.UI), // item removed from a queue
        DELETE(CLOSE_DOWN, Group.UI), // leaves the library
        RESTORE(OPEN_UP, Group.UI), // comes back into the picture
        FAVORITE(OPEN_UP, Group.UI),
        UNFAVORITE(CLOSE_DOWN, Group.UI),
        KEY(TAP, Group.UI); // keys captured from the keyboard

        final String file;
        final Group group;

        Sound(String file, Group group) {
            this.file = file;
            this.group = group;
        }
    }

    private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);
    /** Chunk written per mixer iteration — small enough for immediate response. */
    private static final int CHUNK_FRAMES = 256;
    /** SourceDataLine buffer, about 46 ms. */
    private static final int LINE_FRAMES = 2048;
    /** Idle period before the line stops; the next sound restarts it. */
    private static final double IDLE_SECONDS = 0.5;
    /** Peaks below this count as silence for trimming. */
    private static final double SILENCE = 0.003;
    /** Gain applied to every decoded sample; the mix clamps what it pushes past full scale. */
    private static final float BOOST = 2.3f;
    /**
     * 0.03 s at 44100 Hz keeps 1323 frames after the last sample above SILENCE.
     */
    private static final double TAIL_SECONDS = 0.03;
    private record Request(String file, float gain) { }
    private static final class Voice {
        final float[] samples;
        final float gain;
        int position;

        Voice(float[] samples, float gain) {
            this.samples = samples;
            this.gain = gain;
        }
    }

    private static final BlockingQueue<Request> REQUESTS = new LinkedBlockingQueue<>();
    /**
     * Only the mixer thread reads or writes this map, through start.
     */
    private static final Map<String, float[]> SAMPLES = new HashMap<>();
    private static volatile boolean practiceOn = true;
    private static volatile boolean uiOn = true;
    private static volatile double volume = 0.7;
    /** Counts direct plays — see {@link #playUnlessSuperseded}. */
    private static final AtomicInteger PLAYS = new AtomicInteger();
    /** When the last direct play was requested. */
    private static volatile long lastPlayNanos;
    /** Delayed calls within this gap after a direct play yield to it. */
    private static final long SAME_PRESS_NANOS = 50_000_000L;

    static {
        // A daemon thread, so the idle loop blocked in take() does not keep the JVM alive.
        Thread mixer = new Thread(Sounds::mixLoop, "gecko-audio");
        mixer.setDaemon(true);
        mixer.start();
    }

    private Sounds() { }

    /** Transfers the current volume settings. */
    public static void configure(boolean practice, boolean ui, double newVolume) {
        practiceOn = practice;
        uiOn = ui;
        // Volume is clamped to [0, 1]; e.g. 1.4 becomes 1.
        volume = Math.max(0, Math.min(1, newVolume));
    }

    /** Plays a sound if its group is enabled. Non-blocking. */
    public static void play(Sound sound) {
        counted();
        emit(sound);
    }

    /** Plays a sound regardless of the group switches; only the volume applies. */
    public static void playAnyway(Sound sound) {
        counted();
        enqueue(sound);
    }

    private static void counted() {
        PLAYS.incrementAndGet();
        lastPlayNanos = System.nanoTime();
    }

    /**
     * Plays a sound on the next pulse unless a direct play happened just
     * before or happens in the meantime. A handler playing its own sound
     * thus takes precedence over the generic feedback.
     */
    public static void playUnlessSuperseded(Sound sound) {
        // A direct play just happened — the delayed one yields, so
        // the two never fall together.
        if (System.nanoTime() - lastPlayNanos < SAME_PRESS_NANOS) {
            return;
        }
        // Snapshot of the play count; any play() or playAnyway() before the runLater body runs
        // changes it, and the delayed sound is then dropped.
        int seen = PLAYS.get();
        Platform.runLater(() -> {
            if (PLAYS.get() == seen) {
                emit(sound);
            }
        });
    }

    private static void emit(Sound sound) {
        boolean on = sound.group == Group.PRACTICE ? practiceOn : uiOn;
        if (on && volume > 0) {
            enqueue(sound);
        }
    }

    private static void enqueue(Sound sound) {
        // UI sounds get 55 % of the volume, e.g. 0.7 × 0.55 = 0.385.
        double v = sound.group == Group.UI ? volume * UI_LEVEL : volume;
        if (v > 0) {
            // The queue is unbounded, so offer never blocks the caller.
            REQUESTS.offer(new Request(sound.file, (float) v));
        }
    }

    /** Decodes all sounds up front so that the first click is on time. */
    public static void preload() {
        for (Sound sound : Sound.values()) {
            // Gain 0 makes start decode and cache the sample without adding a voice.
            REQUESTS.offer(new Request(sound.file, 0));
        }
    }

    private static void mixLoop() {
        List<Voice> playing = new ArrayList<>();
        float[] mix = new float[CHUNK_FRAMES];
        byte[] out = new byte[CHUNK_FRAMES * FORMAT.getFrameSize()];
        // 0.5 s × 44100 / 256 ≈ 86 chunks of silence before the line stops.
        int idleChunks = (int) (IDLE_SECONDS * FORMAT.getFrameRate() / CHUNK_FRAMES);
        SourceDataLine line = null;
        boolean running = false;
        int silentChunks = 0;
        while (true) {
            try {
                if (!running && playing.isEmpty()) {
                    // take() blocks only when nothing is playing and the line is stopped; requests
                    // that arrive meanwhile are picked up by the poll loop below.
                    start(playing, REQUESTS.take()); // idle: block until next request
                }
                Request request;
                while ((request = REQUESTS.poll()) != null) {
                    start(playing, request);
                }
                if (line == null) {
                    line = openLine();
                }
                if (line == null) {
                    // With playing empty and running false, the loop returns to take() instead of
                    // spinning.
                    playing.clear(); // no audio device: drop the sounds, retry with the next request
                    continue;
                }
                if (!running) {
                    line.start();
                    running = true;
                }
                mix(playing, mix, out);
                // write blocks for the line's remaining buffer contents — pacing
                line.write(out, 0, out.length);
                silentChunks = playing.isEmpty() ? silentChunks + 1 : 0;
                if (silentChunks >= idleChunks) {
                    // drain lets the buffered tail play out before stop, so the end of a sound is
                    // not cut off.
                    line.drain();
                    line.stop();
                    running = false;
                    silentChunks = 0;
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                if (line != null) {
                    line.close();
                }
                line = null; // reopened when the next request arrives
                running = false;
                playing.clear();
            }
        }
    }

    private static void start(List<Voice> playing, Request request) {
        // If load returns null, computeIfAbsent stores nothing, so a missing or broken file is
        // tried again on each request.
        float[] samples = SAMPLES.computeIfAbsent(request.file(), Sounds::load);
        if (samples != null && request.gain() > 0) {
            playing.add(new Voice(samples, request.gain()));
        }
    }

    private static void mix(List<Voice> playing, float[] mix, byte[] out) {
        Arrays.fill(mix, 0);
        Iterator<Voice> it = playing.iterator();
        while (it.hasNext()) {
            Voice voice = it.next();
            // A voice shorter than the chunk adds only its remainder; the rest of mix stays 0 from
            // the fill.
            int n = Math.min(mix.length, voice.samples.length - voice.position);
            for (int i = 0; i < n; i++) {
                mix[i] += voice.samples[voice.position + i] * voice.gain;
            }
            voice.position += n;
            if (voice.position >= voice.samples.length) {
                it.remove();
            }
        }
        for (int i = 0; i < mix.length; i++) {
            // Voices add up and BOOST can push them past ±1, so the sum is clamped before scaling,
            // e.g. 1.3 → 32767.
            int sample = Math.round(Math.max(-1f, Math.min(1f, mix[i])) * Short.MAX_VALUE);
            out[2 * i] = (byte) sample; // little-endian, PCM_SIGNED
            out[2 * i + 1] = (byte) (sample >> 8);
        }
    }

    private static SourceDataLine openLine() {
        try {
            SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT);
            // Buffer size in bytes: 2048 frames × 2 bytes = 4096.
            line.open(FORMAT, LINE_FRAMES * FORMAT.getFrameSize());
            return line;
        } catch (Exception e) {
            return null;
        }
    }

    private static float[] load(String file) {
        try (InputStream raw = Sounds.class.getResourceAsStream("/sounds/" + file + ".wav")) {
            if (raw == null) {
                return null;
            }
            try (AudioInputStream source = AudioSystem.getAudioInputStream(new BufferedInputStream(raw))) {
                // Decode into the line's sample rate and average the channels
                // to mono, the mixer's format.
                int channels = source.getFormat().getChannels();
                // Keeps the source channel count and converts only the rate and encoding; the
                // averaging below produces mono.
                AudioFormat decoded = new AudioFormat(FORMAT.getSampleRate(), 16, channels, true, false);
                try (AudioInputStream in = source.getFormat().matches(decoded)
                        ? source : AudioSystem.getAudioInputStream(decoded, source)) {
                    byte[] data = in.readAllBytes(); // little-endian
                    // Integer division drops a trailing partial frame.
                    float[] samples = new float[data.length / (2 * channels)];
                    int last = 0;
                    for (int i = 0; i < samples.length; i++) {
                        float sum = 0;
                        for (int c = 0; c < channels; c++) {
                            int at = 2 * (i * channels + c);
                            // Little-endian: the low byte is masked with 0xFF so its sign does not
                            // spread into the high byte.
                            sum += (short) (((data[at + 1] << 8) | (data[at] & 0xFF)));
                        }
                        samples[i] = sum / channels / Short.MAX_VALUE * BOOST;
                        if (Math.abs(samples[i]) > SILENCE) {
                            last = i + 1;
                        }
                    }
                    // Trims trailing near-silence and keeps the tail; min stops the tail from
                    // running past the end of the data.
                    return Arrays.copyOf(samples, Math.min(samples.length,
                            last + (int) (TAIL_SECONDS * FORMAT.getFrameRate())));
                }
            }
        } catch (Exception e) {
            return null;
        }
    }
}
