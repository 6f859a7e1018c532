/*
 * Builds an entry form with a logo, an explanatory text and a text field prefilled with the given
 * nickname, plus an OK command. The entered value is reached through the static nicknameField.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class NicknameForm extends Form
{
    public static String registrationText = "If you are registered at gamenet.example enter your player-id. If not just enter your nickname.";

    /**
     * Static, so other code can read the entered text; each new form replaces it.
     */
    public static TextField nicknameField;

    private static ImageItem logoItem;
    private static StringItem siteItem;
    
    public static final Command okCommand = new Command("Ok", Command.OK, 2);

    public NicknameForm(String nickname)
    {
        super("GameNet Network");

        // If the image fails to load, the later steps are skipped, leaving the form empty and
        // nicknameField unchanged.
        try
        {
            siteItem = new StringItem("(www.gamenet.example)\n", registrationText);
            logoItem = new ImageItem("GameNet", Image.createImage("/rxicon.png"), ImageItem.LAYOUT_NEWLINE_AFTER|ImageItem.LAYOUT_CENTER, "GameNet");

            nicknameField = new TextField("Nickname", nickname, 80, TextField.ANY);

            this.append(logoItem);
            this.append(siteItem);
            this.append(nicknameField);
            this.addCommand(okCommand);
        }
        catch (IOException e)
        {
        	
        }
    }
}
