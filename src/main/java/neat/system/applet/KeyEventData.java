/*
 * Holds one keyboard event's time, modifiers, key code and character in a reusable ref-counted
 * object, filled either from an AWT KeyEvent or from a DxInputEvent. The AWT path keeps the
 * event's own code except for a set of characters, whose codes it rewrites to standard VK
 * constants or to private values from 305397760 to 305397769. The DX path goes the other way and
 * derives the character from the key code. Its switch has a case for every code the AWT path
 * assigns, so each rewritten character survives a trip from one form to the other.
 */
package neat.system.applet;

import java.awt.event.KeyEvent;

import neat.system.pool.RefCounted;
import neat.system.wrapper.directx.DxInputEvent;

public class KeyEventData extends RefCounted {
    /**
     * Event time from the AWT source; zero when filled from a DxInputEvent.
     */
    public long when;
    public int modifiers;
    /**
     * Either an AWT VK code or one of the private codes written by setFromKeyEvent.
     */
    public int keyCode;
    /**
     * Zero after setFromDxEvent when the key code has no case in its switch.
     */
    public char keyChar;

	/**
	 * Copies all four fields from the AWT event first, then may replace keyCode alone based on
	 * keyChar; modifiers and keyChar stay as delivered.
	 */
	protected void setFromKeyEvent(KeyEvent e) {
		this.when = e.getWhen();
		this.modifiers = e.getModifiers();
		this.keyCode = e.getKeyCode();
		this.keyChar = e.getKeyChar();

        // normalise key codes; characters without a fixed key get private codes
        if (this.keyChar == '@') {
            // Characters are matched in an else-if chain, so at most one branch fires, and a
            // character outside the chain, such as a letter, keeps the code AWT gave it. Example:
            // typing '@' yields keyCode 305397760, which setFromDxEvent turns back into '@'.
            this.keyCode = 305397760;
        } else if (this.keyChar  == '_') {
            this.keyCode = 305397761;
        } else if (this.keyChar  == '.') {
            // Some characters reuse existing VK constants rather than private codes; each constant
            // chosen here is mapped back to the same character in setFromDxEvent.
            this.keyCode = KeyEvent.VK_PERIOD;
        } else if (this.keyChar == 44) {
            // The remaining tests compare against numeric character codes: 44 is ',', 59 is ';',
            // 58 is ':' and so on through the chain.
            this.keyCode = KeyEvent.VK_COMMA;
        } else if (this.keyChar == 59) {
            this.keyCode = KeyEvent.VK_SEMICOLON;
        } else if (this.keyChar == 58) {
            this.keyCode = 305397762;
        } else if (this.keyChar == 63) {
            this.keyCode = 305397763;
        } else if (this.keyChar == 33) {
            this.keyCode = 305397764;
        } else if (this.keyChar == 45) {
            // '-', '+' and '*' take the keypad operator codes, so a main-row minus and a keypad
            // minus end up with the same keyCode.
            this.keyCode = KeyEvent.VK_SUBTRACT;
        } else if (this.keyChar == 43) {
            this.keyCode = KeyEvent.VK_ADD;
        } else if (this.keyChar == 42) {
            this.keyCode = KeyEvent.VK_MULTIPLY;
        } else if (this.keyChar == 47) {
            this.keyCode = KeyEvent.VK_SLASH;
        } else if (this.keyChar == 92) {
            this.keyCode = KeyEvent.VK_BACK_SLASH;
        } else if (this.keyChar == 38) {
            this.keyCode = 305397765;
        } else if (this.keyChar == 37) {
            this.keyCode = 305397766;
        } else if (this.keyChar == 126) {
            this.keyCode = 305397767;
        } else if (this.keyChar == 61) {
            this.keyCode = KeyEvent.VK_EQUALS;
        } else if (this.keyChar == 40) {
            // '(' and ')' are given the bracket key codes, and setFromDxEvent maps those codes to
            // parentheses, not to square brackets.
            this.keyCode = KeyEvent.VK_OPEN_BRACKET;
        } else if (this.keyChar == 41) {
            this.keyCode = KeyEvent.VK_CLOSE_BRACKET;
        } else if (this.keyChar == 35) {
            this.keyCode = 305397768;
        } else if (this.keyChar == 94) {
            this.keyCode = 305397769;
        }
	}

