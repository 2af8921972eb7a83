/*
 * Run as a shutdown thread, it interrupts each thread in the vector in order and waits up to one
 * second for each to end. If the hook itself is interrupted, the loop stops.
 */
package FI.zentebex.server;

import java.util.Iterator;
import java.util.Vector;

class ClientRobotShutdownHook
	extends Thread
{
	/**
	 * Threads.
	 */
	Vector threads = null;

	/**
	 * Construct with threads.
	 * @param threads threads.
	 */
	ClientRobotShutdownHook(Vector threads)
	{
		this.threads = threads;
	}
	public void run()
	{
		/*
		 * Interrupt all threads.
		 */
		try
		{
			for(Iterator i = threads.iterator();i.hasNext();)
			{
				Thread thread = (Thread)i.next();
				thread.interrupt();
				thread.join(1000L);
			}
		}
		catch(InterruptedException e)
		{
		}
	}
}
