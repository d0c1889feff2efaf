/*
 * Plays sound files through the media Manager and keeps one Xsound per file in a static linked
 * list, so repeated requests reuse the same player. Callers use the static play, playMultiple,
 * playBackground and playNext methods, which look up or load the sound and then start or queue it.
 * Channels let one sound per channel be tracked, replaced or queued. When a player reports end of
 * media, playerUpdate counts down repeats or starts the queued sound.
 */
package x;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Xsound extends X implements PlayerListener {

	public Player m_player;
	public String m_filename;
	public Xsound m_next;

	/** True: play one sound at a time.  */
	public static boolean m_nomix;
	public boolean m_playing;
	int m_rpt;
	Xsound m_playNext;
	int m_channel;

	/** True: sounds are paused */
	static public boolean m_pause;

	/** Stop all sounds and unload all sounds. */
	public static void dispose()
	{
		while(m_sounds!=null) {
			Xsound ob = m_sounds;
			m_sounds = m_sounds.m_next;
			try { ob.m_player.removePlayerListener(ob); } catch (Throwable e) {}
			ob.stop();
		}
	}

	public static final boolean SPOOL=false, RECYCLE=true;

	/**
	 * Head of the list of loaded sounds, newest first, linked through m_next; findSound prepends
	 * to it and dispose empties it.
	 */
	public static Xsound m_sounds;

	private static final Xsound findSound(String filename)
	{
		// Sounds are matched by filename, so each file has one entry; an entry whose player is
		// null is loaded again.
		for (Xsound q=m_sounds; q!=null; q=q.m_next) {
			if (q.m_filename.equals(filename)) {
				if (q.m_player==null)q.loadSound(filename);
				return q;
			}
		}
		Xsound ret = new Xsound();
		ret.loadSound(filename);
		ret.m_next = m_sounds;
		m_sounds = ret;
		return ret;
	}

	/**
	 * Returns the first sound on the channel still marked playing, or null when the channel is
	 * idle.
	 */
	public static final Xsound isPlaying(int channel)
	{
		for(Xsound p=m_sounds;p!=null;p=p.m_next){
			if(p.m_channel==channel&&p.m_playing)return p;
		}
		return null;
	}

	/** Create the player; .ogg files are opened without the extension. */
	private final void loadSound(String filename)
	{
		try {
			m_filename = filename;
			String type = "audio/x-wav";
			if(filename.endsWith(".ogg")) {
				type="audio/ogg";
				filename = filename.substring(0, filename.length()-4);
			}
			m_player = Manager.createPlayer(filename,type);
		}
		catch (Throwable e) {
		}
	}

	public static Xsound play(String filename)
	{
		if(xSoundOff||m_pause)return null;
		Xsound p = findSound(filename);
		p.start();
		return p;
	}
	/** Play sound, or play it again after the current run ends. */
	public static void playMultiple(String filename)
	{
		if(xSoundOff||m_pause)return;
		Xsound p = findSound(filename);
		if(p.m_playing)p.m_playNext=p;
		else p.start();
	}

	public static void playBackground(String filename)
	{
		if(m_nomix)for(Xsound p=m_sounds;p!=null;p=p.m_next){
			if(p.m_playing)return;
		}
		play(filename);
	}

	/** Play sound on a channel rpt times; keeps the channel's sound if it is the same file.
	*/
	public static Xsound play(int channel, String filename, int rpt)
	{
		if(xSoundOff||m_pause)return null;
		Xsound p = isPlaying(channel);
		if(p!=null){
			if(p.m_filename.equals(filename))return p;
			else p.stop();
		}
		p = findSound(filename);
		p.m_channel=channel;
		// m_rpt holds the repeats left: rpt 3 stores 2, so the sound plays now and twice more from
		// playerUpdate.
		p.m_rpt = rpt-1;
		p.start();
		return p;
	}

	public static void playNext(int channel, String filename, int rpt)
	{
		if(xSoundOff||m_pause)return;
		Xsound p = isPlaying(channel);
		if(p==null)play(channel,filename,rpt);
		else {
			Xsound q = findSound(filename);
			rpt--;
			// An idle q is queued behind p with its own repeat count; if q already plays, its
			// repeats can only grow.
			if(!q.m_playing){
				p.m_playNext = q;
				q.m_rpt=rpt;
				q.m_channel=channel;
			}
			else if(q.m_rpt<rpt)q.m_rpt=rpt;
		}
	}

	public void playerUpdate(Player player, String event, Object eData)
	{
		if(event==PlayerListener.END_OF_MEDIA) {
			m_playing=false;
			// In no-mix mode, the end of one sound resumes the first other sound still marked
			// playing and returns, skipping this sound's repeats and queue.
			if(m_nomix)
			for (Xsound r=m_sounds;r!=null;r=r.m_next) {
				if (r.m_playing) {
					try { r.m_player.start(); } catch (Throwable ec) {}
					return;
				}
			}
			if(m_rpt!=0){
				m_rpt--;
				// start() clears m_playNext, so a sound queued behind the repeats is kept across it.
				Xsound next=m_playNext;
				start();
				m_playNext=next;
			} else if(m_playNext!=null) {
				m_playNext.start();
			}
		}
		return;
	}

	public void start()
	{
		// A sound already marked playing is not restarted; playMultiple instead queues the sound
		// behind itself.
		if(xSoundOff || m_pause || m_playing || m_player==null)
			return;
		m_playing = true;
		m_playNext = null;
		try { m_player.start(); } catch (Throwable ec) {}
	}

	public void stop()
	{
		if (m_player!=null) {
			try {
				m_rpt = 0;
				m_playNext = null;
				m_player.stop();
				m_playing = false;
			} catch (Throwable ex) {}
		}
	}

	public static void stopAll()
	{
		for (Xsound p=m_sounds;p!=null;p=p.m_next) {
			if (p.m_playing)p.stop();
		}
	}
}
