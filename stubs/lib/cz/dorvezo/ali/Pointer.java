/*
 * Stand-in for the vendor SDK's Pointer, the base of the objects that native code backs: here the
 * engine stand-in keeps its state in Java, so a Pointer holds only the thread it belongs to.
 */
package cz.dorvezo.ali;

public class Pointer {
	private Thread mThread = Thread.currentThread();

	/** Hands the object over to the calling thread. */
	public void changeThread() {
		mThread = Thread.currentThread();
	}
}
