/*
 * Constants for the words scripts use. A command is COMMAND__X, one of its argument names is
 * COMMAND__X__Y, and a fixed value of that argument is COMMAND__X__Y__Z. Each constant is built
 * once, when the class loads, by its own PooledString.fromString call, so constants with the same
 * text are still separate fields.
 */
package app.net.data;

import neat.pool.PooledString;

/** The script commands and their argument names, as scripts write them. */
public class CommandNames {
	/**
	 * The commands t, get, label, go, call, call_return and end have no argument constants after
	 * them; set is the first command that has some.
	 */
	public static final PooledString COMMAND__T = PooledString.fromString("t");
	public static final PooledString COMMAND__GET = PooledString.fromString("get");
	public static final PooledString COMMAND__LABEL = PooledString.fromString("label");
	public static final PooledString COMMAND__GO = PooledString.fromString("go");
	public static final PooledString COMMAND__CALL = PooledString.fromString("call");
	public static final PooledString COMMAND__CALL_RETURN = PooledString.fromString("call_return");
	public static final PooledString COMMAND__END = PooledString.fromString("end");
	/**
	 * set has two arguments, variable and value. The text variable appears again as
	 * COMMAND__IF__VARIABLE, which is a separate field.
	 */
	public static final PooledString COMMAND__SET = PooledString.fromString("set");
	public static final PooledString COMMAND__SET__VARIABLE = PooledString.fromString("variable");
	public static final PooledString COMMAND__SET__VALUE = PooledString.fromString("value");
	/**
	 * if has four argument names. Its go argument has the same text as the COMMAND__GO command but
	 * is its own constant.
	 */
	public static final PooledString COMMAND__IF = PooledString.fromString("if");
	public static final PooledString COMMAND__IF__VARIABLE = PooledString.fromString("variable");
	public static final PooledString COMMAND__IF__GO = PooledString.fromString("go");
	public static final PooledString COMMAND__IF__EQUALS = PooledString.fromString("equals");
	public static final PooledString COMMAND__IF__FIT = PooledString.fromString("fit");
	/**
	 * fade has the arguments time and type. Its only listed type value, in, has the same text as
	 * COMMAND__SCROLL__TYPE__IN.
	 */
	public static final PooledString COMMAND__FADE = PooledString.fromString("fade");
	public static final PooledString COMMAND__FADE__TIME = PooledString.fromString("time");
	public static final PooledString COMMAND__FADE__TYPE = PooledString.fromString("type");
	public static final PooledString COMMAND__FADE__TYPE__IN = PooledString.fromString("in");
	public static final PooledString COMMAND__FONT = PooledString.fromString("font");
	/**
	 * force_help and help are separate commands, and only help has argument constants listed below
	 * it.
	 */
	public static final PooledString COMMAND__FORCE_HELP = PooledString.fromString("force_help");
	public static final PooledString COMMAND__HELP = PooledString.fromString("help");
	public static final PooledString COMMAND__HELP__BUBBLE = PooledString.fromString("bubble");
	public static final PooledString COMMAND__HELP__BUBBLE_RESERVED = PooledString.fromString("bubble_reserved");
	public static final PooledString COMMAND__HELP__BUBBLE_SIZE = PooledString.fromString("bubble_size");
	public static final PooledString COMMAND__HELP__X = PooledString.fromString("x");
	public static final PooledString COMMAND__HELP__Y = PooledString.fromString("y");
	/**
	 * scroll pairs speed with the same type and in texts that fade uses, each held in a separate
	 * constant again.
	 */
	public static final PooledString COMMAND__SCROLL = PooledString.fromString("scroll");
	public static final PooledString COMMAND__SCROLL__SPEED = PooledString.fromString("speed");
	public static final PooledString COMMAND__SCROLL__TYPE = PooledString.fromString("type");
	public static final PooledString COMMAND__SCROLL__TYPE__IN = PooledString.fromString("in");
	public static final PooledString COMMAND__SHOW = PooledString.fromString("show");
	public static final PooledString COMMAND__SHOW__INTERACT = PooledString.fromString("interact");
	public static final PooledString COMMAND__SHOW__INTERACT_INSIDE = PooledString.fromString("interact_inside");
	public static final PooledString COMMAND__SHOW__OFF = PooledString.fromString("off");
	public static final PooledString COMMAND__SHOW__ON = PooledString.fromString("on");
	public static final PooledString COMMAND__WAIT = PooledString.fromString("wait");
}
