/*
 * A form titled with the given text, whose Back command returns control through the midlet's
 * showMenuOrResume.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoForm extends Form implements CommandListener {
    private Command backCommand = new Command(CaveMidlet.BACK_TEXT, Command.BACK, 1);
	private CaveMidlet session;

	public InfoForm(CaveMidlet m, String s) 
    {
        super(s);
		session = m;
        addCommand(backCommand);
        setCommandListener(this);
    } 
	
    public void commandAction(Command command, Displayable displayable) {
        if(command == backCommand)
        {
            session.showMenuOrResume();
        } 
    } 
}
