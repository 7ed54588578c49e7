package actionengine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer
{
	/**
	 * A failed load leaves its slot null, and start and stop then skip that slot.
	 */
	static Player[]players = new Player[7];
	static boolean soundOn;

	static
	{
		soundOn = false;
	}

	static final void loadMidi( InputStream mediaStream, int index )
	{
		try
		{
			players[index] = Manager.createPlayer( mediaStream, "audio/midi" );
		}
		catch (IOException e)
		{
		}
		catch (MediaException e)
		{
		}
	}

	static final void loadWav( InputStream mediaStream, int index )
	{
		try
		{
			players[index] = Manager.createPlayer( mediaStream, "audio/x-wav" );
		}
		catch (IOException e)
		{
		}
		catch (MediaException e)
		{
		}
		catch (IllegalArgumentException e)
		{
			// MicroEmulator's answer when the host has no audio line for a clip
		}
	}

	/**
	 * The flag flips even when there is no player, so the toggle follows the user's choice whether
	 * or not audio is available.
	 */
	static final void stopPlayer( int index )
	{
		if (soundOn)
		{
			soundOn = false;

			if (players[index] != null)
			{
				try
				{
					players[index].stop();
				}
				catch (IllegalStateException ise)
				{
					// thrown if the player has been closed
					ise.printStackTrace();
				}
				catch (MediaException me)
				{
					// thrown if the player cannot be stopped
					me.printStackTrace();
				}
			}
		}
	}

	/**
	 * Acts only when sound is off, so repeated calls do not restart the player.
	 */
	static final void startPlayer( int index )
	{
		if (!soundOn)
		{
			soundOn = true;

			if (players[index] != null)
			{
				try
				{
					players[index].start();
				}
				catch (IllegalStateException ise)
				{
					// thrown if the player has been closed
					ise.printStackTrace();
				}
				catch (MediaException me)
				{
					// thrown if the player cannot be started
					me.printStackTrace();
				}
			}
		}
	}
}
