package app.net;

import app.net.data.CommandNames;
import app.net.data.ParamSet;
import app.net.data.ScriptData;
import neat.pool.Cursor;
import neat.pool.DualIndexMap;
import neat.pool.IntHolder;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.system.Poolable;

/**
 * Base class of all script runners. Abstracts command extraction and config.
 * Subclasses are meant to perform execution, this class acts as an entry point
 * between that and the variables.
 * <p>
 * Objects expect to be loaded with parsed file. Variables can be loaded
 * initially from the parsed data.
 */
public abstract class ScriptRunner implements Poolable {
	/** Commands stores commands with script data. */
	private DualIndexMap commands = null;
	private PooledHashMap variables = null;
	//
	/**
	 * {@link PooledString} objects (keys) to {@link IntHolder} (values). Labels
	 * linked to command positions.
	 */
	private PooledHashMap labels = null;
	// configuration
	private ScriptData data = null;
	/** Internal stack. */
	private PooledArrayList stack = null;

	/**
	 * Reads data and loads them to scene. Sets current position to first
	 * command.
	 */
	public void load(ScriptData data) {
		//
		reset();
		//
		this.data = data;
		// load commands
		if (data.commands == null) {
			throw new RuntimeException(decode("") + data);
		}
		final Cursor entries = data.commands.parameterCursor();
		while (entries.hasNext()) {
			final Object value = entries.next();
			final PooledString name = data.commands.parameterName(entries.nextIndex());
			// to variant string
			if (value instanceof PooledString) {
				commands.addPair(name.duplicate(), ((PooledString) value).duplicate());
				// to parampair
			} else if (value instanceof ParamSet) {
				// copy map
				ParamSet map = (ParamSet) value;
				PooledHashMap copyMap = PooledHashMap.createDefault();
				Cursor cursor = map.parameterCursor();
				while (cursor.hasNext()) {
					PooledString text = (PooledString) cursor.next();
					copyMap.put(map.parameterName(cursor.nextIndex()).duplicate(), text.duplicate());
				}
				cursor.delete();
				//
				commands.addPair(name.duplicate(), copyMap);
			} else {
				throw new RuntimeException(decode("") + value);
			}
		}
		entries.delete();
		// load variables
		if (data.initialVariables != null) {
			Cursor cursor = data.initialVariables.parameterCursor();
			while (cursor.hasNext()) {
				final PooledString value = (PooledString) cursor.next();
				final PooledString name = data.initialVariables.parameterName(cursor.nextIndex());
				variables.put(name.duplicate(), value.duplicate());
			}
			cursor.delete();
		}
		// link labels
		linkLabels();
	}

	/**
	 * Resets runner to initial state.
	 */
	public void reset() {
		//
		clearState();
		//
		commands.clearAndDelete();
		variables.clearAndDelete();
		//
		if (data != null) {
			data.delete();
			data = null;
		}
	}

	public PooledString getEntryId() {
		if (data == null) {
			return null;
		}
		return data.getKey();
	}

	/**
	 * Scans entire set of commands and creates label entries for all commands
	 * that are of type 'label'.
	 */
	protected void linkLabels() {
		final int size = commands.size();
		// find all labels
		for (int index = 0; index < size; ++index) {
			final PooledString command = (PooledString) commands.leftAt(index);
			if (command.equals(CommandNames.COMMAND__LABEL)) {
				final PooledString label = (PooledString) commands.rightAt(index);
				// link
				labels.put(label.duplicate(), IntHolder.of(index));
			}
		}
		// we give a default stack entry so we can navigate
		stack.add(IntHolder.of(0));
	}

	/**
	 * Clears labels and stack but does not release commands and variables.
	 */
	protected void clearState() {
		labels.clearAndDelete();
		stack.clearAndDelete();
	}

	public boolean hasVariable(PooledString name) {
		return variables.containsKey(name);
	}

	/**
	 * Locates a label inside commands (if commands are loaded) and updates
	 * current position. Does not generate any glyphs or text.
	 */
	public void jumpToLabel(PooledString label) {
		// check commands
		IntHolder index = (IntHolder) labels.get(label);
		if (index == null) {
			return;
		}
		setPosition(index.getValue());
	}

	/**
	 * Restarts script to initial position. Does not reset variables.
	 */
	public void restart() {
		setPosition(0);
	}

	/**
	 * Utility method that updates currently selected instruction by changing
	 * top data in stack.
	 */
	private void setPosition(int index) {
		final IntHolder holder = (IntHolder) stack.last();
		if (holder == null) {
			return;
		}
		holder.setValue(index);
		// callback
		onStep();
	}

	/**
	 * Performs call to given label and updates stack to return to previous
	 * position when jump is finished.
	 */
	public void callLabel(PooledString label) {
		// check commands
		IntHolder index = (IntHolder) labels.get(label);
		if (index == null) {
			return;
		}
		pushAndGo(index.getValue());
	}

	/**
	 * Inserts entry into a stack and jumps to a given position.
	 */
	private void pushAndGo(int index) {
		final IntHolder holder = IntHolder.of(index);
		stack.add(holder);
		// callback
		onStep();
	}

	/**
	 * Returns from call by before invoked label. Pops stack and resumes
	 * execution.
	 */
	protected void returnFromCall() {
		// pop last and get to position before last
		stack.removeLast();
		// callback
		onStep();
	}

