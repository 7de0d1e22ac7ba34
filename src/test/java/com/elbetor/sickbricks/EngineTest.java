/*
 * Robolectric tests that drive the Kernel, KandActivity, KandMP3, ALTrack and the sensor and
 * keyboard helpers the way the engine does, then check the calls the engine receives and the state
 * of the shadowed players, tracks and views. hostMedia gives every media source a 1000 ms duration
 * and records each created player with the name of the thread that created it; the create listener
 * is cleared after each test.
 */
package com.elbetor.sickbricks;

import static android.view.KeyEvent.ACTION_DOWN;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class EngineTest extends KandTest
{
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Thread name per created player, in the same order as players, so tests can check where each
	 * was built.
	 */
	private final List<String> playerThreads = new ArrayList<String>();

	private void hostMedia()
	{
		// MediaInfo(1000, 0): every source lasts 1000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> { players.add(player); playerThreads.add(Thread.currentThread().getName()); });
	}

	@After
	public void forgetMedia()
	{
		// The create listener is static in ShadowMediaPlayer, so leaving it set would keep
		// recording into this test's lists.
		ShadowMediaPlayer.setCreateListener(null);
	}

	@Test
	public void drawItReturnsOnlyAfterTheFrameThenEndsIt() throws Exception
	{
		start();
		// Waits for the first resize so the GL thread is rendering before frames are counted.
		await(() -> !calls("glResize").isEmpty());
		int frames = calls("glRender").size();
		draw();
		assertEquals(frames + 1, calls("glRender").size());
		List<String> frame = calls("glRender", "DrawItEnd");
		// One draw adds exactly one glRender, and the last two recorded calls are glRender then
		// DrawItEnd.
		assertEquals(asList("glRender()", "DrawItEnd()"), frame.subList(frame.size() - 2, frame.size()));
	}

	@Test
	public void texturesReachTheGLThreadInCallOrder() throws Exception
	{
		start();
		ker.TexCreate(1, 256, 128, 2, 1, 0);
		ker.TexSubImage(1, 8, 4, 16, 32, 0, 1);
		ker.TexFree(1);
		// The three texture calls are carried out later on the GL thread, in the order they were
		// made.
		await(() -> calls("NativeTex").size() == 3);
		assertEquals(asList("NativeTexCreate(1, 256, 128, 2, 1, 0)", "NativeTexSubImage(1, 8, 4, 16, 32, 0, 1)", "NativeTexFree(1)"), calls("NativeTex"));
	}

	@Test
	public void touchReachesTheEngineOncePerPointer()
	{
		start();
		MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
		MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
		a.x = 10; a.y = 20; b.x = 30; b.y = 40;
		// Pointer index 1 goes down while pointer 0 stays; the masked action is
		// ACTION_POINTER_DOWN (5) and both pointers, ids 3 and 7, report it.
		int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		act.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, new int[] {3, 7}, new MotionEvent.PointerCoords[] {a, b}, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(asList("TouchEventHandler(3, 5, 10, 20)", "TouchEventHandler(7, 5, 30, 40)"), calls("Touch"));
	}

	@Test
	public void backMenuAndSearchReachTheEngineOtherKeysTakeTheDefault()
	{
		start();
		for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_A})
			assertEquals(key != KeyEvent.KEYCODE_A, act.onKeyDown(key, new KeyEvent(ACTION_DOWN, key)));
		assertEquals(asList("backButtonPressed()", "menuButtonPressed()", "searchButtonPressed()"), calls("back", "menu", "search"));
		assertFalse(act.isFinishing());
	}

	@Test
	public void accelerometerPollsTheEngineInGSignInverted() throws Exception
	{
		start();
		SensorManager manager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).addSensor(accelerometer);
		// A KandSensors made with 0 registers no listener; one made with 10 listens to the
		// accelerometer.
		assertFalse(shadowOf(manager).hasListener(new KandSensors(0)));
		KandSensors sensors = new KandSensors(10);
		assertTrue(shadowOf(manager).hasListener(sensors, accelerometer));
		await(() -> calls("Gyro").contains("GyroUpdateHandler(1, 1, 1)"));
		float g = SensorManager.GRAVITY_EARTH;
		// Values g/2, -g and 2g arrive as -0.5, 1 and -2: divided by gravity and sign-inverted.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {g / 2, -g, 2 * g}).setTimestamp(1).build());
		await(() -> calls("Gyro").contains("GyroUpdateHandler(-0.5, 1, -2)"));
	}

	/**
	 * Runs StartKeyboard on its own thread, waits until that thread blocks, then until it ends,
	 * and returns what it gave back.
	 */
	private String startKeyboard() throws Exception
	{
		final String[] text = new String[1];
		Thread engine = new Thread(() -> text[0] = ker.StartKeyboard());
		engine.start();
		while (engine.getState() != Thread.State.WAITING)
			Thread.sleep(1);
		await(() -> !engine.isAlive());
		return text[0];
	}

	@Test
	public void keyboardShowsReturnsTheTextAndIsDoneOnce() throws Exception
	{
		start();
		// The first call shows the soft keyboard and returns the empty text; the second returns
		// what was typed.
		assertEquals("", startKeyboard());
		InputMethodManager input = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(input).isSoftInputVisible());
		assertEquals(View.VISIBLE, KandKey.edit.getVisibility());
		KandKey.edit.setText("brick");
		assertEquals("brick", startKeyboard());
		assertFalse(ker.KeyboardIsDone());
		KandKey.edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// KeyboardIsDone is true once after the done action, then false again.
		assertTrue(ker.KeyboardIsDone());
		assertFalse(ker.KeyboardIsDone());
		assertFalse(shadowOf(input).isSoftInputVisible());
	}

	@Test
	public void enterFinishesInputOnlyInSingleLineMode()
	{
		start();
		KandKey.enableEdit();
		// With mode false, Enter does not finish input; with mode true it does.
		ker.KeyboardSetMode(false);
		KandKey.edit.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(ker.KeyboardIsDone());
		ker.KeyboardSetMode(true);
		KandKey.edit.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(ker.KeyboardIsDone());
	}

	@Test
	public void musicDrivesOnePlayerOnItsOwnThread() throws Exception
	{
		start();
		hostMedia();
		KandMP3 music = new KandMP3();
		// Arguments are file, 1 for the asset form, the repeat count and the volume; the second
		// call uses 0 with a file path, as its data source check shows.
		music.PlayMP3("music.mp3", 1, 1, 0.5f);
		await(() -> players.size() == 1 && shadowOf(players.get(0)).getState() == State.STARTED);
		assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0);
		music.PauseMP3();
		await(() -> shadowOf(players.get(0)).getState() == State.PAUSED);
		music.ResumeMP3();
		music.SetVolumeMP3(0.25f);
		await(() -> shadowOf(players.get(0)).getRightVolume() == 0.25f);
		assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
		music.PlayMP3("/sdcard/music.mp3", 0, 2, 1);
		await(() -> players.size() == 2 && shadowOf(players.get(1)).getState() == State.STARTED);
		// Starting a second track ends the first player.
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertEquals(DataSource.toDataSource("/sdcard/music.mp3"), shadowOf(players.get(1)).getDataSource());
		AsyncMediaPlayer async = ReflectionHelpers.getField(music, "player");
		// An error from the old player does not disturb the new one.
		async.onError(players.get(0), 1, 0);
		assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
		music.StopMP3();
		await(() -> shadowOf(players.get(1)).getState() == State.END);
		async.onCompletion(players.get(1));
		// Both players were created on the AsyncMediaPlayer thread, not the caller's.
		assertEquals(asList("AsyncMediaPlayer", "AsyncMediaPlayer"), playerThreads);
	}

	@Test
	public void repeatCountIncludesTheFirstPlayAndNegativeMeansForever() throws Exception
	{
		start();
		hostMedia();
		KandMP3 music = new KandMP3();
		// Pairs of repeat count and expected plays: 2 plays twice, 1 and 0 once each, and -3 is
		// still playing after four plays.
		int[][] repeatsAndPlays = {{2, 2}, {1, 1}, {0, 1}, {-3, 4}};
		for (int[] rule : repeatsAndPlays)
		{
			music.PlayMP3("music.mp3", 1, rule[0], 1);
			await(() -> players.size() > 0 && shadowOf(players.get(players.size() - 1)).getState() == State.STARTED);
			MediaPlayer player = players.get(players.size() - 1);
			for (int play = 1; play <= rule[1]; play++)
			{
				assertEquals(State.STARTED, shadowOf(player).getState());
				// Each play lasts the 1000 ms that hostMedia gives every source.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			}
			assertEquals(rule[0] < 0, shadowOf(player).getState() == State.STARTED);
		}
	}

	@Test
	public void pcmTrackHoldsBufferTimesMultiplierAndWritesTheSamples()
	{
		List<byte[]> written = new ArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
		ALTrack track = new ALTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM, 512, 4, 0);
		// 1024 bytes times multiplier 4 is 4096 bytes; 16-bit mono uses 2 bytes per frame, giving
		// 2048 frames.
		assertEquals(1024 * 4 / 2, track.getBufferSizeInFrames());
		// Offset 1 and length 4 write bytes 1 to 4 and skip the leading 9.
		track.nwrite(new byte[] {9, 1, 2, 3, 4}, 1, 4, 0);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, written.get(0));
	}

	@Test
	public void moviesPlayIntoATextureFromTheNextFrame() throws Exception
	{
		start();
		hostMedia();
		ker.SetMTTAudioTrack(0);
		ker.PlayMTTUrl("http://localhost/movie.mp4", 1, 1);
		// PlayMTTUrl only sets the flag; the next draw opens the movie on the GL thread and clears
		// it.
		assertTrue(KandActivity.playmtturlasap);
		draw();
		assertFalse(KandActivity.playmtturlasap);
		MediaPlayer movie = players.get(0);
		assertEquals("GLThread", playerThreads.get(0));
		// Status stays LOADING until a frame is available and becomes PLAYING on the draw after
		// it.
		assertEquals(MovieToTextureAndroid.LOADING, ker.GetMTTStatus());
		KandActivity.mtt.onFrameAvailable(null);
		draw();
		assertEquals(MovieToTextureAndroid.PLAYING, ker.GetMTTStatus());
		// Width, height and timecode are read from the player itself.
		ReflectionHelpers.setField(shadowOf(movie), "videoWidth", 640);
		ReflectionHelpers.setField(shadowOf(movie), "videoHeight", 360);
		shadowOf(movie).setCurrentPosition(250);
		assertEquals(640, ker.GetMTTWidth());
		assertEquals(360, ker.GetMTTHeight());
		assertEquals(250, ker.GetMTTTimecode());
		// Stopping takes effect on the next draw: status NO_MOVIE and the player ended.
		ker.StopMTT();
		draw();
		assertEquals(MovieToTextureAndroid.NO_MOVIE, ker.GetMTTStatus());
		assertEquals(State.END, shadowOf(movie).getState());
		ker.PlayMTTAsset("movie.mp4", 1, 0, 0);
		draw();
		// With playimmediatly 0 the asset opens as STOPPED into an external OES texture.
		assertEquals(MovieToTextureAndroid.STOPPED, ker.GetMTTStatus());
		MovieToTextureAndroid mtt = KandActivity.mtt;
		assertEquals(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mtt.getCurrentGlTextureTarget());
		// ASSERT makes any call in an invalid state fail, so play, stop, play must each leave the
		// player in a state the next call accepts.
		shadowOf(players.get(1)).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		mtt.play();
		mtt.stop();
		mtt.play();
		assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
	}

	@Test
	public void resumeOfAnInitialisedEngineReloadsShadersOnTheGLThread() throws Exception
	{
		start();
		await(() -> !calls("glResize").isEmpty());
		draw();
		int reloads = calls("ShaderReload").size();
		// One pause and resume queues exactly one shader reload, seen after the next draw.
		controller.pause().resume();
		draw();
		assertEquals(reloads + 1, calls("ShaderReload").size());
	}
}
