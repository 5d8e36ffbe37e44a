/*
 * Shows the game-over screen: the final play-area image below the logo, with the top score for the
 * current mode, the sound status, the level and the last score. These are placed at the same x
 * positions as the in-game status strip. The first key press returns to the menu or the game, and
 * later presses are ignored.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreCanvas extends FullCanvas {
    Image image;
    CaveMidlet session;
    /**
     * Makes sure a single key press triggers showMenuOrResume only once.
     */
    boolean firstPress = true;

    public ScoreCanvas(CaveMidlet m, Image i) {
        super();
        image = i;
        session = m;
        repaint();
        serviceRepaints();
        firstPress = true;
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 32, Graphics.TOP | Graphics.LEFT);
        g.drawImage(session.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0);

		int value = 0;

		// Shows the top score for whichever mode the midlet reports as current.
		if(session.gameMode == CaveCanvas.MODE_CLASSIC){
			value = session.topScoreClassic;
		}else{
			value = session.topScoreCollector;
		}

        g.drawString(value+"", 15, 17, Graphics.HCENTER | Graphics.TOP);
        g.drawString(session.soundStatus, 47, 17, Graphics.HCENTER | Graphics.TOP);
        g.drawString(session.level + "", 78, 17, Graphics.HCENTER | Graphics.TOP);
        g.drawString(session.currentScore + "", 112, 17, Graphics.HCENTER | Graphics.TOP);
    }

    public void keyPressed(int keyCode) {
        if (firstPress) {
            session.showMenuOrResume();
            firstPress = false;
        }
    }

}
