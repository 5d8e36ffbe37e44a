import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageCanvas extends FullCanvas
                          implements Runnable
{
	private Display 			display = null;
	private CaveMidlet 			controller = null;	
	
	/** image to draw */
	private Image				image = null;
	private int imageX, imageY;
	
	/** The anchor point for the image */
	private int imageAnchor;
	
	/** Text lines. Vector of type String */
	private Vector				texts = new Vector();
	private Vector textXs = new Vector();
	private Vector textYs = new Vector();
	private Vector textAnchors = new Vector();
	
	/** Delay in mS between updates */
	private int 				delayMillis = 2000;
	
	/** Font used to display text */
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	private volatile Thread 	thread = null;	

	public int displayMode = 0;	
	
	public MessageCanvas(CaveMidlet midlet, Display d)
	{
		super();	
		
		display = d;
		controller = midlet;
	}
	
	/**
	 * Sets the font used to display the text (overrides the default Font)
	 *
	 */
	public void setFont(Font f) { font = f; }
	
	/**
	 * Clears the screen to white, then draws the image and all text lines.
	 */
	public void paint(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawImage(image, imageX, imageY, imageAnchor);
		g.setFont(font);
		for (int i = 0; i < texts.size(); i++)
			g.drawString((String)texts.elementAt(i), ((Integer)textXs.elementAt(i)).intValue(), ((Integer)textYs.elementAt(i)).intValue(), ((Integer)textAnchors.elementAt(i)).intValue());
	}
	
	/**
	 * Starts the display thread.
	 *
	 */
	public void start()
	{
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop()
	{
		thread = null;
	}

	public void setTimeout(int i) { delayMillis = i; }
	
	public void addImage(int x, int y, Image i, int anchor) { imageX = x; imageY = y; image = i; imageAnchor = anchor; }
	
	/**
	 * This appends to all four vectors together. paint reads them by the same index, so they must
	 * stay the same length.
	 */
	public void addText(int x, int y, String s, int anchor) { textXs.addElement(new Integer(x)); textYs.addElement(new Integer(y)); texts.addElement(s); textAnchors.addElement(new Integer(anchor)); }
	
	public void run()
	{
		long time;
		// This is read once per run, so calling setTimeout after start() takes effect only at the
		// next start().
		int delay = delayMillis;
		Thread t = Thread.currentThread();
		
		try
		{
			// The loop body runs only once, because stop() below clears thread and the check then
			// fails.
			while (t == thread)
			{
				time = System.currentTimeMillis();

				repaint();
				serviceRepaints();
				
				// if the frame has been rendered quickly, then wait a bit
				if (System.currentTimeMillis()-time < delay) 
					synchronized(this)
					{
						// This waits the full delay, not what remains of it. With a 2000 ms delay
						// and 300 ms of painting, the screen stays up about 2300 ms.
						this.wait(delay);
					}

				stop();
				// Dropping the image reference lets the gc call below reclaim it.
				image = null;
				System.gc();

				if(displayMode == 0)
				{
					controller.onScoreDismissed();
				}
				else
				{
					controller.showMenuOrResume();
				}
			}
		}
		catch (InterruptedException e) { } 
	}	
}
