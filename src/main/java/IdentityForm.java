/*
 * Shows a form with one text field, labelled by the given key and prefilled with the given value.
 * When the OK command is chosen, the key and the typed text are handed to the midlet's saveInput.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class IdentityForm extends Form implements CommandListener {
    private String fieldKey = null;
    private String initialValue = null;
    private TextField textField = null;

    /**
     * Registered with the BACK command type, which decides where the device places it.
     */
    private Command okCommand = new Command(CaveMidlet.OK_TEXT, Command.BACK, 1);

    private CaveMidlet session;

    public IdentityForm(CaveMidlet m, String key, String value) {
        super(CaveMidlet.IDENTITY_TEXT);
        session = m;
        fieldKey = key;
        initialValue = value;
        buildForm();
    }

    public void buildForm() {
        // Accepts any characters, up to 128 of them.
        textField = new TextField(fieldKey, initialValue, 128, TextField.ANY);
        append(textField);
        addCommand(okCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            session.saveInput(fieldKey, textField.getString());
        }
    }

}
