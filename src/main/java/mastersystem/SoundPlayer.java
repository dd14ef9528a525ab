/*
 * Turns the SN76489 psg's four channels into signed 16-bit little-endian mono PCM and writes it to
 * a Java Sound line. The constructor opens the line, and setPSG must follow before any mixing,
 * since it derives cyclesPerSample and sizes buffer. During a frame updateBuffer mixes samples
 * into buffer. finishFrame then tops the buffer up to a full frame and hands it to play, which
 * writes it out and empties it. The per-channel counters, levels and noise value carry over from
 * one call to the next.
 */
package mastersystem;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class SoundPlayer {

	private int cyclesPerSample;
	private SN76489 psg;

	private int channels = 1;

	/**
	 * Current level of the noise channel, refreshed from the psg's calcNextLFSRNumber.
	 */
	private int randomNumber;
	private int[] frequencyCounter = new int[4];
	private int[] channelDirection = new int[4];

	protected boolean soundEnabled;
	private boolean soundSupported;
	protected SourceDataLine line;

	protected int sampleRate;
	protected int volumeShift;
	protected byte[] buffer;
	protected int length;

	public SoundPlayer(int sampleRate, int latency) {
		this.sampleRate = sampleRate;

		// create format
		AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

		soundSupported = false;
		if (AudioSystem.isLineSupported(info))
			try {
				line = (SourceDataLine) AudioSystem.getLine(info);
				// The line buffer holds latency milliseconds of audio: at 44100 Hz and 100 ms that
				// is 100 * 1 * 2 * 44100 / 1000 = 8820 bytes.
				line.open(format, latency * channels * 2 * sampleRate / 1000);
				line.start();
				soundSupported = true;
			} catch (LineUnavailableException e) {
				// do nothing
			}

		Arrays.fill(channelDirection, 1);
	}

	public void setPSG(SN76489 psg) {
		this.psg = psg;

		// Integer division rounds down; for example 3500000 cycles per second at 44100 Hz gives 79
		// cycles per sample.
		cyclesPerSample = psg.getCyclesPerSecond() / sampleRate;
		// One frame of samples: at 44100 Hz and 60 frames, 735 samples or 1470 bytes.
		buffer = new byte[sampleRate / psg.getFramesPerSecond()
				* channels * 2];
	}

	// Mixes all 4 channels into the buffer
	public void updateBuffer(int cycles) {
		if (!soundEnabled)
			return;

		// number of bytes to add into the buffer
		int bytesToWrite = cycles / cyclesPerSample * channels * 2;
		int bufferAvailable = available();

		if (bufferAvailable < bytesToWrite) {
			bytesToWrite = bufferAvailable;
		}
		if (bytesToWrite > buffer.length) {
			bytesToWrite = buffer.length;
		}
		// The loop fills buffer until length reaches bytesToWrite, so that count acts as a fill
		// level measured from the start of buffer. It is capped by the line's free space and by
		// the buffer size.
		while (length < bytesToWrite) {
			int left = 0;
			int right = 0;

			for (int i = 0; i < 4; i++) {
				int volume;
				int frequency = psg.getFrequency(i);

				if (frequency > 0) {
					// Each tone channel counts down by its frequency every sample. Each time the
					// count passes zero, its level flips between 1 and 0 and the count is refilled
					// by sampleRate. accumulator sums the time spent at each level, so a flip
					// inside a sample yields a partial value. Channel 3 uses randomNumber as its
					// level and takes a new value from the psg on every flip to 1.
					int accumulator = frequencyCounter[i]
							* (i == 3 ? randomNumber : channelDirection[i]);

					frequencyCounter[i] -= frequency;
					while (frequencyCounter[i] <= 0) {
						channelDirection[i] ^= 1;

						if (i == 3) {
							if (channelDirection[i] == 1)
								randomNumber = psg.calcNextLFSRNumber();
							accumulator += Math.min(-frequencyCounter[i],
									sampleRate) * randomNumber;
						} else {
							accumulator += Math
									.min(-frequencyCounter[i], sampleRate)
									* channelDirection[i];
						}

						frequencyCounter[i] += sampleRate;
					}

					// clamp the accumulated level to the frequency step
					if (accumulator > frequency)
						accumulator = frequency;

					// Scales the volume table entry by accumulator / frequency, so a sample spent
					// half at level 1 gets about half the volume; a frequency of 0 plays the full
					// entry as a constant level.
					volume = (int) ((float) VOLUMES[psg.getVolume(i)]
							* accumulator / frequency);
				} else
					volume = VOLUMES[psg.getVolume(i)];

				// With one channel only the left sum is written.
				if (psg.isChannelEnabled(false, i))
					left += volume;
				if (psg.isChannelEnabled(true, i))
					right += volume;
			}

			writeSample16bit(left);
			if (channels > 1)
				writeSample16bit(right);
		}
	}

	public void finishFrame() {
		if (!soundEnabled)
			return;

		// Asks for a whole frame's worth of cycles so buffer ends the frame as full as the line
		// allows.
		updateBuffer(buffer.length / channels / 2 * cyclesPerSample);
		play();
	}

	protected void writeSample16bit(int value) {
		if (value > 32767)
			value = 32767;
		else if (value < -32768)
			value = -32768;

		// Low byte first, matching the little-endian format opened in the constructor.
		buffer[length++] = (byte) (value & 255);
		buffer[length++] = (byte) (value >> 8);
	}

	public void setSoundEnabled(boolean enabled) {
		// Enabling has no effect when no line could be opened; disabling drops audio already
		// queued on the line.
		this.soundEnabled = soundSupported && enabled;
		if (!enabled && line != null)
			line.flush();
	}

	public void setVolumeShift(int volumeShift) {
		this.volumeShift = volumeShift;
	}

	public int available() {
		return line.available();
	}

	public void flush() {
		line.flush();
	}

	protected void play() {
		if (!soundEnabled)
			return;

		// The write may block until the line has room; resetting length makes the next frame start
		// at the beginning of buffer.
		line.write(buffer, 0, length);
		length = 0;
	}

	private static final int[] VOLUMES = { 1516, 1205, 957, 760, 603, 479, 381,
			303, 240, 191, 152, 120, 96, 76, 60, 0 };
}
