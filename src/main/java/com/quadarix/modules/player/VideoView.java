/*
 * Shows video from one MediaPlayer on this surface and exposes it to a MediaController through
 * MediaPlayerControl. A player is opened only when both a URI from setVideoURI or setVideoPath and
 * a surface from SurfaceCallback.surfaceCreated exist. openVideo then wires internal listener
 * objects, which write the package-private fields below and forward to the caller's listeners, and
 * prepares asynchronously. Calls to start and seekTo made before preparation wait in pendingStart
 * and seekPosition until the player is prepared and the surface matches the video size.
 */
package com.quadarix.modules.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {

	public VideoView(Context context) {
		super(context);
		this.context=context;
		initVideoView();
	}
	
	public VideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context=context;
		initVideoView();
	}
	
	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		initVideoView();
	}
	
	/**
	 * Runs after the field initializers, so surfaceCallback is already built when it is
	 * registered, and that callback opens the video once the surface exists. Focus is requested so
	 * that onKeyDown receives key presses.
	 */
	private void initVideoView() {
		videoWidth=0;
		videoHeight=0;
		getHolder().addCallback(surfaceCallback);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}
	
	MediaPlayer.OnPreparedListener internalPreparedListener=new VideoPreparedListener(this);
	private MediaPlayer.OnErrorListener internalErrorListener=new VideoErrorListener(this);
	private MediaPlayer.OnCompletionListener internalCompletionListener=new VideoCompletionListener(this);
	private MediaPlayer.OnBufferingUpdateListener internalBufferingListener=new BufferingListener(this);
	private MediaPlayer.OnInfoListener internalInfoListener=new VideoInfoListener(this);
	private MediaPlayer.OnSeekCompleteListener internalSeekListener=new SeekListener(this);
	String logTag="MoreTV_VideoView";
	Context context;
	private Uri videoUri;
	SurfaceHolder surfaceHolder = null;
	MediaPlayer mediaPlayer = null;
	/**
	 * Starts true and is set true again by stopPlayback. While it is true, onPrepared is ignored,
	 * and getCurrentPosition, getDuration, isPlaying and pause treat the player as not ready.
	 */
	boolean released=true;
	private ReentrantLock lock=new ReentrantLock();
	/**
	 * Cached total length in milliseconds, where -1 means not yet known; openVideo resets it, and
	 * so does any getDuration call that finds the player not ready.
	 */
	private int duration;
	boolean prepared;
	/**
	 * Position in milliseconds requested before preparation, where 0 means no pending seek; it is
	 * cleared once applied.
	 */
	int seekPosition;
	boolean pendingStart;
	
	/**
	 * Size reported by the player; playback begins only when this pair equals surfaceWidth and
	 * surfaceHeight.
	 */
	int videoWidth;
	int videoHeight;
	int surfaceWidth;
	int surfaceHeight;
	int bufferPercent;
    MediaController mediaController;
    MediaPlayer.OnCompletionListener completionListener;
	MediaPlayer.OnPreparedListener preparedListener;
	MediaPlayer.OnErrorListener errorListener;
	/**
	 * BufferingListener, VideoInfoListener and SeekListener call these three listeners without a
	 * null check, so all three must be set before a video is opened.
	 */
	MediaPlayer.OnInfoListener infoListener;
	MediaPlayer.OnBufferingUpdateListener bufferingListener;
	MediaPlayer.OnSeekCompleteListener seekListener;	

	/**
	 * Does nothing until both videoUri and surfaceHolder are set. setVideoURI and surfaceCreated
	 * both call it, so whichever comes second opens the player. Any existing player is reset and
	 * released first, so at most one player is held.
	 */
	final void openVideo() {
		
		if (videoUri == null || surfaceHolder == null) {
			return;
		}
		if (mediaPlayer!=null) {
			// Reset the old player
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer=null;
		}

		try {
			
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnInfoListener(internalInfoListener);
			mediaPlayer.setOnSeekCompleteListener(internalSeekListener);
			mediaPlayer.setOnPreparedListener(internalPreparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
			prepared = false;
			Log.v(logTag, "reset duration to -1 in openVideo");
			duration = -1;
			mediaPlayer.setOnCompletionListener(internalCompletionListener);
			mediaPlayer.setOnErrorListener(internalErrorListener);
			mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
			bufferPercent = 0;
			// setDataSource can throw IOException or IllegalArgumentException. Both are reported
			// through internalErrorListener as MEDIA_ERROR_UNKNOWN, and the new player stays
			// assigned.
			mediaPlayer.setDataSource(context, videoUri);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			// Returns at once; VideoPreparedListener applies any pending seek and start when preparing
			// finishes.
			mediaPlayer.prepareAsync();
			attachMediaController();
			
		} catch (IOException ex) {
			Log.w(logTag, "Unable to open content: " + videoUri, ex);
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalArgumentException ex) {
			Log.w(logTag, "Unable to open content: " + videoUri, ex);
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}
	
	/**
	 * Needs both a player and a controller, so it runs from openVideo and from setMediaController.
	 * The controller is anchored to the parent view when there is one and to this view otherwise.
	 */
	private void attachMediaController() {
		if (mediaPlayer != null && mediaController != null) {
			mediaController.setMediaPlayer(this);
			View anchorView = this.getParent() instanceof View ?
			(View)this.getParent() : this;
			mediaController.setAnchorView(anchorView);
			// The controller stays disabled until VideoPreparedListener enables it.
			mediaController.setEnabled(prepared);
		}
	}
	
	private void toggleMediaController() {
		if(mediaController.isShowing()){
			mediaController.hide();
		}
		else{
			mediaController.show();
		}
	}
	
	SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);
	MediaPlayer.OnVideoSizeChangedListener videoSizeListener=new VideoSizeListener(this);

    /**
     * MediaController reads these three methods to decide whether its pause and seek buttons are
     * enabled, and all three return false.
     */
    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercent;
        }else return 0;
    }

	@Override
	public int getCurrentPosition() {
		if (mediaPlayer != null&&prepared&&!released) {
			return mediaPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}

	/**
	 * Caches the first positive length the player reports and returns it until openVideo or a
	 * not-ready call resets it to -1. For example, a prepared player reporting 120000 is asked
	 * only once, while a report of 0 is returned and asked for again on the next call.
	 */
	@Override
	public int getDuration() {
		if (mediaPlayer != null&&prepared&&!released) {
			if (duration>0) {
				return duration;
			} else {
				duration=mediaPlayer.getDuration();
				return duration;
			}
		}
		else{
			duration=-1;
			return duration;
		}
	}

	@Override
	public boolean isPlaying() {
		if (mediaPlayer != null&&prepared&&!released) {
			return mediaPlayer.isPlaying();
		} else {
			return false;
		}
	}
	
	/**
	 * Acts only while prepared, with both a player and a controller, and only for keys other than
	 * back, volume, menu and the call keys. Play/pause and the headset hook toggle playback and
	 * consume the key. Stop pauses a playing video, any other key toggles the controller, and both
	 * of these still fall through to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isInPlaybackState =prepared;
		if (isInPlaybackState &&
				keyCode != KeyEvent.KEYCODE_BACK &&
				keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
				keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
				keyCode != KeyEvent.KEYCODE_MENU &&
				keyCode != KeyEvent.KEYCODE_CALL &&
				keyCode != KeyEvent.KEYCODE_ENDCALL &&
				mediaPlayer != null && mediaController != null) {
				if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
				keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
					if (mediaPlayer.isPlaying()) {
						pause();
						mediaController.show();
					} else {
						start();
						mediaController.hide();
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && mediaPlayer.isPlaying()){
					pause();
					mediaController.show();
				} else {
					toggleMediaController();
				}
			}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Offers the video size as the wanted size, but getDefaultSize returns it only under an
	 * unspecified spec. For example, a 1280x720 video under an exact 1920x1080 spec measures
	 * 1920x1080.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Returns false so the touch is not consumed and can reach other handlers.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if (prepared && mediaPlayer != null && mediaController != null) {
			toggleMediaController();
		}
		return false;
	}
	
	public boolean onTrackballEvent(MotionEvent ev) {
		if (prepared && mediaPlayer != null && mediaController != null) {
			toggleMediaController();
		}
		return false;
	}
	
	/**
	 * Clears pendingStart even when nothing is playing, which cancels a start queued before
	 * preparation.
	 */
	@Override
	public void pause() {
		if (mediaPlayer != null&&prepared&&!released&&mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		pendingStart=false;
	}

	/**
	 * Before preparation the position is only stored; a later seekTo overwrites it, and
	 * setVideoURI resets it to 0.
	 */
	@Override
	public void seekTo(int pos) {
		if (mediaPlayer != null&&prepared) {
			mediaPlayer.seekTo(pos);
		}
		else{
			seekPosition=pos;
		}
	}
	
	public void setMediaController(MediaController controller) {
		if (mediaController != null) {
			mediaController.hide();
		}
		mediaController = controller;
		attachMediaController();
	}
	
	public void setSizeChangeListener(VideoSizeCallback l) {
		sizeChangeListener = l;
	}
	
	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		bufferingListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		completionListener = l;
	}
	
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		errorListener = l;
	}
	
	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		infoListener = l;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}
	
	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l){
		seekListener = l;
	}
	
	VideoSizeCallback sizeChangeListener;
	
	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
		// Without this, VideoPreparedListener ignores onPrepared; setVideoURI alone leaves released as
		// it was.
		synchronized (this) {
			released=false;
		}
	}
	/**
	 * Replaces the layout parameters with FrameLayout ones anchored at the top left, with margins
	 * x and y and a size of w by h. Because -1 equals MATCH_PARENT, passing -1 fills the parent in
	 * that dimension. The current parameters must be MarginLayoutParams, or the cast throws.
	 */
	public void setVideoScale(int x/*横坐标*/,int y/*纵坐标*/,int w/*宽*/,int h/*高*/){
		this.requestLayout();
		ViewGroup.MarginLayoutParams lp ;
		lp =(ViewGroup.MarginLayoutParams) this.getLayoutParams();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if((w != -1) && (h != -1)){
        	Log.i("@@@@setVideoScale","x:"+x+"|||||y:"+y+"|||||w:"+w+"|||||y:"+h);
	        params.gravity = Gravity.TOP | Gravity.LEFT;
	        params.width = w;
	        params.height = h;
	        params.setMargins(x, y, 0, 0);
	         
	        this.setLayoutParams(params); 
        }else{
        	Log.i("@@@@@@@@@@@@setVideoScale","x:"+x+"|||y:"+y+"|||w:"+w+"|||y:"+h);
	        params.gravity = Gravity.TOP | Gravity.LEFT;
	        params.width = w;
	        params.height = h;
	        params.setMargins(x, y, 0, 0);
	         
	        this.setLayoutParams(params); 
        }
	}
	/**
	 * Clears any pending start and seek before opening, so a new video never inherits them; call
	 * start after this to begin playback.
	 */
	public void setVideoURI(Uri uri) {
		videoUri = uri;
		pendingStart=false;
		seekPosition=0;
		openVideo();
		requestLayout();
		invalidate();
	}

	@Override
	public void start() {
		
		if (mediaPlayer != null&&prepared) {
			mediaPlayer.start();
			pendingStart=false;
		}
		else{
			// Deferred until VideoPreparedListener or surfaceChanged starts the player.
			pendingStart=true;
		}
	}
	
	/**
	 * Sets released before stopping, so a late onPrepared for this player is ignored. Exceptions
	 * from stop are only logged. A new player is opened only by a later setVideoURI or
	 * surfaceCreated.
	 */
	public void stopPlayback() {
		synchronized (this) {
			released=true;
		}
		
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				Log.i(logTag, "##################### videoview stopplayback err000");
				e.printStackTrace();
			}catch (Exception e) {
				Log.i(logTag, "##################### videoview stopplayback err111");
				e.printStackTrace();
			}
			// The player is released and dropped even when stop throws.
			mediaPlayer.release();
			mediaPlayer = null;
		}

		Log.d("stopPlayback", "videoview stopplayback end");

	}
	
	@Override
	public int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}
	
}
