/*
 * Plays packaged assets under "res/" or http URLs on three channels: a background track and a
 * teaching clip, each on its own MediaPlayer that a new call replaces and completion clears, and
 * short effects on a shared SoundPool. A remote effect is downloaded to a file on a DownThread,
 * whose handler hands the result code back to the creating thread, where onSoundDownload loads the
 * sample. Every finished load plays once through the load listener, and later requests for the
 * same path play the cached id directly. onPause and onResume pause and restart both players.
 */
package com.talneno.sysdk;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Background music plays on mMusic and teaching speech on mTeach. Short effects go through mSound,
 * with sample ids cached per path in mSoundIds.
 */
public class NativeAudio{
	MediaPlayer mMusic;
    MediaPlayer mTeach;
    AssetManager mAssets;
    SoundPool mSound;
    /**
     * Maps a path to its SoundPool sample id. The value NOSOUND marks a download in progress or a
     * failed load, so that path is neither reloaded nor played.
     */
    HashMap<String, Integer> mSoundIds;
    Handler mTimer;

    public NativeAudio(AssetManager assets) {
        mAssets = assets;
        // Allows up to MAXSOUND (8) simultaneous effects on the music stream.
        mSound = new SoundPool(MAXSOUND,AudioManager.STREAM_MUSIC,100);
        mSoundIds = new HashMap<String, Integer>();
        mTimer = new Handler();
        
        mSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            	Log.i("NativeAudio", "play sound id:"+sampleId);
                // Each completed load plays here at full volume, so a first request for any effect
                // ignores the volume given to playSound.
                soundPool.play(sampleId, 1, 1, 1, 0, 1f);
            }
        });
    }

    public void onPause() {
        if (mMusic != null)
            mMusic.pause();
        if (mTeach != null)
            mTeach.pause();
    }

    public void onResume() {
        // Both fields are null after completion, a stop or a failed setup, so only current players
        // restart.
        if (mMusic != null)
            mMusic.start();
        if (mTeach != null)
        	mTeach.start();
    }
    
    class DownThread extends Thread{
    	String mUrl;
    	String mFileName;
    	Handler mHandler;
    	
    	public DownThread(String url){
    		mUrl = url;
    		// The name keeps the leading slash: for ".../a/b.mp3" it is "/b.mp3", which new
    		// File(root, name) still places inside the root.
    		mFileName = url.substring(url.lastIndexOf('/'));
    		// Built on the thread constructing the DownThread, so handleMessage and
    		// onSoundDownload run there, not on the download thread.
    		mHandler = new Handler(){
	            @Override
	            public void handleMessage(Message message) {
	                super.handleMessage(message);
	                onSoundDownload(mUrl, mFileName, message.what);
	            }
    		};
    	}
    	public void run(){
    		HttpDownloader downloader = new HttpDownloader();
    		Log.i("NativeAudio", "begin download "+mUrl);
    		int type = downloader.downFile(mUrl, mFileName);
    		// message.what carries the downFile code: 1 existing, 0 written, -1 failed.
    		mHandler.sendEmptyMessage(type);
    	}
    }
    
    /**
     * type is the downFile result. Only 0 loads the file, which then plays from the load listener.
     * Other codes leave the NOSOUND marker in place.
     */
    void onSoundDownload(String path, String fileName, int type){
    	if (type == 0){
    		Log.i("NativeAudio", "download finish. playSound "+path+" file: "+FileUtils.getFilePath(fileName));
    		// Replacing the NOSOUND marker with the real id sends later playSound calls to the
    		// cached-id branch.
    		int id = mSound.load(FileUtils.getFilePath(fileName), 0);
    		mSoundIds.remove(path);
    		mSoundIds.put(path, id);
    	}
    }

    public void playMusic(String path, boolean looping) {
        Log.i("NativeAudio", "playMusic "+path);
        if(mMusic != null)
            stopMusic();
        mMusic = new MediaPlayer();
        mMusic.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // Any path starting with "http" streams from the URL; every other path opens an asset
            // under "res/".
            if(path.startsWith("http")){
	            mMusic.setDataSource(path);
	            mMusic.prepareAsync();
	            mMusic.setOnPreparedListener(new OnPreparedListener(){
					@Override
					public void onPrepared(MediaPlayer player) {
                        mMusic.start();
					}});
	            mMusic.setLooping(looping);
            }
            else {
                AssetFileDescriptor afd = mAssets.openFd("res/"+path);
                mMusic.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mMusic.prepareAsync();
                mMusic.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mMusic.start();
                    }
                });
                mMusic.setLooping(looping);
                afd.close();
            }
        	// Completion releases the player and clears mMusic; while looping is on, completion
        	// does not fire, so the track runs until stopMusic or the next playMusic.
        	mMusic.setOnCompletionListener(new OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer player) {
					mMusic.release();
                    mMusic = null;
				}
        	});
        } catch (IOException e) {
        	Log.e("NativeAudio", "player music "+path+" failed: "+e.getMessage());
            // A failed setup leaves mMusic null, so stopMusic and onResume skip it.
            mMusic.release();
            mMusic = null;
        }
    }
    
    static final int NOSOUND = -1;
    static final int MAXSOUND = 8;
    public void playSound(String path, float volume){
    	Log.i("NativeAudio", "playSound "+path);
    	int soundId = NOSOUND;
    	if (!mSoundIds.containsKey(path)){
    		if (path.startsWith("http")){
    			mSoundIds.put(path, NOSOUND); //NOSOUND表示正在下载
                // Derives the same name as DownThread, so this check and the download target refer
                // to one file.
                String fileName = path.substring(path.lastIndexOf('/'));
    			if (FileUtils.isFileExist(fileName)){
    				// A file left by an earlier download loads at once; the load listener plays
    				// it, not at the requested volume.
    				soundId = mSound.load(FileUtils.getFilePath(fileName), 1);
    				mSoundIds.remove(path);
    				mSoundIds.put(path, soundId);
    			}
                else{
    				// The marker stays until onSoundDownload replaces it, so repeat calls
    				// meanwhile take the cached branch and play nothing.
    				new DownThread(path).start();
    			}
    		}
            else {
                try {
                    AssetFileDescriptor afd = mAssets.openFd("res/"+path);
                    // This first request is played by the load listener; later calls use the
                    // cached id below.
                    soundId = mSound.load(afd, 1);
    				mSoundIds.put(path, soundId);
                    afd.close();
    				Log.i("NativeAudio", "load sound id:"+soundId);
                } catch (IOException e) {
                	Log.e("NativeAudio", "load sound "+path+" failed: "+e.getMessage());
                    mSoundIds.put(path, NOSOUND);
                }
            }
    	}
        else{
    		soundId = mSoundIds.get(path);
    		// Skips the NOSOUND marker, so nothing plays while a download is pending or after a failed
    		// load.
    		if (soundId > 0){
    			Log.i("NativeAudio", "play sound id:"+soundId);
    			mSound.play(soundId, volume, volume, 1, 0, 1.0f);
    		}
        }
    }

    public void playTeach(String path, float volume) {
        Log.i("NativeAudio", "playTech "+path);
        if(mTeach != null)
            stopTeach();
        // Each call replaces any current teaching clip.
        mTeach = new MediaPlayer();
        mTeach.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mTeach.setVolume(volume, volume);
        // Completion releases the player and clears mTeach, so a resume does not play it again.
        mTeach.setOnCompletionListener(new OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer player) {
				mTeach.release();
                mTeach = null;
			}
    	});
        try {
            if(path.startsWith("http")){
            	mTeach.setDataSource(path);
            	// Unlike playMusic, prepare blocks the calling thread until the source is ready,
            	// including the network fetch for http paths.
            	mTeach.prepare();
            	mTeach.start();
            }
            else {
                AssetFileDescriptor afd = mAssets.openFd("res/"+path);
            	mTeach.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            	mTeach.prepare();
            	mTeach.start();
                afd.close();
            }
        } catch (IOException e) {
        	Log.e("NativeAudio", "player tech "+path+" failed: "+e.getMessage());
        	mTeach.release();
        	mTeach = null;
        }
    }

    public void stopMusic() {
        if(mMusic != null) {
        	Log.i("NativeAudio", "stopMusic");
            // A released player cannot be reused, so the field is cleared after stop and release.
            mMusic.stop();
            mMusic.release();
            mMusic = null;
        }
    }

    public void stopTeach() {
        if(mTeach != null) {
        	Log.i("NativeAudio", "stopteach");
        	mTeach.stop();
        	mTeach.release();
        	mTeach = null;
        }
    }
}
