/*
 * Presents the game's menus as one IMPLICIT List, rebuilt from a fixed label table whenever the
 * menu id, expiry or Last view state changes. A selection is turned back into its label index and
 * passed to CaveMidlet.handleMenuAction, and Back maps each submenu to its parent. Because every
 * rebuild creates a new List, callers read getList after showMenu, setExpired or setHasLastView.
 * The row last chosen in each menu is restored once, on that menu's next rebuild.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MenuScreen implements CommandListener
{
	private Display display = null;
	private CaveMidlet game = null;
	private List list = null;
	public static final int MENU_MAIN= 0;
	public static final int MENU_PLAY= 1;
	public static final int MENU_OPTIONS= 2;
	public static final int MENU_SOUND= 3;
	public static final int MENU_SCORES= 4;
	public static final int MENU_SUBMIT= 5;
	public static final int MENU_GLOBAL= 6;
	public static final int MENU_IDENTITY= 7;
	public static final int MENU_LEVEL= 8;
	private int menuId= MENU_MAIN;
	private boolean hasLastView= false;
	/**
	 * Indexed by MENU_ id; entry 0 is replaced with the game title in the constructor.
	 */
	private String titles[] = {
		"","Options", "Game mode", "Sound", "High scores", "Submit scores", "Global scores", "Identity"
	};
	
	/**
	 * A label's position is the action id that handleMenuAction switches on.
	 */
	private String labels[] = {
		/*0*/ 	"Last view",
		/*1*/ 	"New game",
		/*2*/ 	"Options",
		/*3*/ 	"Instructions",
		/*4*/ 	"High scores",
		/*5*/ 	"About",
		/*6*/ 	"Quit",
		/*7*/ 	"Expired",
		/*8*/ 	"Sound",
		/*9*/ 	"Level",
		/* 10*/	"Game mode",
		/* 11*/	"Submit options",
		/* 12*/	"Identity",
		/* 13*/	"Classic mode",
		/* 14*/	"Collector mode",
		/* 15*/	"Sound on",
		/* 16*/	"Sound off",
		/* 17*/	"Classic score",
		/* 18*/	"Collector score",
		/* 19*/	"Global scores",
		/* 20*/	"Classic",
		/* 21*/	"Collector",
		/* 22*/	"All scores",
		/* 23*/	"My top scores",
		/* 24*/	"Never submit",		
		/* 25*/	"My name",
		/* 26*/	"My location"
	};
	
	private Command backCommand =new Command(CaveMidlet.BACK_TEXT, Command.BACK, 1);
	private boolean expired= false;
	/**
	 * One remembered row per menu id from 0 to 7.
	 */
	private int savedSelections[] = new int[8];
	
	public MenuScreen(CaveMidlet game, Display display)
	{
		this.display = display;
		this.game = game;
		//the main menu is titled with the name of the game
		this.titles[0] = this.game.getGameTitle();
		for (int i = 0; i < savedSelections.length; i++)
		{
			savedSelections[i] = 0;
		}
		rebuildList();
	}

	public void setExpired(boolean expired)
	{
		this.expired = expired;
		rebuildList();
	}
	private void rebuildList()
	{
		int selIx = -1;
		list = new List(titles[menuId], Choice.IMPLICIT);
		
		// An expired menu offers only Expired and Quit, with no Back command and no restored
		// selection.
		if (expired) 
		{
			list.append(labels[7], null);
			list.append(labels[6], null);
		} 
		else
		{
			switch(menuId)
			{
			case MENU_MAIN:
				{
					if (hasLastView)
					{
						list.append(labels[0], null);
					}
					list.append(labels[1], null);
					list.append(labels[2], null);
					list.append(labels[3], null);
					list.append(labels[4], null);
					list.append(labels[5], null);
					list.append(labels[6], null);
				}
				break;				
			case MENU_PLAY:
				{
					list.append(labels[10], null);
					list.append(labels[9], null);
					list.append(labels[8], null);
					
					if (game.networkAware)
					{
						list.append(labels[11], null);
						list.append(labels[12], null);
					}
					list.addCommand(backCommand);
				}			
				break;				
			case MENU_OPTIONS:
				{
					list.append(labels[13], null);
					list.append(labels[14], null);	
					// The current setting preselects its row, so each setting's value must equal
					// its position in this list.
					selIx=game.getGameMode();
					list.addCommand(backCommand);
				}
				break;				
			case MENU_SOUND:
				{
					list.append(labels[15], null);
					list.append(labels[16], null);
					selIx=game.getSoundIndex();
					list.addCommand(backCommand);
				}
				break;				
			case MENU_SCORES:
				{
					list.append(labels[17], null);
					list.append(labels[18], null);
					if (game.networkAware)
					{
						list.append(labels[19], null);
					}
					list.addCommand(backCommand);
				}
				break;	
			case MENU_SUBMIT:
				{
					list.append(labels[22], null);
					list.append(labels[23], null);
					list.append(labels[24], null);
					selIx=game.getSubmitMode();
					list.addCommand(backCommand);
				}
				break;		
			case MENU_GLOBAL:
				{
					list.append(labels[20], null);
					list.append(labels[21], null);
					list.addCommand(backCommand);
				}
				break;	
			case MENU_IDENTITY:
				{
					list.append(labels[25], null);
					list.append(labels[26], null);
					list.addCommand(backCommand);
				}
				break;			
			}
			
			// move previous selection index into model selection list
			if (selIx == -1)
			{
				//defaults to saved selection
				selIx = savedSelections[menuId];
				savedSelections[menuId] = 0;
			}
			
			list.setSelectedIndex(selIx, true);
		}

		list.setCommandListener(this);
		System.gc();
	}
	
	public void setHasLastView(boolean aHasLastView)
	{
		hasLastView = aHasLastView;
		if (hasLastView)
		{
			// Last view is row 0 when present, so the highlight starts on it.
			savedSelections[MENU_MAIN] = 0;
		}
		rebuildList();
	}
	public void showMenu(int menuMode)
	{
		menuId= menuMode;
		rebuildList();
	}
	public List getList() {
		return list;
	}

	public void commandAction(Command cmd, Displayable scr) 
	{
		System.out.println(">>> commandAction");		
		// Events for a list that is no longer on screen are ignored.
		if( scr.isShown()==false ) return;
		String label= ((List)display.getCurrent()).getString(((List)display.getCurrent()).getSelectedIndex());
		
		if( cmd!= backCommand )
		{
			/*
			 * Save selection index
			 */
			
			savedSelections[menuId] = ((List)display.getCurrent()).getSelectedIndex();					
			
			// Maps the selected text back to its label index. handleMenuAction expects the index,
			// not the row, because rows shift with hasLastView and networkAware.
			for(int j=0; j< labels.length; j++)
			{
				if (label == labels[j])
				{
					game.handleMenuAction(j);
				}
			}
		}
		else
		{
			if( menuId==MENU_PLAY || menuId== MENU_SCORES)
			{
				game.showMenuOrResume();
			}
			else if( menuId==MENU_OPTIONS|| menuId== MENU_SOUND|| menuId== MENU_SUBMIT|| menuId== MENU_IDENTITY)
			{
				// Passes 2, the index of the Options label, which reopens MENU_PLAY.
				game.handleMenuAction(MENU_OPTIONS);
			}
			else if( menuId== MENU_GLOBAL )
			{
				// Passes 4, the index of the High scores label, which reopens MENU_SCORES.
				game.handleMenuAction(MENU_SCORES);
			}
		}
	}
}