	/**
	 * Builds the character from the key code, the reverse of setFromKeyEvent; the DX event
	 * supplies no character or time here, so both start at zero.
	 */
	protected void setFromDxEvent(DxInputEvent e) {
		this.when = 0L;
		this.modifiers = e.getModifiers();
		this.keyCode = e.getKeyCode();
        // Starting at zero means any key code without a case, for example an arrow or function
        // key, leaves no character.
        this.keyChar = 0;

        switch(this.keyCode) {
            // Top-row and numeric-keypad digits give the same digit character, so the two cannot
            // be told apart from keyChar alone.
            case KeyEvent.VK_0:
            case KeyEvent.VK_NUMPAD0:
                this.keyChar = '0';
                break;
            case KeyEvent.VK_1:
            case KeyEvent.VK_NUMPAD1:
                this.keyChar = '1';
                break;
            case KeyEvent.VK_2:
            case KeyEvent.VK_NUMPAD2:
                this.keyChar =  '2';
                break;
            case KeyEvent.VK_3:
            case KeyEvent.VK_NUMPAD3:
                this.keyChar =  '3';
                break;
            case KeyEvent.VK_4:
            case KeyEvent.VK_NUMPAD4:
                this.keyChar =  '4';
                break;
            case KeyEvent.VK_5:
            case KeyEvent.VK_NUMPAD5:
                this.keyChar =  '5';
                break;
            case KeyEvent.VK_6:
            case KeyEvent.VK_NUMPAD6:
                this.keyChar =  '6';
                break;
            case KeyEvent.VK_7:
            case KeyEvent.VK_NUMPAD7:
                this.keyChar =  '7';
                break;
            case KeyEvent.VK_8:
            case KeyEvent.VK_NUMPAD8:
                this.keyChar =  '8';
                break;
            case KeyEvent.VK_9:
            case KeyEvent.VK_NUMPAD9:
                this.keyChar =  '9';
                break;

            // Letters always come out upper case; the modifiers are copied but not consulted, so
            // Shift makes no difference here.
            case KeyEvent.VK_A:
                this.keyChar =  'A';
                break;
            case KeyEvent.VK_B:
                this.keyChar =  'B';
                break;
            case KeyEvent.VK_C:
                this.keyChar =  'C';
                break;
            case KeyEvent.VK_D:
                this.keyChar =  'D';
                break;
            case KeyEvent.VK_E:
                this.keyChar =  'E';
                break;
            case KeyEvent.VK_F:
                this.keyChar =  'F';
                break;
            case KeyEvent.VK_G:
                this.keyChar =  'G';
                break;
            case KeyEvent.VK_H:
                this.keyChar =  'H';
                break;
            case KeyEvent.VK_I:
                this.keyChar =  'I';
                break;
            case KeyEvent.VK_J:
                this.keyChar =  'J';
                break;
            case KeyEvent.VK_K:
                this.keyChar =  'K';
                break;
            case KeyEvent.VK_L:
                this.keyChar =  'L';
                break;
            case KeyEvent.VK_M:
                this.keyChar =  'M';
                break;
            case KeyEvent.VK_N:
                this.keyChar =  'N';
                break;
            case KeyEvent.VK_O:
                this.keyChar =  'O';
                break;
            case KeyEvent.VK_P:
                this.keyChar =  'P';
                break;
            case KeyEvent.VK_Q:
                this.keyChar =  'Q';
                break;
            case KeyEvent.VK_R:
                this.keyChar =  'R';
                break;
            case KeyEvent.VK_S:
                this.keyChar =  'S';
                break;
            case KeyEvent.VK_T:
                this.keyChar =  'T';
                break;
            case KeyEvent.VK_U:
                this.keyChar =  'U';
                break;
            case KeyEvent.VK_V:
                this.keyChar =  'V';
                break;
            case KeyEvent.VK_W:
                this.keyChar =  'W';
                break;
            case KeyEvent.VK_X:
                this.keyChar =  'X';
                break;
            case KeyEvent.VK_Y:
                this.keyChar =  'Y';
                break;
            case KeyEvent.VK_Z:
                this.keyChar =  'Z';
                break;

            // operators and punctuation
            case KeyEvent.VK_MULTIPLY:
                this.keyChar =  '*';
                break;
            case KeyEvent.VK_ADD:
                this.keyChar =  '+';
                break;
            case KeyEvent.VK_SUBTRACT:
                this.keyChar =  '-';
                break;
            // Several codes share one character: VK_SLASH and VK_DIVIDE both give '/', and
            // VK_PERIOD and VK_DECIMAL both give '.'.
            case KeyEvent.VK_SLASH:
            case KeyEvent.VK_DIVIDE:
                this.keyChar =  '/';
                break;
            case KeyEvent.VK_PERIOD:
            case KeyEvent.VK_DECIMAL:
                this.keyChar =  '.';
                break;

            // the symbols, by the private codes assigned in setFromKeyEvent
            case 305397769:
                // These ten cases must stay in step with the private codes in setFromKeyEvent;
                // changing one side alone would make that symbol arrive as zero or as the wrong
                // character.
                this.keyChar = '^';
                break;
            case 305397764:
                this.keyChar = '!';
                break;
            case 305397760:
              this.keyChar = '@';
              break;
            case 305397768:
                this.keyChar = '#';
                break;
            case 305397765:
                this.keyChar = '&';
                break;
            case 305397761:
                this.keyChar = '_';
                break;
            case 305397762:
                this.keyChar = ':';
                break;
            case 305397763:
                this.keyChar = '?';
                break;
            case 305397766:
                this.keyChar = '%';
                break;
            case 305397767:
                this.keyChar = '~';
                break;
            case KeyEvent.VK_SEMICOLON:
                this.keyChar =  ';';
                break;
            case KeyEvent.VK_OPEN_BRACKET:
                this.keyChar = '(';
                break;
            case KeyEvent.VK_BACK_SLASH:
                this.keyChar = '\\';
                break;
            case KeyEvent.VK_CLOSE_BRACKET:
                this.keyChar = ')';
                break;
            case KeyEvent.VK_EQUALS:
                this.keyChar = '=';
                break;
            case KeyEvent.VK_COMMA:
                this.keyChar =  ',';
                break;
            // Tab and space get no rewrite in setFromKeyEvent, so they rely on the AWT codes
            // VK_TAB and VK_SPACE.
            case KeyEvent.VK_TAB:
                this.keyChar =  '\t';
                break;
            case KeyEvent.VK_SPACE:
                this.keyChar =  ' ';
                break;
        }
	}
}
