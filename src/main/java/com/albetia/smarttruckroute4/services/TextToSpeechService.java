/*
 * Rewrites navigation phrases into speech-ready text and hands them, through local broadcasts, to
 * a long-lived text-to-speech engine kept in static fields; it also records voice reports from the
 * microphone. speak first rewrites whole-text patterns, then expands each word through the
 * abbreviation, state and county tables, then splits exit letters and drops repeated sentences
 * before broadcasting. sendSilence broadcasts a pause on the same action. onStartCommand creates
 * the engine and recognizer, onInit configures voice, rate and pitch and registers the receiver
 * for those broadcasts, and onDestroy releases them.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import app.receivers.DelegatingReceiver;

import app.settings.TtsSettingsFragment;
import app.settings.SettingsPrefs;

import app.location.TtsProgressListener;
import app.location.AvoidanceHolder;

import app.chatbot.MapUtils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.util.Log;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TextToSpeechService extends Service implements TextToSpeech.OnInitListener {
    /**
     * Splits a word into leading word characters and trailing non-word characters. Only words of
     * that shape match: 'st.' gives 'st' and '.', while 'a.b' does not match and leaves punct
     * null.
     */
    public static final Pattern wordPattern = Pattern.compile("^(\\w*)(\\W*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern highwayPattern = Pattern.compile("^(\\D{2}|\\D{3}|I|M)-(\\D*?\\d+\\D*?\\d*)(?:-(ALT|BL|BR|BYP|CONN|LOOP|SCENIC|TOLL|TPKE|TRUCK))?$", Pattern.CASE_INSENSITIVE);
    /**
     * Reached only when highwayPattern fails, which happens for MO routes whose name has no digit,
     * such as 'mo-aa-byp', since highwayPattern's group 2 needs a digit.
     */
    public static final Pattern moPattern = Pattern.compile("^(MO)-(\\D+?)(?:-(ALT|BL|BR|BYP|CONN|LOOP|SCENIC|TOLL|TPKE|TRUCK))?$", Pattern.CASE_INSENSITIVE);
    /**
     * Groups 1 and 2 split an exactly three-digit number into its first digit and last two, group
     * 3 takes any other digit run, and group 4 one trailing non-digit. So '808' gives '8' and
     * '08', and '35e' gives '35' and 'e'.
     */
    public static final Pattern numberPattern = Pattern.compile("^(?:(\\d)(\\d{2})|(\\d+))([^\\d\\s])?$");
    public static final Pattern eAvenuePattern = Pattern.compile("^(?:.*\\s+)?(E\\s+(?:AVE|AVENUE))(?:\\s+(?:N|NE|E|SE|S|SW|W|NW))?$", Pattern.CASE_INSENSITIVE);
    public static final Pattern drMartinPattern = Pattern.compile("^.*(DR)\\s+MARTIN.*$", Pattern.CASE_INSENSITIVE);
    /**
     * The greedy prefix makes group 1 the letter of the last 'exit <digits><letter>' in the text.
     */
    public static final Pattern exitPattern = Pattern.compile("^(?:.*\\s+)?exit\\s+\\d+([^\\d\\s])[,.]*(?:\\s+.*)?$", Pattern.CASE_INSENSITIVE);
    public static final Pattern crPattern = Pattern.compile("^CR-([^\\d\\s]{1,3})$", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the whole county road name that gets replaced; group 2 is its one to three
     * non-digit characters, which get spelled.
     */
    public static final Pattern countyRoadPattern = Pattern.compile("^(?:.*\\s+)?(County\\s+(?:Rd|Road)\\s+([^\\d\\s]{1,3}))(?:\\s+.*)*$", Pattern.CASE_INSENSITIVE);
    /**
     * Guards the three lookup tables, which this class loads, replaces and reads only while
     * holding this lock.
     */
    public static final Object lock = new Object();
    public static HashMap abbreviations = null;
    public static HashMap stateNames = null;
    public static HashMap countyNames = null;
    public static int streamType;
    /**
     * One engine shared by all callers. It is created once in onStartCommand and nulled in
     * onDestroy, so the next start builds a new one.
     */
    public static TextToSpeech tts = null;
    public static String engineName = null;
    /**
     * lastLocation, lastSpeechRate, lastPitch and startTime are reset together at the end of every
     * stopRecording call, so each report must set them again before startRecording.
     */
    public static LatLon lastLocation = null;
    public static Float lastSpeechRate = null;
    public static Float lastPitch = null;
    public static long startTime = 0;
    public static MediaRecorder recorder = null;
    public static String recordingPath = null;
    public static SpeechRecognizer speechRecognizer = null;
    /**
     * Carries the stream the engine plays on; created in onCreate and updated when a start intent
     * has EXTRA_SPEAK_STREAM.
     */
    public static Bundle speechParams = null;

    /**
     * Registered in onInit for the same action that speak and sendSilence broadcast on, and
     * unregistered in onDestroy.
     */
    public final DelegatingReceiver recordingReceiver = new DelegatingReceiver(this, 24);
    public final TtsProgressListener utteranceListener = new TtsProgressListener(this);
    public final AvoidanceHolder recognitionListener = new AvoidanceHolder(this);
    /**
     * Receives what=0 after a successful init, or what=-1 with a status code in arg1 on failure.
     */
    public Messenger replyMessenger;
    public boolean maxVolume;
    public Integer lastSpeechId;

    /**
     * Nothing happens when no path is set. The delete result is ignored, and the path is cleared
     * either way.
     */
    public static void deleteRecording() {
        if (recordingPath != null) {
            // delete the recorded audio file
            new File(recordingPath).delete();
            recordingPath = null;
        }
    }

    /**
     * Returns null when no engine exists yet or when getVoice throws, so callers must handle null.
     */
    public static Voice currentVoice() {
        Voice voice = null;

        if (TextToSpeechService.tts != null) {
            try {
                voice = TextToSpeechService.tts.getVoice();
            } catch (NullPointerException | IllegalArgumentException e) {
                // no voice available
            }
        }

        return voice;
    }

    /**
     * @return two-element array with the expanded names for the given word and the optional second word;
     * entries stay null where there is no match
     */
    public static String[] lookupAbbreviations(String wordLower, String prevWordLower) {
        // State names win over county names: the second word is looked up only in the table where
        // the first word matched. When the tables are not loaded, both entries stay null and
        // nothing is loaded here.
        synchronized (TextToSpeechService.lock) {
            String[] names = new String[]{null, null};

            if (TextToSpeechService.stateNames == null || TextToSpeechService.countyNames == null) {
                return names;
            }

            // Lowercased again with the default locale, so callers may pass mixed case, but only
            // lowercase table keys can ever match.
            wordLower = wordLower.toLowerCase(Locale.getDefault());
            if (stateNames.containsKey(wordLower)) {
                names[0] = (String) TextToSpeechService.stateNames.get(wordLower);
                if (prevWordLower != null) {
                    names[1] = (String) TextToSpeechService.stateNames.get(prevWordLower.toLowerCase(Locale.getDefault()));
                }
            } else if (countyNames.containsKey(wordLower)) {
                names[0] = (String) countyNames.get(wordLower);
                if (prevWordLower != null) {
                    names[1] = (String) countyNames.get(prevWordLower.toLowerCase(Locale.getDefault()));
                }
            }
            return names;
        }
    }

    public static void loadAbbreviations(Context context) {
        // Each table is replaced by a fresh map rather than merged, so a reload drops entries no
        // longer in the resources.
        synchronized (TextToSpeechService.lock) {
            Resources res = context.getResources();

            // Road abbreviations
            TextToSpeechService.abbreviations = new HashMap();
            for (String line : res.getStringArray(R.array.abbreviations)) {
                // Only lines with exactly one separator are kept. split drops trailing empty
                // strings, so 'key|' gives one part and is skipped; a repeated key keeps its last
                // value.
                String[] parts = line.split("\\|");
                if (parts.length == 2) {
                    TextToSpeechService.abbreviations.put(parts[0], parts[1]);
                }
            }

            // State names
            TextToSpeechService.stateNames = new HashMap();
            for (String line : res.getStringArray(R.array.state_names)) {
                String[] parts = line.split("\\|");
                if (parts.length == 2) {
                    TextToSpeechService.stateNames.put(parts[0], parts[1]);
                }
            }

            // County names
            TextToSpeechService.countyNames = new HashMap();
            for (String line : res.getStringArray(R.array.county_names)) {
                String[] parts = line.split("\\|");
                if (parts.length == 2) {
                    TextToSpeechService.countyNames.put(parts[0], parts[1]);
                }
            }
        }
    }

    public static void sendSilence(Context context, long duration, int qmode) {
        // A negative duration sends nothing, while zero is broadcast. Event code 1 marks silence
        // and speak uses 0 on the same action, so the receiver tells them apart by that extra.
        if (SettingsPrefs.isUseTts(context) && (duration >= 0)) {
            Intent intent = new Intent("com.albetia.smarttruckroute4.services.tts")
                    .putExtra("com.albetia.smarttruckroute4.services.tts.extra_event", 1)
                    .putExtra("com.albetia.smarttruckroute4.services.tts.extra_silence_duration", duration)
                    .putExtra("com.albetia.smarttruckroute4.services.tts.extra_silence_qmode", qmode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public static void speak(Context context, CharSequence text, int qmode) {
        if (SettingsPrefs.isUseTts(context)) {
            CharSequence newText = text;
            // A null text skips all rewriting and the duplicate check and is broadcast as null;
            // onInit does this right after registering the receiver.
            if (text != null) {
                StringBuilder convertedText = new StringBuilder();

                // handle E Avenue here
                Matcher avenuePattern = TextToSpeechService.eAvenuePattern.matcher(text);
                // The whole text must match, with an optional trailing direction: 'E Ave N'
                // becomes 'E-Avenue N'. Only one occurrence is replaced.
                if (avenuePattern.matches() && (avenuePattern.groupCount() > 0)) {
                    newText = TextUtils.concat(TextUtils.substring(newText, 0, avenuePattern.start(1)), "E-Avenue",
                            TextUtils.substring(newText, avenuePattern.end(1), newText.length()));
                }

                // handle Dr. Martin here
                Matcher drMartinPattern = TextToSpeechService.drMartinPattern.matcher(newText);
                // The greedy prefix picks the last DR, in any case, that is followed by MARTIN,
                // and only that one becomes DOCTOR.
                if (drMartinPattern.matches() && (drMartinPattern.groupCount() > 0)) {
                    newText = TextUtils.concat(TextUtils.substring(newText, 0, drMartinPattern.start(1)), "DOCTOR",
                            TextUtils.substring(newText, drMartinPattern.end(1), newText.length()));
                }

                // handle county roads with alpha names
                Matcher countyRoadPattern = TextToSpeechService.countyRoadPattern.matcher(newText);
                // For 'County Rd AB', group 2 is 'AB' and the name becomes 'County Road, A B,'.
                // Each character goes through spellLetter, and the commas bracket the letters.
                if (countyRoadPattern.matches() && (countyRoadPattern.groupCount() > 0)) {
                    String crName = countyRoadPattern.group(2);
                    if (!TextUtils.isEmpty(crName)) {
                        StringBuilder replacementText = new StringBuilder("County Road,");
                        for (int idx = 0; idx < crName.length(); ++idx) {
                            replacementText.append(" " + TextToSpeechService.spellLetter(crName.charAt(idx)));
                        }
                        replacementText.append(",");

                        newText = TextUtils.concat(TextUtils.substring(newText, 0, countyRoadPattern.start(1)), replacementText,
                                TextUtils.substring(newText, countyRoadPattern.end(1), newText.length()));
                    }
                }

                // After lowercasing and splitting on single spaces, every table lookup below uses
                // the lowercase word.
                String[] words = newText.toString().toLowerCase().split(" ");

                // The tables are loaded here if any is missing, and the whole word loop holds the
                // lock, so a concurrent reload cannot swap the maps mid-sentence.
                synchronized (TextToSpeechService.lock) {
                    if ((TextToSpeechService.stateNames == null) || (TextToSpeechService.countyNames == null) || (TextToSpeechService.abbreviations == null)) {
                        loadAbbreviations(context);
                    }

                    for (String word : words) {
                        String punct = null;
                        // 'w/' must become 'with' before wordPattern runs. Otherwise it would
                        // split into 'w' and a '/' that is later spoken as a period.
                        if ("w/".equals(word)) {
                            word = "with";
                        }
                        Matcher wordPattern = TextToSpeechService.wordPattern.matcher(word);
                        // Trailing punctuation is set aside and appended after the converted word,
                        // so 'st.' is looked up as 'st'.
                        if (wordPattern.find()) {
                            word = wordPattern.group(1);
                            punct = wordPattern.group(2);
                        }
                        if (word == null) {
                            continue; // nothing to say for this word
                        }

                        // KY-808-BYP
                        Matcher highwayPattern = TextToSpeechService.highwayPattern.matcher(word);
                        if (highwayPattern.find()) {
                            String href = highwayPattern.group(1);
                            if (href != null) {
                                // A prefix that is 'us' or is not a state key is expanded from the
                                // abbreviations table, or spelled letter by letter with trailing
                                // spaces when absent there. A state key is replaced by its state
                                // name.
                                if ("us".equals(href) || !TextToSpeechService.stateNames.containsKey(href)) {
                                    if (TextToSpeechService.abbreviations.containsKey(href)) {
                                        word = (String) TextToSpeechService.abbreviations.get(href) + " ";
                                    } else {
                                        word = "";
                                        for (int idx = 0; idx < href.length(); ++idx) {
                                            word += TextToSpeechService.spellLetter(href.charAt(idx)) + " ";
                                        }
                                    }
                                } else {
                                    String hrefName = (String) TextToSpeechService.stateNames.get(href);
                                    word = hrefName + " ";
                                }
                            }

                            href = highwayPattern.group(2);
                            if (href != null) {
                                Matcher numberPattern = TextToSpeechService.numberPattern.matcher(href);
                                // '808' becomes '8 08', so it is read in two parts, and '35e'
                                // becomes '35' plus the spelled e. A number group that fails
                                // numberPattern, such as '1a2', is expanded through the
                                // abbreviations table or kept as written.
                                if (numberPattern.find()) {
                                    String n0 = numberPattern.group(1);
                                    String n1 = numberPattern.group(2);
                                    String n2 = numberPattern.group(3);
                                    String suffix = numberPattern.group(4);
                                    if (!TextUtils.isEmpty(n2)) {
                                        // this is a number not restricted to three digits
                                        word += n2;
                                    } else {
                                        // separate the first digit from the last two
                                        word += n0 + " " + n1;
                                    }
                                    if (!TextUtils.isEmpty(suffix)) {
                                        word += " " + TextToSpeechService.spellLetter(suffix.charAt(0));
                                    }
                                } else {
                                    if (TextToSpeechService.abbreviations.containsKey(href)) {
                                        word += (String) TextToSpeechService.abbreviations.get(href);
                                    } else {
                                        word += href;
                                    }
                                }
                            }

                            href = highwayPattern.group(3);
                            // The suffix, such as 'byp', follows a space and is expanded from the
                            // abbreviations table or kept as written.
                            if (!TextUtils.isEmpty(href)) {
                                word += " ";
                                if (TextToSpeechService.abbreviations.containsKey(href)) {
                                    word += (String) TextToSpeechService.abbreviations.get(href);
                                } else {
                                    word += href;
                                }
                            }
                        } else {
                            // check for MO-5-BYP
                            Matcher moPattern = TextToSpeechService.moPattern.matcher(word);
                            // 'mo-aa' becomes the state name for 'mo', then the expansion of 'rt',
                            // then the letters spaced out. replace("", " ") puts a space before,
                            // between and after every character, giving ' a a '.
                            if (moPattern.find()) {
                                String hrefName = (String) TextToSpeechService.stateNames.get(moPattern.group(1));
                                word = hrefName + " ";
                                word += (String) TextToSpeechService.abbreviations.get("rt") + " ";
                                String href = moPattern.group(2);
                                if (href != null) {
                                    word += href.replace("", " ");
                                }
                                href = moPattern.group(3);
                                if (!TextUtils.isEmpty(href)) {
                                    word += " ";
                                    if (TextToSpeechService.abbreviations.containsKey(href)) {
                                        word += (String) TextToSpeechService.abbreviations.get(href);
                                    } else {
                                        word += href;
                                    }
                                }
                            } else {
                                // check for CR-B
                                Matcher crPattern = TextToSpeechService.crPattern.matcher(word);
                                // 'cr-b' becomes 'c r, b,' with each letter passed through
                                // spellLetter. Any other word that is a key in the abbreviations
                                // table is replaced by its expansion.
                                if (crPattern.find()) {
                                    String crName = crPattern.group(1);
                                    if (!TextUtils.isEmpty(crName)) {
                                        StringBuilder replacementText = new StringBuilder("c r,");
                                        for (int idx = 0; idx < crName.length(); ++idx) {
                                            replacementText.append(" " + TextToSpeechService.spellLetter(crName.charAt(idx)));
                                        }
                                        replacementText.append(",");
                                        word = replacementText.toString();
                                    }
                                } else if (TextToSpeechService.abbreviations.containsKey(word)) {
                                    word = (String) TextToSpeechService.abbreviations.get(word);
                                }
                            }
                        }
                        convertedText.append(word);
                        if (punct != null) {
                            // A trailing slash is spoken as a period; other punctuation is kept,
                            // so 'rd,' keeps its comma after the expansion.
                            if ("/".equals(punct)) {
                                convertedText.append(".");
                            } else {
                                convertedText.append(punct);
                            }
                        }
                        convertedText.append(" ");
                    }
                }
                // trim removes the space appended after the last word.
                newText = convertedText.toString().trim();
                if (!TextUtils.isEmpty(newText)) {
                    // handle exit with single letter designations here
                    for (Matcher exitPattern = TextToSpeechService.exitPattern.matcher(newText); (exitPattern.matches()) && (exitPattern.groupCount() > 0);
                         exitPattern = TextToSpeechService.exitPattern.matcher(newText)) {
                        String exitName = exitPattern.group(1);
                        if (TextUtils.isEmpty(exitName)) {
                            break;
                        }

                        int startIdx = exitPattern.start(1);
                        if (startIdx < 0) {
                            break;
                        }
                        // Group 1 is a single character, so exactly one character is replaced;
                        // when it is the last character, no tail is appended.
                        int endIdx = startIdx + 1;

                        int textLen = newText.length();
                        if (endIdx >= textLen) {
                            newText = TextUtils.concat(TextUtils.substring(newText, 0, startIdx), " ",
                                    TextToSpeechService.spellLetter(exitName.charAt(0)));
                        } else {
                            newText = TextUtils.concat(TextUtils.substring(newText, 0, startIdx), " ",
                                    TextToSpeechService.spellLetter(exitName.charAt(0)), TextUtils.substring(newText, endIdx, newText.length()));
                        }

                        if (TextUtils.isEmpty(newText)) {
                            break;
                        }
                    }
                }
            }

            // remove consecutive duplicate sentences
            if (newText != null) {
                // Applies only when splitting on ' . ' gives three or more parts. The first two
                // are always kept, and each later part is dropped when it equals the one before
                // it, so 'a . b . b . c' becomes 'a . b . c'.
                String[] sentences = newText.toString().split(" \\. ");
                if (sentences.length > 2) {
                    newText = sentences[0] + " . " + sentences[1];
                    for (int idx = 2; idx < sentences.length; ++idx) {
                        String prevSentence = sentences[idx - 1].trim();
                        String curSentence = sentences[idx];
                        if (!prevSentence.equals(curSentence.trim())) {
                            newText = newText + " . " + curSentence;
                        }
                    }
                }
            }

            // Event code 0 carries the text and queue mode. Only a receiver registered at send
            // time gets it, and in this class that registration happens in onInit.
            Intent intent = new Intent("com.albetia.smarttruckroute4.services.tts")
                    .putExtra("com.albetia.smarttruckroute4.services.tts.extra_event", 0)
                    .putExtra("com.albetia.smarttruckroute4.services.tts.extra_speak_text", newText)
                    .putExtra("com.albetia.smarttruckroute4.services.tts.extra_speak_qmode", qmode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Records the microphone into the cache file the voice recording upload reads: its name holds
     * the report's start, position, speed (lastSpeechRate) and heading (lastPitch), and its format
     * is what the upload's speech request declares, AMR wideband at 16000 Hz.
     */
    public static void startRecording(Context context) {
        // A report cancelled while its prompt was spoken has no position left: nothing records.
        if (lastLocation == null) {
            return;
        }
        recordingPath = new File(context.getCacheDir(), "incidentReport_" + startTime + "_" + lastLocation.lat + "_"
                + lastLocation.lon + "_" + lastSpeechRate + "_" + lastPitch + ".awb").getPath();
        // MediaRecorder needs the source, then the output format, then the encoder, rate and file,
        // then prepare before start. Another order throws IllegalStateException.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        recorder.setAudioSamplingRate(16000);
        recorder.setOutputFile(recordingPath);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // A failure to prepare or start is treated as a cancel: the recorder is released, the
            // file deleted and the report fields cleared.
            stopRecording(context, true);
        }
    }

    public static void stopRecording(Context context, boolean cancel) {
        if (recorder != null) {
            try {
                // stop throws when no valid audio was captured. The file is then deleted and
                // recordingPath cleared, so no upload is queued below.
                recorder.stop();
            } catch (RuntimeException e) {
                deleteRecording();
            }
            recorder.release();
            recorder = null;

            if (recordingPath != null) {
                if (cancel) {
                    deleteRecording();
                } else if (lastLocation != null) {
                    // The upload job receives only the file name, not the full path, and every
                    // upload is enqueued under the same fixed job id.
                    Context appContext = context.getApplicationContext();
                    Intent intent = new Intent(appContext, ReportJobIntentService.class);
                    intent.setAction("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.action" +
                            ".upload_voice_recording");
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_body",
                            new File(recordingPath).getName());
                    JobIntentService.enqueueWork(appContext, ReportJobIntentService.class, 2147471647, intent);
                }
                recordingPath = null;
            }
        }

        // Also covers a cancel when no recorder exists but a path is still set.
        if (cancel) {
            deleteRecording();
        }

        // Reset on every call, including cancels and failed starts, so a later startRecording
        // returns early until a new location is set.
        lastLocation = null;
        lastSpeechRate = null;
        lastPitch = null;
        startTime = 0;
    }

    /**
     * Maps the six letters s, e, n, v, w and a, in either case, to fixed spellings; each other
     * character comes back unchanged as a one-character string.
     */
    public static String spellLetter(char letter) {
        switch (letter) {
            case 's':
            case 'S':
                return "ɛs";
            case 'e':
            case 'E':
                return "ii";
            case 'n':
            case 'N':
                return "ɛn";
            case 'v':
            case 'V':
                return "vi";
            case 'w':
            case 'W':
                return "double-u";
            case 'a':
            case 'A':
                return "A";
            default:
                return String.valueOf(letter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so callers drive the service through start intents and get replies
        // through the Messenger.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The music stream and normal volume are the defaults until a start intent overrides them.
        TextToSpeechService.streamType = AudioManager.STREAM_MUSIC;
        TextToSpeechService.speechParams = new Bundle();
        TextToSpeechService.speechParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, TextToSpeechService.streamType);
        maxVolume = false;

        synchronized (TextToSpeechService.lock) {
            if ((TextToSpeechService.stateNames == null) || (TextToSpeechService.countyNames == null) || TextToSpeechService.abbreviations == null) {
                loadAbbreviations(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.recordingReceiver);
        // The static engine and recognizer are released and nulled, so the next onStartCommand
        // after a restart creates new ones.
        if (TextToSpeechService.tts != null) {
            TextToSpeechService.tts.shutdown();
            TextToSpeechService.tts = null;
        }
        if (TextToSpeechService.speechRecognizer != null) {
            TextToSpeechService.speechRecognizer.cancel();
            TextToSpeechService.speechRecognizer.destroy();
            TextToSpeechService.speechRecognizer = null;
        }

        if (replyMessenger != null) {
            this.replyMessenger = null;
        }
    }

    @Override
    public void onInit(int status) {
        // Runs on the engine's init callback. The progress listener must attach first; if that
        // fails, the reply carries arg1=-100 instead of an init status.
        if (status == TextToSpeech.SUCCESS) {
            if (TextToSpeechService.tts != null
                    && TextToSpeechService.tts.setOnUtteranceProgressListener(this.utteranceListener)
                    == TextToSpeech.SUCCESS) {
                // update name of the engine
                try {
                    // getCurrentEngine is looked up by reflection; any failure leaves engineName
                    // at its previous value.
                    Class ttsClass = Class.forName("android.speech.tts.TextToSpeech");
                    Method getCurrentEngineMethod = ttsClass.getMethod("getCurrentEngine");
                    Object retValue = getCurrentEngineMethod.invoke(TextToSpeechService.tts);
                    if (retValue instanceof String) {
                        TextToSpeechService.engineName = (String) retValue;
                    }
                } catch (ClassNotFoundException e) {
                    // ignore these exceptions for now
                } catch (NoSuchMethodException e) {
                    // ignore these exceptions for now
                } catch (IllegalAccessException e) {
                    // ignore these exceptions for now
                } catch (InvocationTargetException e) {
                    // ignore these exceptions for now
                }

                // check preference for default voice language
                String defaultVoiceName = MapUtils.getPreferences(this).getString("PREFS_VOICE_LANGUAGE21", null);
                // The voice is chosen by exact name from the saved preference; when no installed
                // voice has that name, the engine keeps its current voice.
                if (defaultVoiceName != null) {
                    Set<Voice> voiceSet = TextToSpeechService.tts.getVoices();
                    if (voiceSet != null) {
                        for (Voice voice : voiceSet) {
                            if (defaultVoiceName.equals(voice.getName())) {
                                TextToSpeechService.tts.setVoice(voice);
                                break;
                            }
                        }
                    }
                }

                // set voice speed based on preference setting
                TextToSpeech engine = TextToSpeechService.tts;
                float pitch = 1.0F;
                float speechRate = 1.0F;
                try {
                    // Rate and pitch are stored as integer tenths: 10 gives 1.0 and 15 gives 1.5.
                    // A value saved as another type throws ClassCastException, and 1.0 is kept.
                    speechRate = MapUtils.getPreferences(this).getInt("PREFS_VOICE_SPEECH_RATE", 10) / 10.0F;
                } catch (ClassCastException e) {
                    // keep the default rate
                }
                engine.setSpeechRate(speechRate);

                // set the voice pitch
                TextToSpeech pitchEngine = TextToSpeechService.tts;
                try {
                    pitch = MapUtils.getPreferences(this).getInt("PREFS_VOICE_PITCH", 10) / 10.0F;
                } catch (ClassCastException e) {
                    // keep the default pitch
                }
                pitchEngine.setPitch(pitch);

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.albetia.smarttruckroute4.services.tts");
                // The receiver is registered only after a successful init, so speech and silence
                // broadcasts sent earlier are not delivered to it.
                LocalBroadcastManager.getInstance(this).registerReceiver(this.recordingReceiver, filter);

                speak(this, null, TextToSpeech.QUEUE_FLUSH);

                if (this.replyMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    try {
                        this.replyMessenger.send(msg);
                    } catch (RemoteException e) {
                        // ignore these exceptions for now
                    }
                }
            } else {
                if (this.replyMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = -1;
                    msg.arg1 = -100;
                    try {
                        this.replyMessenger.send(msg);
                    } catch (RemoteException e) {
                        Log.e("TextToSpeech", "TextToSpeech failed to set listener.");
                    }
                } else {
                    Log.e("TextToSpeech", "TextToSpeech failed to set listener.");
                }
            }
        } else {
            if (this.replyMessenger != null) {
                Message msg = Message.obtain();
                msg.what = -1;
                msg.arg1 = status;
                try {
                    this.replyMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e("TextToSpeech", "TextToSpeech failed to init with status: " + status);
                }
            } else {
                Log.e("TextToSpeech", "TextToSpeech failed to init with status: " + status);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Replaced on each start intent, so replies go to the requester of the latest start.
            this.replyMessenger = (Messenger) MapUtils.getParcelableExtraCompat(intent, "EXTRA_MESSENGER_HANDLER",
                    Messenger.class);
            if (intent.hasExtra("EXTRA_SPEAK_STREAM")) {
                // Updates both the static type and the params bundle. The bundle exists because
                // the platform runs onCreate before the first onStartCommand.
                TextToSpeechService.streamType =
                        intent.getIntExtra("EXTRA_SPEAK_STREAM", AudioManager.STREAM_MUSIC);
                TextToSpeechService.speechParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
                        TextToSpeechService.streamType);
            }
            if (intent.hasExtra("EXTRA_SPEAK_MAX_VOL")) {
                this.maxVolume = intent.getBooleanExtra("EXTRA_SPEAK_MAX_VOL", false);
            }

            synchronized (TextToSpeechService.lock) {
                // The reload extra forces a fresh load even when all three tables already exist.
                if ((TextToSpeechService.stateNames == null) || (TextToSpeechService.countyNames == null) ||
                        (TextToSpeechService.abbreviations == null) ||
                        intent.hasExtra("com.albetia.smarttruckroute4.services.tts.extra_speak_reload_abbreviations")) {
                    loadAbbreviations(this);
                }
            }
        }

        // Created once and shared. Its onInit arrives later on this service, and until then tts is
        // non-null but not ready to speak; the preference selects a specific engine package
        // instead of the default engine.
        if (TextToSpeechService.tts == null) {
            if (TtsSettingsFragment.preferGoogleTts(this)) {
                TextToSpeechService.tts = new TextToSpeech(this, this, "com.google.android.tts");
            } else {
                TextToSpeechService.tts = new TextToSpeech(this, this);
            }
        }

        // Created only when the device offers recognition, so speechRecognizer may stay null.
        if ((TextToSpeechService.speechRecognizer == null) && SpeechRecognizer.isRecognitionAvailable(this)) {
            TextToSpeechService.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            TextToSpeechService.speechRecognizer.setRecognitionListener(this.recognitionListener);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
