/*
 * Samples microphone input on a background thread and keeps a rough loudness level and peak from
 * it. setRecording(true) starts one RecorderTask thread when none is held, and setRecording(false)
 * clears that task's running flag under the AudioMonitor lock and drops the reference. The task
 * picks an audio source from a native setting and searches channel and rate pairs for the first
 * one the device accepts. It then reads samples every 10 ms, publishing level and peak in public
 * fields, and stops and releases the recorder itself once it sees the flag cleared.
 */
package app.download;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import jp.co.brivonor.groovecoasterzero.JNILib;

public class AudioMonitor {
    /**
     * The current task, or null when not recording; only setRecording assigns it.
     */
    public RecorderTask recorderTask = null;

    /**
     * Runs on its own thread; level, peak and recorder are written here and read elsewhere without
     * a lock.
     */
    public class RecorderTask implements Runnable {
        public int bufferSize = 0;
        public int level = 0;
        public int peak = 0;
        public AudioRecord recorder = null;
        /**
         * Cleared by setRecording(false) under the AudioMonitor.this lock, and read by the loop
         * under the same lock.
         */
        public boolean running = true;

        RecorderTask() {
        }

        @Override
        public void run() {
            int source;
            // Rates are tried from highest to lowest, so the first accepted rate wins.
            int[] freqList = {44100, 22050, 11025, 8000};
            int[] formatList = {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};
            int[] chList = {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
            AudioRecord rec = null;
            try {
                // Maps the native setting to an audio source id; unknown values fall back to DEFAULT,
                // and any exception falls back to MIC.
                int inputType = JNILib.getAudioSource();
                if (inputType != 0) {
                    if (inputType != 1) {
                        if (inputType == 2) {
                            source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                        } else if (inputType == 3) {
                            source = MediaRecorder.AudioSource.VOICE_CALL;
                        } else if (inputType != 4) {
                            source = MediaRecorder.AudioSource.DEFAULT;
                        } else {
                            source = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                        }
                    } else {
                        source = MediaRecorder.AudioSource.CAMCORDER;
                    }
                } else {
                    source = MediaRecorder.AudioSource.MIC;
                }
            } catch (Exception e) {
                source = MediaRecorder.AudioSource.MIC;
            }
            int minSize = 0;
            boolean found = false;
            // Channel is the outer loop, so mono is tried at 44100, 22050, 11025 and 8000 before
            // any stereo rate, always with 16-bit PCM; for example, if mono 44100 gives
            // ERROR_BAD_VALUE, mono 22050 is tried next.
            search:
            for (int c = 0; c < chList.length; c++) {
                for (int f = 0; f < freqList.length; f++) {
                    int bufSize = AudioRecord.getMinBufferSize(freqList[f], chList[c], formatList[0]);
                    // ERROR_BAD_VALUE means the device does not support this combination, so the
                    // next one is tried.
                    if (bufSize == AudioRecord.ERROR_BAD_VALUE) {
                        continue;
                    }
                    try {
                        rec = new AudioRecord(source, freqList[f], chList[c], formatList[0], bufSize);
                    } catch (Exception e2) {
                        // retry once with the default source, otherwise give up
                        if (source == MediaRecorder.AudioSource.DEFAULT) {
                            // Already on DEFAULT, so no fallback is left and recording is
                            // abandoned.
                            break search;
                        }
                        try {
                            rec = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, freqList[f], chList[c], formatList[0], bufSize);
                        } catch (Exception e3) {
                            break search;
                        }
                    }
                    // Reached only after a constructor succeeded; a failure that breaks out of the
                    // search leaves found false.
                    found = true;
                    minSize = bufSize;
                    break search;
                }
            }
            // When no pair could be opened, the thread ends at once and recorder stays null.
            if (found) {
                this.recorder = rec;
                this.bufferSize = minSize;
                short[] buffer = new short[minSize];
                boolean recording = true;
                // The flag is read at the top of each pass, so one more read still happens after
                // setRecording(false).
                do {
                    synchronized (AudioMonitor.this) {
                        recording = this.running;
                    }
                    this.recorder.startRecording();
                    int numRead = this.recorder.read(buffer, 0, minSize);
                    // ERROR_INVALID_OPERATION and ERROR_BAD_VALUE are read errors; the previous level
                    // and peak are kept.
                    if (!(numRead == AudioRecord.ERROR_INVALID_OPERATION || numRead == AudioRecord.ERROR_BAD_VALUE)) {
                        // Only non-negative samples count: level is their mean and peak their
                        // largest value; for example, samples 10, -5 and 30 give count 2, level 20
                        // and peak 30.
                        int sum = 0;
                        short max = 0;
                        // With zero samples read, or only negative ones, level and peak both
                        // become 0.
                        if (numRead > 0) {
                            int count = 0;
                            for (int i = 0; i < numRead; i++) {
                                if (buffer[i] >= 0) {
                                    sum += buffer[i];
                                    if (max < buffer[i]) {
                                        max = buffer[i];
                                    }
                                    count++;
                                }
                            }
                            if (count > 0) {
                                sum /= count;
                            }
                        }
                        this.peak = max;
                        this.level = sum;
                    }
                    try {
                        // An interrupt only cuts the pause short; the loop carries on.
                        Thread.sleep(10);
                    } catch (InterruptedException e4) {
                    }
                } while (recording);
                // The recorder is stopped and released on this thread, only after the cleared flag
                // has been seen.
                this.recorder.stop();
                this.recorder.release();
                this.recorder = null;
            }
        }
    }

    /**
     * While a task is held, a true call starts nothing; a false call with no task does nothing.
     */
    public void setRecording(boolean record) {
        if (record) {
            if (this.recorderTask == null) {
                RecorderTask task = new RecorderTask();
                this.recorderTask = task;
                new Thread(task).start();
                return;
            }
            return;
        }
        RecorderTask task = this.recorderTask;
        if (task != null) {
            synchronized (this) {
                this.recorderTask.running = false;
            }
            // Dropping the reference lets a later true call start a new task even while the old
            // thread is still finishing its last pass.
            this.recorderTask = null;
        }
    }
}
