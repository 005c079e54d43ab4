/*
 * Records and plays a voice note kept as a .3gp file in the current book's directory. The file is
 * named after the annotation's audioId, or a new random one. One button toggles startRecording and
 * stopRecording, which measure the length in seconds. fill ends a running recording, then writes
 * the file's id, path and length, and onDestroy releases the player and any recorder still held.
 */
package com.tordenex.reader.annotation;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;

import co.uk.dynamicreader.R;

import com.tordenex.common.BookStorage;
import com.tordenex.main.SessionState;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded voice note on the selected text: record, then play it back; the text is its label.
 */
public class VoiceAnnotationActivity extends AnnotationEditorActivity {

	/**
	 * Non-null only while a recording runs; the record button checks it to choose between starting
	 * and stopping.
	 */
	private MediaRecorder recorder;
	private MediaPlayer player;
	private File recording;
	private long startedAt;
	private long length;

	@Override
	protected String getTitleText() {
		return getString(R.string.ANNOTATION_VOICE);
	}

	@Override
	protected String getHint() {
		return getString(R.string.ANNOTATION_VOICE_HINT);
	}

	@Override
	protected String textKey() {
		return "label";
	}

	@Override
	protected void addFields() {
		// An existing note reuses its audioId, and so the same file name.
		String audioId = data.optString("audioId", UUID.randomUUID().toString());
		recording = new File(BookStorage.getInstance().getBookDir(SessionState.currentBookId), audioId + ".3gp");
		final Button record = new Button(this);
		record.setId(R.id.voice_record);
		record.setText(R.string.ANNOTATION_RECORD);
		record.setEnabled(!"readOnly".equals(mode));
		record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recorder == null) {
					startRecording();
					record.setText(R.string.ANNOTATION_STOP);
				} else {
					stopRecording();
					record.setText(R.string.ANNOTATION_RECORD);
				}
			}
		});
		Button play = new Button(this);
		play.setId(R.id.voice_play);
		play.setText(R.string.ANNOTATION_PLAY);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});
		form.addView(record);
		form.addView(play);
	}

	private void startRecording() {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(recording.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			startedAt = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the recorder is dropped, so the next click tries to start again.
			recorder = null;
		}
	}

	private void stopRecording() {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;
		// Whole seconds, truncated: a 2.9 s recording gives a length of 2.
		length = (System.currentTimeMillis() - startedAt) / 1000;
	}

	private void play() {
		try {
			player = new MediaPlayer();
			// A stored "downloadUrl" is played in preference to the local file path.
			player.setDataSource(data.optString("downloadUrl", recording.getAbsolutePath()));
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void fill(JSONObject annotation) throws JSONException {
		// Saving while recording ends the recording first, so the file and the length are final.
		if (recorder != null) {
			stopRecording();
		}
		annotation.put("audioId", recording.getName().replace(".3gp", ""));
		annotation.put("downloadUrl", recording.getAbsolutePath());
		// A zero length, as when nothing was recorded on this screen, leaves any stored length in
		// place.
		if (length > 0) {
			annotation.put("length", length);
		}
	}

	@Override
	protected void onDestroy() {
		if (player != null) {
			player.release();
		}
		if (recorder != null) {
			recorder.release();
		}
		super.onDestroy();
	}
}
