/*
 * Shows a "connecting" screen with an animated striped bar. start launches a thread that advances
 * a frame counter every 150 ms and repaints, and stop clears the thread field so the loop ends.
 * paint draws a black bar and overlays diagonal lines whose four colours cycle with the frame
 * counter.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ConnectingCanvas extends Canvas implements Runnable
{
	private volatile Thread thread = null;
	private int frame = 0;
	private int delay;


	public void start(){
		frame = 0;
		thread = new Thread(this);
		thread.start();
	}

	public void stop(){
		thread = null;
	}

	public void paint(Graphics g){
		int y = getHeight()/2;
		int height =6;
		int startX = 10;
		int endX = getWidth()-20;

		// clear
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		// draw rect
		g.setColor(0x000000);
		g.drawRect(startX-2, y-2, endX+4, height+4);
		// fill the bar
		g.setColor(0x000000);
		g.fillRect(startX, y, endX+1, height+1);
		// draw text
		g.drawString(CaveMidlet.CONNECTING_TEXT, getWidth()/2, 10, Graphics.HCENTER | Graphics.TOP);
		// draw lines
		int start = frame % 8;
		g.setColor(0xffffff);
		for(int x = 0; x < endX+6; x++){
			int xx = startX + x;
			int xx1 = xx - 6;
			int yy = y;
			int yy1 = y + 6;

			// Clips the diagonal at the left end of the bar and shortens it to match.
			if (xx1 < startX){
				xx1 = startX;
				yy1 = yy + (xx-xx1);
			}
			// Clips the diagonal at the right end of the bar in the same way.
			if (xx > startX + endX){
				xx = startX + endX ;
				yy = yy + (x - endX);
			}

			if (x % 8 == start || x % 8 == (start+1)%8){
				g.setColor(0xc0ffff);
			}
			else if (x % 8 == (start+2)%8 || x % 8 == (start+3)%8){
				g.setColor(0xc0c0ff);
			}
			else if (x % 8 == (start+4)%8 || x % 8 == (start+5)%8){
				g.setColor(0x4040ff);
			}
			else if (x % 8 == (start+6)%8 || x % 8 == (start+7)%8){
				g.setColor(0x000080);
			}

			g.drawLine(xx, yy, xx1, yy1);
		}
	}

	public void run(){
		Thread currentThread = Thread.currentThread();
		int delay = 150;

		try{
			while (currentThread == thread){
				frame++;
				repaint();
				serviceRepaints();

				synchronized(this){
					wait(delay);
				}
			}
		} catch (InterruptedException e) {
		}
	}


}
