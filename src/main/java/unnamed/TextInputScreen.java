/*
 * A widget tied to a Variable that opens a full-screen TextBox when activated. The box starts with
 * the variable's value. OK writes the text into the variable and closes, Cancel puts the stored
 * value back, and Clear empties the box and leaves it open. After OK or Cancel the display returns
 * to the screen the item is on.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputScreen extends Screen implements CommandListener {
	private TextBox textBox;
	private Command okCommand;
	private Command cancelCommand;
	private Command clearCommand;

	public TextInputScreen(Branch branch) {
		super(branch);
		// The box starts with the variable's current "value" and accepts at least 120 characters,
		// more when the value is longer.
		String value = this.context.getAttribute("value");
		this.textBox = new TextBox("Text Input Box", value, Math.max(120, value.length()), TextField.ANY);
		this.okCommand = new Command("Ok", Command.OK, 1);
		this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		this.clearCommand = new Command("Clear", Command.SCREEN, 1);
		this.textBox.addCommand(this.okCommand);
		this.textBox.addCommand(this.cancelCommand);
		this.textBox.addCommand(this.clearCommand);
		this.textBox.setCommandListener(this);
		// The item shows its variable, so it is redrawn when an action sets the value.
		((Variable) this.context).addItem(this);
	}

	public final String applyValue() {
		// The box is refilled with the trimmed value, and its maximum size is raised first so
		// setString fits. The result comes from resolve on the value with a leading space.
		String textValue = this.context.getAttribute("value").trim();
		textBox.setMaxSize(Math.max(120, textValue.length()));
		textBox.setString(textValue);
		return this.context.resolve(" " + textValue, this);
	}

	public final boolean handleKey(int gameAction) {
		// Any game action other than the four directions counts as activation, so FIRE opens the
		// box, while direction keys go on to the bindings and navigation in GameCanvas.keyPressed.
		return !(gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT || gameAction == Canvas.UP || gameAction == Canvas.DOWN);
	}

	public final void onAction() {
		// Type 1 switches the box to numbers and any other type to any text, before the box is
		// shown.
		if (this.context.getIntAttribute("type") == 1) {
			this.textBox.setConstraints(TextField.NUMERIC);
		} else {
			this.textBox.setConstraints(TextField.ANY);
		}
		Display.getDisplay(this.screen.owner.midlet).setCurrent(this.textBox);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == this.textBox) {
			if (command == this.clearCommand) {
				this.textBox.delete(0, this.textBox.size());
				// Returning here keeps the box on screen instead of going back to the canvas.
				return;
			} else {
				if (command == this.okCommand) {
					((Variable) this.context).update(this.context.getIntAttribute("type") == 0 ? "1" : "12", this.textBox.getString());
					this.close();
				} else {
					if (command == this.cancelCommand) {
						this.textBox.setString(this.context.getAttribute("value"));
					}
				}
			}
			Display.getDisplay(this.screen.owner.midlet).setCurrent(this.screen);
		}
	}

	public final void paintContent(Graphics g, int[] bounds) {
		// Widget.paint draws this outline only while the item is not highlighted.
		g.setColor(0x888800);
		g.drawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	public final void dispose() {
		super.dispose();
		this.textBox = null;
		this.okCommand = null;
		this.cancelCommand = null;
		this.clearCommand = null;
	}

}
