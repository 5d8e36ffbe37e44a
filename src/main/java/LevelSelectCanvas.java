/*
 * Lets the player pick a level from 1 to 9 with the up and down keys. The level is drawn as nine
 * rising bars, filled up to the current level. OK stores the level in the midlet, and both OK and
 * Back then call handleMenuAction(2).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LevelSelectCanvas extends Canvas implements CommandListener {
	private Display display = null;
	
	private Command okCommand = new Command(CaveMidlet.OK_TEXT, Command.OK, 1);
    private Command backCommand = new Command(CaveMidlet.BACK_TEXT, Command.BACK, 1);

    private int level;
	/**
	 * Used by the one-argument constructor, which starts the selection at level 1.
	 */
	private int defaultLevel = 1;
	private CaveMidlet midlet;
	
	public LevelSelectCanvas(CaveMidlet m, int l){
		midlet = m;
		level = l;
		addCommands();
	}

	public LevelSelectCanvas(CaveMidlet m){
		midlet = m;
		level = defaultLevel;
		addCommands();
	}

	public void addCommands(){
		addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

	public void paint(Graphics g){
		// bar height step
		int barStep = 3;

		int sx = getWidth();
		int sy = getHeight();
		
		// full-screen clear
		g.setColor(0xffffff);
		g.fillRect(0, 0, sx, sy);

		// group heading...
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		int tw = font.stringWidth(CaveMidlet.LEVEL_TEXT);
		int th = font.getHeight();

		g.setFont(font);
		g.setColor(0x000000);

		// draw group caption
		int y = th / 2;
		g.drawLine(0, y, (sx/2) - (tw/2) - 4, y);
		g.drawString(CaveMidlet.LEVEL_TEXT, (sx/2), 0, Graphics.HCENTER | Graphics.TOP);
		g.drawLine((sx/2) + (tw/2) + 2, y, sx, y);

        int ph = (getHeight() / 2) + 15;
		// Centres a block 99 pixels wide. On a 128-pixel screen xo is 14, so bar 1 starts at x 23
		// and each later bar starts 9 pixels further right.
		int xo = (getWidth() - 99) / 2;

		for(int v = 1; v <= 9; v++){
			int barX = xo + (9 * v);
			
			g.drawLine(barX, ph, barX + 5, ph);
			// Bar v rises v * 3 pixels above the baseline ph.
			g.drawLine(barX + 5, ph, barX + 5, ph-(v*barStep));
			if(v <= level){
				g.fillRect(barX-1, ph-1-(v*barStep), 5, barStep*v);
			}
		}
	}
	
	public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
			midlet.setLevel(level);
			midlet.handleMenuAction(2);
			
        }else if(command == backCommand)
        {
			midlet.handleMenuAction(2);
        } 
    } 
    public void keyPressed(int keyCode){
		// Up and down keys move the level one step, limited to the range 1 to 9. Other keys are
		// ignored.
		if(getGameAction(keyCode) == Canvas.UP){
			if(level < 9){
				level++;
				repaint();
				serviceRepaints();
			}
		}else if(getGameAction(keyCode) == Canvas.DOWN){
			if(level > 1){
				level--;
				repaint();
				serviceRepaints();
			}

		}
	}
	/**
	 * Holding a key steps the level repeatedly.
	 */
	public void keyRepeated(int keyCode){
		keyPressed(keyCode);
	}

}