	/**
	 * Ends the story execution immediately by clearing the stack.
	 */
	public void end() {
		// drop
		stack.clearAndDelete();
		// callback
		onStep();
	}

	/**
	 * Invoked when the position changes. Derived classes can override base
	 * implementation.
	 */
	protected void onStep() {
	}

	/**
	 * Executes the command at the current position. Returns false when there
	 * is no command to execute.
	 */
	public boolean step(TextBuilder pending) {
		// locate current data
		final IntHolder item = (IntHolder) stack.last();
		if (item == null) {
			return false;
		}
		// execute step by location
		final int index = item.getValue();
		// a position out of range ends stepping
		if (index < 0 || index >= commands.size()) {
			return false;
		}
		// update position, we do it before changing to allow for key and value
		// changes while being invoked
		item.setValue(index + 1);
		// extract command data
		final PooledString command = (PooledString) commands.leftAt(index);
		final Object arg = commands.rightAt(index);
		// we allow all commands to work, if a command cannot be performed we
		// return back the position to avoid going to next command
		boolean executed = false;
		if (arg instanceof PooledString) {
			executed = executeCommand(command, (PooledString) arg, pending);
		} else if (arg instanceof PooledHashMap) {
			executed = executeRecord(command, (PooledHashMap) arg, pending);
		}
		// do not advance if these tags were not performed
		if (executed == false) {
			item.setValue(index);
		}
		//
		return true;
	}

	protected boolean executeCommand(PooledString command, PooledString argument, TextBuilder pending) {
		// C_t
		if (command.equals(CommandNames.COMMAND__T)) {
			// t argument
			pending.appendText(argument);
		} // C_get
		else if (command.equals(CommandNames.COMMAND__GET)) {
			// get text
			PooledString token = (PooledString) variables.get(argument);
			if (token != null) {
				pending.appendText(token);
			}
		} // C_label
		else if (command.equals(CommandNames.COMMAND__LABEL)) {
			// ignore label
		} // C_go
		else if (command.equals(CommandNames.COMMAND__GO)) {
			// go label
			jumpToLabel(argument);
		} // C_call
		else if (command.equals(CommandNames.COMMAND__CALL)) {
			// call label
			callLabel(argument);
		} // C_call_return
		else if (command.equals(CommandNames.COMMAND__CALL_RETURN)) {
			// call return
			returnFromCall();
		} // C_end
		else if (command.equals(CommandNames.COMMAND__END)) {
			// end c_end
			end();
		} else {
			// error
			throw new RuntimeException(decode("") + command + decode("") + argument);
		}
		//
		return true;
	}

	protected boolean executeRecord(PooledString command, PooledHashMap record, TextBuilder pending) {
		// C_set
		if (command.equals(CommandNames.COMMAND__SET)) {
			// set variable value
			final PooledString variable = (PooledString) record.get(CommandNames.COMMAND__SET__VARIABLE);
			if (variable == null) {
				return true;
			}
			final PooledString value = (PooledString) record.get(CommandNames.COMMAND__SET__VALUE);
			if (value == null) {
				return true;
			}
			//
			setVariable(variable, value);
			//
			return true;
		} // C_if
		else if (command.equals(CommandNames.COMMAND__IF)) {
			// if variable (equals|fit) go
			// find variable
			PooledString value = null;
			final PooledString name = (PooledString) record.get(CommandNames.COMMAND__IF__VARIABLE);
			if (name != null) {
				value = (PooledString) variables.get(name);
			}
			if (value == null) {
				return true;
			}
			// get label
			final PooledString go = (PooledString) record.get(CommandNames.COMMAND__IF__GO);
			if (go == null) {
				return true;
			}
			// compare
			// equality
			final PooledString equals = (PooledString) record.get(CommandNames.COMMAND__IF__EQUALS);
			if (equals != null) {
				// string equal
				if (equals.equals(value)) {
					jumpToLabel(go);
				}
				return true;
			}
			// limit
			final PooledString fit = (PooledString) record.get(CommandNames.COMMAND__IF__FIT);
			if (fit != null) {
				// get number
				int intValue = TextFactory.parseInt(fit);
				// compare data length with given number
				if (value.size() <= intValue) {
					jumpToLabel(go);
				}
				return true;
			}
		} else {
			// error
			throw new RuntimeException(decode("") + command + decode("") + record);
		}
		//
		return true;
	}

	/**
	 * Simple API method that allows for external set of variables before the
	 * content is read.
	 */
	public void setVariable(PooledString key, PooledString value) {
		variables.removeKey(key);
		variables.put(key.duplicate(), value.duplicate());
	}

	/**
	 * Removes a variable.
	 */
	public void removeVariable(PooledString key) {
		variables.removeKey(key);
	}

	public PooledString getVariable(PooledString key) {
		return (PooledString) variables.get(key);
	}

	public void reuse() {
		commands = DualIndexMap.obtain();
		variables = PooledHashMap.createDefault();
		labels = PooledHashMap.createDefault();
		stack = PooledArrayList.create();
	}

	public void recycle() {
		reset();
		commands.delete();
		commands = null;
		variables.delete();
		variables = null;
		labels.delete();
		labels = null;
		stack.delete();
		stack = null;
	}

	public abstract void delete();

	/**
	 * Reverses the scrambling of string literals used by this class.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int index = 0; index < length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 47;
				break;
			case 1:
				key = 2;
				break;
			case 2:
				key = 36;
				break;
			case 3:
				key = 73;
				break;
			default:
				key = 14;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars);
	}
}
